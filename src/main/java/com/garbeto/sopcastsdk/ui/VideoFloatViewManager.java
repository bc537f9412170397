/*
 * Keeps one floating overlay window on screen that hosts a view supplied by the caller, can be
 * dragged by touch, and sends a broadcast on a quick double tap. The public show and tip methods
 * post messages to a handler, whose internal methods build, fill or empty the overlay. hideView
 * instead tears the overlay down directly on the calling thread. The overlay is created lazily on
 * the first update and discarded on hide, while the dragged position in xy survives, so a
 * recreated window reappears where it was left.
 */
package com.garbeto.sopcastsdk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.logger.MLog;
import com.garbeto.sopcastsdk.R;

/**
 * A process-wide singleton: window, overlay and gesture state are all shared fields, mutated by
 * the handler, the touch listener and hideView.
 */
public class VideoFloatViewManager {

    private static final String TAG = "VideoFloatViewManager";

    private static final int MSG_UPDATE_VIEW_D = 10000 + 4;

    private static final int MSG_UPDATE_VIEW = 10000 + 0;
    private static final int MSG_HIDE_VIEW = 10000 + 1;

    private static final int MSG_SHOW_TIPVIEW = 10000 + 2;
    private static final int MSG_HIDE_TIPVIEW = 10000 + 3;


    /**
     * Pixel width read once from a dimension resource and returned by getFloatWidth; the window
     * itself is sized with WRAP_CONTENT.
     */
    private final int VIEW_MAX_WIDTH;
    private int height;
    private boolean hasDestoryed = false;
    private Context context;

    private static VideoFloatViewManager instance;

    /**
     * A zero-length array used only as the monitor for the guarded creation in getInstance.
     */
    private static final byte[] lock = new byte[0];

    private FrameLayout mFloatLay;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;

    /**
     * mDistanceXY keeps the ACTION_DOWN point for the whole gesture to measure total travel at
     * ACTION_UP, while downXY advances on every move so drag deltas stay incremental.
     */
    private float[] mDistanceXY;
    private float[] downXY;
    /**
     * The last window offset, written while dragging and read when a new window is created.
     */
    private int[] xy;

    private Handler mHandler;

    private TextView tipTx;

    /**
     * Time of the previous short tap, or 0 when no first tap is pending; canClick is replaced on
     * every showView call.
     */
    private long lastClickTime = 0;
    private boolean canClick = true;

    private VideoFloatViewManager(Context context) {
        this.context = context;
        xy = new int[2];
        VIEW_MAX_WIDTH = context.getResources().getDimensionPixelOffset(R.dimen.video_float_view_width);
        // startHandle assigns mHandler before the constructor returns.
        startHandle();
    }

    /**
     * Called only from internalUpdateView when no overlay exists; it fills the window parameters,
     * inflates and adds the layout, then installs the drag and tap listener.
     */
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        MLog.i(TAG, "mWindowManager--->" + mWindowManager);
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE keeps key input with the window behind, while the overlay still
        // receives touches.
        wmParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // With this gravity, x is an offset from the horizontal centre and y from the top, so the
        // initial xy of (0,0) centres the window at the top edge.
        wmParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        int[] xy = getXY();

