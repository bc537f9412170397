/*
 * Shows a draggable overlay strip at the top of the screen with group name, speaker, text and a
 * timestamp while someone talks, and hides it again later. Public calls post messages to a Handler
 * owned by a Looper thread that the constructor starts, so all view work runs on that thread. Code
 * 10000 shows or refreshes the view, and code 10001 hides it and clears its texts. The overlay is
 * inflated and added to the WindowManager on the first show, then only toggled between VISIBLE and
 * GONE. Drag moves are recorded in position.
 */
package com.android.shuguotalk.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.view.ScrollForeverTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenvavia.poc.configuration.Configuration;

/**
 * Description: show float view to hint user talking
 */
public class SessionFloatViewManager {

    private static final String TAG = "SessionFloatViewManager";
    private Context context;
    private static SessionFloatViewManager instance;
    private static final byte[] lock = new byte[0];
    private WindowManager windowManager;
    private RelativeLayout floatView;
    private TextView talkTimeView;
    private TextView talkStateView;
    private ScrollForeverTextView talkStringView;
    private ScrollForeverTextView groupNameView;
    private ImageView closeButton;
    private WindowManager.LayoutParams layoutParams;
    private Handler handler;
    /**
     * Holds the x and y from the last drag. createFloatView reads the y entry as the starting
     * offset from the top.
     */
    private int[] position = new int[2];

    private SessionFloatViewManager() {
        context = TalkApplication.getContext();
        // The handler is assigned on the new thread, so it can still be null right after
        // construction. Until it exists, hideView and updateView drop their requests.
        startHandlerThread();
    }

    public static SessionFloatViewManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SessionFloatViewManager();
                }
            }
        }
        return instance;
    }

    private void setPosition(int x, int y) {
        position[0] = x;
        position[1] = y;
    }


    /**
     * Runs on the handler thread. When AppUtil.isReady reports true, nothing is shown and a
     * zero-delay hide is queued instead. A non-null object must be a String array of at least four
     * entries, in the order updateView builds it.
     */
    private void showViewContent(Object object) {
        if (!AppUtil.isReady(context)) {
            if (floatView == null) createFloatView();
            if (View.GONE == floatView.getVisibility()) floatView.setVisibility(View.VISIBLE);
            if (object != null) {
                String[] contents = (String[]) object;
                groupNameView.setText(contents[0]);
                talkStringView.setText(contents[1]);
                talkStateView.setText(contents[2]);
                talkTimeView.setText(contents[3]);
            }
        } else {
            hideView(0);
        }
    }

    private void startHandlerThread() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Thread.currentThread().setName("SessionFloatViewManager.startHandle");
                // Looper.prepare must run before the Handler is created so the Handler binds to
                // this thread's queue. Looper.loop then blocks and dispatches messages for the
                // life of the thread.
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 10000:
                                showViewContent(msg.obj);
                                break;
                            case 10001:
                                resetView();
                                break;
                            default:
                                break;
                        }
                    }
                };
                Looper.loop();
            }
        }.start();
    }

    /**
     * Acts only when the view exists and is visible, so repeated hide messages do nothing.
     * Clearing the texts means a later show starts without the previous content.
     */
    private void resetView() {
        if (floatView != null && floatView.getVisibility() == View.VISIBLE) {
            floatView.setVisibility(View.GONE);
            groupNameView.setText("");
            talkStringView.setText("");
            talkStateView.setText("");
            talkTimeView.setText("");
        }
    }

    /**
     * Builds the overlay once, on the handler thread, and adds it to the WindowManager at once.
     * Measuring with UNSPECIFIED specs gives the measured height that the drag handler subtracts
     * to place the strip around the finger.
     */
    private void createFloatView() {
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        MLog.i(TAG, "mWindowManager--->" + windowManager);
        //设置window type
        layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        //设置图片格式，效果为背景透明
        layoutParams.format = PixelFormat.RGBA_8888;
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        //加上这个列举在顶部显示
        layoutParams.gravity = Gravity.TOP|Gravity.CENTER;
        int[] position = getPosition();
        layoutParams.y = position[1];
        //设置窗口宽高
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        floatView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.session_float_view, null);
        talkTimeView = (TextView) floatView.findViewById(R.id.talk_time);
        groupNameView = (ScrollForeverTextView) floatView.findViewById(R.id.group_name);
        talkStringView = (ScrollForeverTextView) floatView.findViewById(R.id.talk_string);
        talkStateView = (TextView) floatView.findViewById(R.id.talk_state);
        closeButton = (ImageView) floatView.findViewById(R.id.view_close);
        windowManager.addView(floatView, layoutParams);
        floatView.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        MLog.i(TAG, "Width/2--->" + floatView.getMeasuredWidth() / 2);
        MLog.i(TAG, "Height/2--->" + floatView.getMeasuredHeight() / 2);
        floatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //getRawY是触摸位置相对于屏幕的坐标，getY是相对于控件的坐标
                layoutParams.y = (int) event.getRawY() - floatView.getMeasuredHeight() / 2 - 25;
                // The y computed above works like this: a raw touch y of 500 with a measured
                // height of 100 gives 500 - 50 - 25 = 425, measured from the top because of TOP
                // gravity.
                MLog.i(TAG, "RawY" + event.getRawY());
                MLog.i(TAG, "Y" + event.getY());
                setPosition(layoutParams.x, layoutParams.y);
                //刷新
                windowManager.updateViewLayout(floatView, layoutParams);
                // Returning true consumes the gesture so move events keep arriving; child views
                // such as the close button handle their own touches first.
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close tap is ignored while AppUtil.isWorkMode reports true. Otherwise the
                // view is reset directly and the float-window flag is cleared, which makes
                // updateView skip every later update until the flag is set again.
                if (!AppUtil.isWorkMode(context)) {
                    resetView();
                    Configuration.getInstance().setFloatWindowVisible(false);
                    Toast.makeText(context, R.string.toast_close_float, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private boolean isFloatWindowVisible() {
        return Configuration.getInstance().getFloatWindowVisible();
    }


    private int[] getPosition() {
        return position;
    }

    /**
     * Any pending hide is removed first, so only the latest delay counts. For example, calling
     * with 10000 and then with 0 hides at once.
     */
    public void hideView(long delayMillis) {
        MLog.i(TAG, "hideView:" + delayMillis);
        if (handler != null) {
            handler.removeMessages(10001);
            handler.sendMessageDelayed(handler.obtainMessage(10001), delayMillis);
        }
    }


    /**
     * Does nothing while the handler is null or the float-window flag is off. Pending show and
     * hide messages are removed so a delayed hide that was scheduled earlier cannot blank this new
     * content. The time is stamped on the caller's thread as month/day hour:minute.
     */
    public void updateView(String group_name, String talk_user_name, String talk_string) {
        if (handler != null && isFloatWindowVisible()) {
            String currentTime = new SimpleDateFormat("MM/dd HH:mm").format(new Date(System.currentTimeMillis()));
            handler.removeMessages(10000);
            handler.removeMessages(10001);
            MLog.i(TAG, "updateView groupName = " + group_name + " talkuser = " + talk_user_name);
            handler.sendMessage(handler.obtainMessage(10000, new String[]{group_name, talk_user_name, talk_string, currentTime}));
        }
    }
    public void hideViewAfterDelay(){
        // The delay is 10000 ms, so the hide fires ten seconds after the call.
        hideView(10000);
    }

}
