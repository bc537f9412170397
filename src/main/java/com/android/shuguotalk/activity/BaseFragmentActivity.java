/*
 * FragmentActivity counterpart of BaseActivity without the shared title frame. It registers with
 * ActivityStack, keeps AppUtil.ready in step with resume and pause, drives push-to-talk from PTT
 * keys, and manages progress dialogs keyed by string resource id that hide themselves after 40000
 * ms. Its handler has no fixed message codes, so every message it receives hides the progress
 * dialog whose id equals the message code. Push-to-talk state lives in static AppUtil fields that
 * BaseActivity also reads and writes. Volume keys get no special handling here.
 */
package com.android.shuguotalk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.dialog.LoadingDialog;
import com.android.shuguotalk.manager.ActivityStack;
import com.android.shuguotalk.manager.SessionFloatViewManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.talk.TBCPEventType;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Must exist before any progress dialog call, since those methods use it directly.
     */
    private BaseUIHandler mUIHandler;
    private class BaseUIHandler extends Handler {
        private WeakReference<BaseFragmentActivity> activity;
        public BaseUIHandler(BaseFragmentActivity activity) {
            this.activity = new WeakReference<BaseFragmentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is the timeout of a progress dialog keyed by its string id
            switch (msg.what) {
                default:
                    BaseFragmentActivity.this.hideProgressDialog(msg.what);
                    break;
            }

        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUIHandler = new BaseUIHandler(this);
        ActivityStack.push(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if(!AppUtil.isPttKey(keyCode)) {
    		return super.onKeyDown(keyCode, event);
    	}
    	// Set by the first press and cleared in onKeyUp, so repeated key-down events while the key
    	// is held go to the default handler.
    	if(AppUtil.enabled){
    		return super.onKeyDown(keyCode, event);
    	}
    	IPocTalkService pocTalkService = NgnEngine.getInstance().getTalkService();
    	long sessionId = pocTalkService.getPrimarySessionId();
    	
    	// With the one-to-one flag set, the main session from getmNsqMainManagerService() replaces
    	// the primary session, so the press talks in that session.
    	if(Configuration.getInstance().getOne2OneFlag()){
			sessionId = NgnEngine.getInstance()
					.getmNsqMainManagerService().getMainSession().getId();
		}
    	if (-1l != sessionId) {
            // Stored so that onKeyUp releases exactly this session.
            AppUtil.lastSampleTime = sessionId;
            AppUtil.enabled = true;
            // false means hold-to-talk; otherwise a press toggles between release when granted or
            // talking and request in every other state.
            if (Configuration.getInstance().getClickTalkAttr() != true) {
            	pocTalkService.requestTalk(sessionId);
            } else {
                AppUtil.cachedBytes = System.currentTimeMillis();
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
    	// No session was stored by a press, so the key is handled by default.
    	if(AppUtil.lastSampleTime == -1l){
    		return super.onKeyUp(keyCode, event);
    	}
    	final IPocTalkService pocTalkService = NgnEngine.getInstance().getTalkService();
 
        AppUtil.enabled = false;//录音完毕
        if (Configuration.getInstance().getClickTalkAttr() != true) { 
        	pocTalkService.releaseTalk(AppUtil.lastSampleTime);
        } else {         	
        	 // The same 1000 ms click window as BaseActivity: a release 600 ms after the press
        	 // keeps the toggled state, and one 2000 ms after releases talk.
        	 boolean down = System.currentTimeMillis() - AppUtil.cachedBytes <= 1000;
             if (!down) {
             	pocTalkService.releaseTalk(AppUtil.lastSampleTime);
             }
        }
    	return true;
    }
    
    
    /**
     * Dialogs keyed by string resource id, kept after dismissal so later shows reuse them.
     */
    private HashMap<Integer, LoadingDialog> pdM = new HashMap<Integer, LoadingDialog>();
    
    private LoadingDialog createDialog(Activity activity, String message) {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setMessage(message);
        return dialog;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        AppUtil.ready = false;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	SessionFloatViewManager.getInstance().hideView(0L);
    	AppUtil.ready = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.remove(this);
    }
    
    /**
     * Also removes every pending timeout message for this id, so an earlier timeout cannot fire
     * after a manual hide.
     */
    public void hideProgressDialog(int id) {
    	LoadingDialog dialog = pdM.get(id);
    	if (dialog != null) {
    		dialog.dismiss();
    	}
        mUIHandler.removeMessages(id);
    }

    /**
     * Unlike showProgressDialog, this is not posted to the UI thread and runs on the caller's
     * thread.
     */
    public void updateProgressMessage(int id, String message) {
        LoadingDialog dialog = pdM.get(id);
        if (dialog != null) {
            dialog.updateProgress(message);
        }
    }
    
    /**
     * Posted to the UI thread so it can be called from callback threads. A new dialog is stored
     * and shown, and an already showing dialog is left alone.
     */
    public void showProgressDialog(final int id) {
    	
    	Runnable rb = new Runnable() {
			
			@Override
			public void run() {
				LoadingDialog dialog = pdM.get(id);
				if(dialog == null){
					LoadingDialog dialogNew = createDialog(BaseFragmentActivity.this, getString(id));
		            pdM.put(id, dialogNew);
		            dialogNew.show();
				}else {
					// A dialog that is already showing is left as is, but a fresh 40000 ms timeout
					// is still armed below.
					if(!dialog.isShowing()){
						dialog.show();
					}
				}
				mUIHandler.sendEmptyMessageDelayed(id, 40000);
			}
		};
		runOnUiThread(rb);
    } 
    
    /**
     * The same as showProgressDialog(int), but it also sets whether back can cancel the dialog; on
     * an existing dialog the flag changes only while that dialog is not showing.
     */
    public void showProgressDialog(final int id, final boolean cancelable) {
    	Runnable rb = new Runnable() {
			
			@Override
			public void run() {
				LoadingDialog dialog = pdM.get(id);
		    	if (dialog == null) {
		    		LoadingDialog dialogNew = createDialog(BaseFragmentActivity.this, getString(id));
		    		dialogNew.setCancelable(cancelable);
		            pdM.put(id, dialogNew);
		            dialogNew.show();
		    	} else {
		    		if(!dialog.isShowing()){
		    			dialog.setCancelable(cancelable);
		    			dialog.show();
		    		}
		    		
		    	}
		        mUIHandler.sendEmptyMessageDelayed(id, 40000);
			}
		};
		runOnUiThread(rb);
    }
}