        wmParams.x = xy[0];
        wmParams.y = xy[1];

        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the size comes from the WRAP_CONTENT window parameters.
        mFloatLay = (FrameLayout) inflater.inflate(
                R.layout.video_float_view, null);
        mWindowManager.addView(mFloatLay, wmParams);
        mFloatLay.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        mFloatLay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downXY = new float[]{event.getRawX(), event.getRawY()};
                    mDistanceXY = new float[]{event.getRawX(), event.getRawY()};
                }

                if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    // Example: a press at raw (100,200) and a move to (110,195) add 10 to x and
                    // subtract 5 from y, then downXY becomes (110,195), so the next move adds only
                    // its own delta.
                    wmParams.x += (int) (event.getRawX() - downXY[0]);
                    wmParams.y += (int) (event.getRawY() - downXY[1]);
                    downXY[0] = event.getRawX();
                    downXY[1] = event.getRawY();
                    updateXY(wmParams.x, wmParams.y);

                    if (mWindowManager != null) {
                        mWindowManager.updateViewLayout(mFloatLay, wmParams);
                    }
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    MLog.i(TAG, "onTouch ACTION_UP ");
                    long currentClickTime = System.currentTimeMillis();
                    long timeSpace = currentClickTime - lastClickTime;
                    MLog.i(TAG, "onTouch timeSpace :" + timeSpace);
                    float distanceX = event.getRawX() - mDistanceXY[0];
                    float distanceY = event.getRawY() - mDistanceXY[1];
                    double distance = Math.sqrt(distanceX * distanceX
                            + distanceY * distanceY);

                    // A second short tap within 500 ms counts as a click
                    if (timeSpace > 500 || distance >= 50 || !canClick) {
                        // Example: a first tap at t=1000 with 3 px travel stores
                        // lastClickTime=1000; a second at t=1300 gives timeSpace 300, so the
                        // broadcast is sent and the time is reset. A drag over 50 px clears any
                        // pending tap, while travel of exactly 50 px records the time instead.
                        if (distance > 50) {
                            lastClickTime = 0;
                        } else {
                            lastClickTime = currentClickTime;
                        }
                    } else {
                        MLog.i(TAG, "try start ");
                        // Exceptions from the broadcast are only printed, so touch handling
                        // carries on.
                        try {
                            Intent intent = new Intent("com.android.intent.cam.longpress");
                            intent.putExtra("from", "float_window");
                            context.sendBroadcast(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lastClickTime = 0;
                    }

                }

                // Consuming every event keeps the MOVE and UP events of the gesture coming to this
                // listener.
                return true;
            }
        });
    }

    /**
     * Only the context passed on the first call is kept; later arguments are ignored.
     */
    public static VideoFloatViewManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new VideoFloatViewManager(context);
                }
            }
        }

        return instance;
    }

    private int[] getXY() {
        return xy;
    }

    private void internalHideTipView() {
        if (mFloatLay != null) {
            mFloatLay.removeView(tipTx);
        }
        tipTx = null;
    }

    /**
     * Empties the overlay, removes it from the window manager and drops the references, so the
     * next update builds a new window at the saved xy. Callers check mFloatLay first;
     * mWindowManager is set together with it in createFloatView.
     */
    private void internalHideView() {


        if (isShown()) {
            MLog.i(TAG, "internalHideView");
            mFloatLay.removeAllViews();
            mFloatLay.setVisibility(View.GONE);
        }
        MLog.i(TAG, "hasDestoryed:" + hasDestoryed);

        mWindowManager.removeView(mFloatLay);

        mFloatLay = null;
        mWindowManager = null;
        tipTx = null;


    }


    /**
     * The tip is created once, sized to the overlay's current laid-out size, and reused
     * afterwards; bringChildToFront keeps it above the hosted view.
     */
    private void internalShowTipView(String tip) {
        if (tipTx == null) {
            tipTx = new TextView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mFloatLay.getWidth(), mFloatLay.getHeight());
            layoutParams.gravity = Gravity.CENTER;
            tipTx.setBackgroundResource(R.color.tip_bg_color);
            tipTx.setGravity(Gravity.CENTER);
            tipTx.setTextColor(context.getResources().getColor(R.color.tip_color));

            mFloatLay.addView(tipTx, layoutParams);

        }
        mFloatLay.bringChildToFront(tipTx);
        tipTx.setText(tip);
    }

    /**
     * A null tag only makes the overlay visible without changing its children.
     */
    private void internalUpdateView(Object tag, int width, int height) {

        if (mFloatLay == null) {
            createFloatView();

        }
        MLog.i(TAG, "internalUpdateView " + tag);

        mFloatLay.setVisibility(View.VISIBLE);

        if (tag != null) {
            final View view = (View) tag;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;
            } else {
                layoutParams = new FrameLayout.LayoutParams(width, height);
            }
            view.setLayoutParams(layoutParams);
            // Clearing all children, including the tip and the view itself if it is already
            // hosted, lets addView succeed; a view held by another parent would make addView throw
            // IllegalStateException.
            if (mFloatLay.getChildCount() > 0) {
                mFloatLay.removeAllViews();
                tipTx = null;
            }
            FrameLayout.LayoutParams floatlayoutParams = new FrameLayout.LayoutParams(width, height);
            // The layout parameters passed here replace the ones set on the view above, so the
            // child is sized width by height.
            mFloatLay.addView(view, 0, floatlayoutParams);
            MLog.i(TAG, "internalUpdateView height :" + height);
            int index = mFloatLay.indexOfChild(view);
            MLog.i(TAG, "internalUpdateView " + index);
            MLog.i(TAG, "mFloatLay childCount: " + mFloatLay.getChildCount() + ",mFloatLay parent:" + mFloatLay.getParent());
        }
    }

    private void startHandle() {
        // The handler is bound to the main looper, so every message below is handled on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                MLog.i(TAG, "handleMessage :" + msg.what);
                // Any other message code falls through the switch without effect.
                switch (msg.what) {
                    case MSG_HIDE_VIEW:
                        internalHideView();
                        break;
                    case MSG_UPDATE_VIEW:
                        internalUpdateView(msg.obj, msg.arg1, msg.arg2);
                        break;

                    case MSG_HIDE_TIPVIEW:
                        internalHideTipView();
                        break;
                    case MSG_SHOW_TIPVIEW:
                        String tip = (String) msg.obj;
                        internalShowTipView(tip);
                        break;
                }

            }
        };
    }

    /**
     * Writes into the same array that getXY returns, so createFloatView always reads the latest
     * dragged position.
     */
    private void updateXY(int x, int y) {
        xy[0] = x;
        xy[1] = y;
    }

    /**
     * 关闭当前正在做的事情，并且摧毁悬浮对象
     *
     **/
    public void destroy() {
        // Only hides the overlay and sets the flag; the singleton instance stays in place and can
        // show again.
        MLog.i(TAG, "mFloatLay destroy ");

        if (mFloatLay != null) {
            hideView();
        }

        hasDestoryed = true;
    }

    public int getFloatHeight() {
        return height;
    }

    // view最大宽度
    public int getFloatWidth() {
        return VIEW_MAX_WIDTH;
    }

    public ViewGroup getParent() {
        return mFloatLay;
    }

    public void hideTryingTip() {
        MLog.i(TAG, "hideTryingTip");
        // The visibility check runs on the caller's thread, so the message is posted only if the
        // overlay is shown at the time of the call.
        if (isShown()) {
            mHandler.sendEmptyMessage(MSG_HIDE_TIPVIEW);
        }
    }

    public void hideView() {
        MLog.i(TAG, "hideView handle:" + mHandler);

        // Dropping queued updates stops a pending MSG_UPDATE_VIEW from recreating the window after
        // this teardown.
        mHandler.removeMessages(MSG_UPDATE_VIEW);
        if (mFloatLay != null) {
            internalHideView();
        }
    }


    public boolean isShown() {
        boolean isShow = false;

        if (mFloatLay == null) {
            MLog.i(TAG, "mFloatlya is null");
        } else {
            MLog.i(TAG, "isShown mFloatlya = " + mFloatLay + " is visible = " + mFloatLay.getVisibility() + " childcount = " + mFloatLay.getChildCount());
        }

        // Shown means the overlay exists, is VISIBLE and hosts at least one child; after a hide,
        // mFloatLay is null, so this is false.
        if ((mFloatLay != null) && (mFloatLay.getVisibility() == View.VISIBLE) && (mFloatLay.getChildCount() > 0)) {
            isShow = true;
        }
        MLog.i(TAG, "isShown? " + isShow);
        return isShow;
    }


    public void showTryingTip(String tip) {
        MLog.i(TAG, "showTryingTip");
        if (isShown()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_TIPVIEW, tip));
        }
    }

    public void showView(View view, int width, int height, boolean canClick) {
        this.canClick = canClick;

        MLog.i(TAG, "width=" + VIEW_MAX_WIDTH + ",height=" + height + ",mHandler=" + mHandler + ",view=" + view);

        // Requests with a null view are silently dropped.
        if (mHandler != null && view != null) {
            // Dropping queued update and hide requests means only the latest showView request
            // takes effect.
            mHandler.removeMessages(MSG_UPDATE_VIEW);
            mHandler.removeMessages(MSG_HIDE_VIEW);

            // Width and height travel as arg1 and arg2, and the view as obj, matching the
            // parameters internalUpdateView reads.
            Message message = mHandler.obtainMessage(MSG_UPDATE_VIEW, width, height, view);
            mHandler.sendMessage(message);
        }
    }
}
