/*
 * Base screen for the app's activities. It inflates a shared frame with a title bar, a right-side
 * area, a content container and a no-data panel, and subclasses add their own layout into the
 * content container. A Handler created in onCreate carries work onto the UI thread: toasts,
 * message dialogs, activity starts and refreshView calls arrive as fixed message codes, and any
 * other code is taken as a progress dialog id and hides that dialog. Progress dialogs live in a
 * map keyed by string resource id and hide themselves after 40000 ms. Key handling points the
 * volume keys at the configured audio stream and drives push-to-talk through the talk service,
 * keeping press state in static AppUtil fields.
 */
package com.android.shuguotalk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.dialog.LoadingDialog;
import com.android.shuguotalk.manager.ActivityStack;
import com.android.shuguotalk.manager.SessionFloatViewManager;
import com.android.shuguotalk.view.ScrollForeverTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.talk.TBCPEventType;

public class BaseActivity extends Activity {
    /**
     * These four fixed codes share the message code space with progress dialog ids, because
     * handleMessage sends every other code to hideProgressDialog.
     */
    private static final int MSG_SHOW_TOAST = 0x1000;
    private static final int MSG_START_UI = 0x1001;
    private static final int MSG_SHOW_DIALOG = 0x1002;
    private static final int MSG_FRESH = 0x1003;
    /**
     * Progress dialogs keyed by the string resource id used as their message; entries stay after
     * dismissal and are reused by later shows.
     */
    private HashMap<Integer, LoadingDialog> pdM = new HashMap<Integer, LoadingDialog>();
    /**
     * A single toast reused by showToast, so a new message replaces the current text instead of
     * queuing another toast.
     */
    private Toast mToast;
    private Context mContext;
    private BaseUIHandler mUIHandler;
    /**
     * Handles messages on the thread that created it, which is the UI thread in onCreate, so other
     * threads reach views through it; the activity is held through a WeakReference.
     */
    private class BaseUIHandler extends Handler {
        private WeakReference<BaseActivity> activity;
        public BaseUIHandler(BaseActivity activity) {
            this.activity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_UI:
                    if (msg.obj != null) {
                        Class<?> msgClz = msg.obj.getClass();
                        // Only an object whose class is exactly Intent is started; an instance of
                        // an Intent subclass fails this check and is dropped.
                        if(Intent.class == msgClz) {
                            activity.get().startActivity((Intent) msg.obj);
                        }
                    }
                    break;
                case MSG_SHOW_TOAST:
                    if (msg.obj != null) {
                       showToast(this.activity.get(),(String) msg.obj, 1500);
                    }
                    break;
                case MSG_SHOW_DIALOG:
                    if (msg.obj != null) {
                       internalShowMessageDialog((String) msg.obj);
                    }
                    break;
                case MSG_FRESH:
                    this.activity.get().refreshView();
                    break;
                default:
                    // Any other message is the timeout of a progress dialog keyed by its string id
                    BaseActivity.this.hideProgressDialog(msg.what);
                    break;
            }
        }
    }
    
    
    private ScrollForeverTextView titleTx;
 	private FrameLayout contentView;
    private RelativeLayout title_lay;
    private RelativeLayout noDataView;
    private LinearLayout titleRightSide;
    
    
    /**
     * Hook run on the UI thread when the message from refreshFromHandle arrives; it is empty here
     * so that subclasses override it.
     */
    protected void refreshView() {
    	
    }
    
    /**
     * The no-data panel sits inside the content frame; setViewContent hides it again once content
     * is added.
     */
    protected void showNoDate() {
    	noDataView.setVisibility(View.VISIBLE);
    }
    
    protected void hideNoDate() {
    	noDataView.setVisibility(View.GONE);
    }
    
    protected void setTitleStr(String title) {
    	titleTx.setText(title);
    }
    
    protected void hideTitleTx() {
    	titleTx.setVisibility(View.GONE);
    }
    
    /**
     * Adds rather than replaces, so each call stacks another child in the content FrameLayout; the
     * no-data panel is hidden because content is now present.
     */
    protected void setViewContent(View view) {
    	contentView.addView(view);
        hideNoDate();
    }
    
    protected void setViewContent(int resID) {
    	// Inflated with a null root, so the layout_ attributes on the layout's root element are
    	// ignored and the frame's default params apply when it is added.
    	View view = LayoutInflater.from(this).inflate(resID, null);
    	contentView.addView(view);
        hideNoDate();
    }

    /**
     * Must run after setContentView with the base layout, since every lookup targets views of that
     * shared frame; tapping the title text finishes the activity.
     */
    private void setupView() {
    	title_lay = (RelativeLayout) findViewById(R.id.title_lay);
    	titleTx = ((ScrollForeverTextView) findViewById(R.id.title_show));
    	titleTx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
    	titleRightSide = ((LinearLayout) findViewById(R.id.title_right_side));
        contentView = ((FrameLayout) findViewById(R.id.content));
    	// The no-data panel is looked up as a child of the content frame, so views added later by
    	// setViewContent stack above it.
    	noDataView = (RelativeLayout) contentView.findViewById(R.id.noData_msg_lay);
    } 
    
    private LoadingDialog createDialog(Activity activity, String message) {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setMessage(message);
        return dialog;
    }
    
    protected Toast getToast() {
        return mToast;
    }

    /**
     * Once mToast exists, the context and duration passed on later calls are ignored and only the
     * text changes.
     */
    public void showToast(Context context, String message, int duration) {
        if (mToast != null) {
            mToast.setText(message);
        } else {
            mToast = Toast.makeText(context, message, duration);
        }
        mToast.show();
    }
    
    
    protected void addRightSideView(View view) {
    	titleRightSide.addView(view);
    }
    
    protected void addRightSideView(View view, LinearLayout.LayoutParams lp) {
    	titleRightSide.addView(view, lp);
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before any content is set, which is why it runs ahead
        // of super.onCreate and the base layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    	mContext = this;
    	setContentView(R.layout.activty_base);
    	setupView();
        // Created after setupView. The showProgressDialog and hideProgressDialog methods use this
        // handler directly, so they rely on onCreate having run.
        mUIHandler = new BaseUIHandler(this);
        // Pushed onto the activity stack here and removed again in onDestroy.
        ActivityStack.push(this);
    }
    
    protected void showInputMethod() {
    	InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
    	// toggleSoftInput flips the keyboard state, so calling this while the keyboard is already
    	// shown hides it.
    	imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    protected void hideBackground(int colorid) {
        contentView.setBackgroundResource(colorid);
    }
    
    public void onBackClick() {
        finish();
    }
    
    protected void hideTitleLay() {
    	title_lay.setVisibility(View.GONE);
    }
    
    /**
     * Posted through the handler so it can be called from any thread; the dialog itself is built
     * later on the UI thread.
     */
    public void showTipDialog(String message) {
    	if (mUIHandler != null) {
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SHOW_DIALOG, message));
        }
    }
    
    /**
     * Built on mContext, which onCreate sets to this activity; the dialog has no buttons and is
     * cancelable, so back dismisses it.
     */
    private void internalShowMessageDialog(String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message)
                   .setCancelable(true)
                   .show();
    }
        
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideInputMethod();
        ActivityStack.remove(this);
    }
    
    /**
     * Each step can yield null (no focused view, or no window token), and each is checked before
     * hiding; flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
     */
    protected void hideInputMethod(){
    	try {
	    	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	if (imm != null) {
	    		View localView = getCurrentFocus();
	    		if (localView != null) {
	    			IBinder iBinder = localView.getWindowToken();
	    			if(iBinder != null) {
	    				imm.hideSoftInputFromWindow(iBinder, 2);
	    			}
	    		}
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Volume keys adjust the stream type taken from Configuration instead of the default
    	// stream, and the event is consumed.
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager aManager = (AudioManager) TalkApplication
					.getContext().getSystemService(Context.AUDIO_SERVICE);
			aManager.adjustStreamVolume(Configuration.getInstance()
					.getAudioStreamType(),
					keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER
							: AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
    	if(!AppUtil.isPttKey(keyCode)) {
    		return super.onKeyDown(keyCode, event);
    	}
    	// enabled is set on the first PTT press and cleared in onKeyUp, so further key-down events
    	// before release go to the default handler.
    	if(AppUtil.enabled){
    		return super.onKeyDown(keyCode, event);
    	}
    	IPocTalkService pocTalkService = NgnEngine.getInstance().getTalkService();
    	long sessionId = pocTalkService.getPrimarySessionId();
    	// A session id of -1 means there is no primary session, and the user is told to choose a
    	// group first.
    	if (-1l != sessionId) {
            // Stored for onKeyUp, which releases this same session even if the primary session
            // changes while the key is held.
            AppUtil.lastSampleTime = sessionId;
            AppUtil.enabled = true;
            // When getClickTalkAttr is false the key works as hold-to-talk: talk is requested on
            // press and released on key up.
            if (Configuration.getInstance().getClickTalkAttr() != true) {
            	pocTalkService.requestTalk(sessionId);
            } else {
                // The press time, which onKeyUp compares against to tell a short click from a
                // hold.
                AppUtil.cachedBytes = System.currentTimeMillis();
                // In click-to-talk mode a press toggles: if the floor is granted or talking it is
                // released, otherwise it is requested.
                TBCPEventType talkState = pocTalkService.getTalkState(sessionId);
                if (talkState == TBCPEventType.GRANTED || talkState == TBCPEventType.TALKING) {
                    pocTalkService.releaseTalk(sessionId);
                } else {
                    pocTalkService.requestTalk(sessionId);
                }
            }
        }  else {
            Toast.makeText(this, R.string.tip_choose_one_group_first, 0).show();
        }
    	return true;
    }
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	
    	if(!AppUtil.isPttKey(keyCode)) {
    		return super.onKeyUp(keyCode, event);
    	}
    	// -1 in lastSampleTime means no press ever stored a session, so the key goes to default
    	// handling.
    	if(AppUtil.lastSampleTime == -1l){
    		return super.onKeyUp(keyCode, event);
    	}
    	final IPocTalkService pocTalkService = NgnEngine.getInstance().getTalkService();
 
        AppUtil.enabled = false;//录音完毕
        if (Configuration.getInstance().getClickTalkAttr() != true) { 
        	pocTalkService.releaseTalk(AppUtil.lastSampleTime);
        } else {         	
        	 // In click-to-talk mode a release within 1000 ms of the press counts as a click and
        	 // keeps what the press did. For example, a press at 10000 ms and release at 10800 ms
        	 // gives 800 ≤ 1000, so nothing is released; a release at 11500 ms gives 1500 and
        	 // releases talk.
        	 boolean down = System.currentTimeMillis() - AppUtil.cachedBytes <= 1000;
             if (!down) {
             	pocTalkService.releaseTalk(AppUtil.lastSampleTime);
             }
        }
    	return true;
    }

    @Override
    protected void onResume() {
		super.onResume();
		// Every resume hides the floating session view; AppUtil.ready is set while an activity
		// built on this class is in the foreground and is cleared in onPause.
		SessionFloatViewManager.getInstance().hideView(0L);
		AppUtil.ready = true;
	}
    
    @Override
    protected void onPause() {
        super.onPause();
        AppUtil.ready = false;
    }
    
    protected void startUI(Intent intent) {
        if (mUIHandler != null) {
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_START_UI, intent));
        }
    }
    
    /**
     * Dismisses the dialog if it exists and cancels every pending timeout for this id, since
     * timeouts use the id as their message code; the dialog stays in pdM for reuse.
     */
    public void hideProgressDialog(int id) {
    	LoadingDialog dialog = pdM.get(id);
    	if (dialog != null) {
    		dialog.dismiss();
    	}
        mUIHandler.removeMessages(id);
    }

    /**
     * Does nothing if no dialog has ever been shown for this id.
     */
    public void updateProgressMessage(int id, String message) {
        LoadingDialog dialog = pdM.get(id);
        if (dialog != null) {
            dialog.updateProgress(message);
        }
    }
    
    /**
     * On first use the dialog is created, stored and shown. Each call arms a 40000
     * ms timeout that hides it, and earlier timeouts for the same id are not cancelled.
     */
    public void showProgressDialog(int id) {
    	LoadingDialog dialog = pdM.get(id);
    	if (dialog == null) {
    		// The id doubles as the string resource for the message, so it must be a valid string
    		// id.
    		LoadingDialog dialogNew = createDialog(this, getString(id));
            pdM.put(id, dialogNew);
            dialogNew.show();
    	} else {
    		dialog.show();
    	}
        // For example, showing at t=0 and again at t=30000 leaves timeouts at 40000 and 70000, and
        // the first of these hides the dialog only 10000 ms after the second show.
        mUIHandler.sendEmptyMessageDelayed(id, 40000);
    }
    
    public void showToast(String message) {
    	if (mUIHandler != null) {
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SHOW_TOAST, message));
        }
    }
    
    /**
     * Lets any thread trigger refreshView on the UI thread.
     */
    public void refreshFromHandle() {
    	if (mUIHandler != null) {
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_FRESH));
        }
    }
}
