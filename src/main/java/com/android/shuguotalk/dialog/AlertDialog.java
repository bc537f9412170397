/*
 * Transparent activity that turns an alert intent into a ConfirmDialog2 prompt. onCreate fetches
 * the API first. handleIntent then reads the type, title, message, sound flag and attached group,
 * optionally starts the alert sound, and builds a dialog whose buttons depend on whether the type
 * is sos_alert or fence_alert. For sos_alert a cancel receiver is registered that closes the
 * screen when its group id matches, and onDestroy stops the sound and unregisters that receiver
 * under the same conditions used to start them.
 */
package com.android.shuguotalk.dialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.activity.BaseActivity;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.SoundPoolPlayer;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;

import java.util.ArrayList;

public class AlertDialog extends BaseActivity {

	/**
	 * type and attachGroupId come from the intent extras and are read later by the dialog
	 * listener, the cancel receiver and onDestroy.
	 */
	private String type,attachGroupId;
	private boolean soundEnabled;
	private API api;
	/**
	 * Holds the handle returned by SoundPoolPlayer so onDestroy can stop that same sound; it stays
	 * -1 when no sound was started.
	 */
	private int soundId = -1;
	
	private void handleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			type = bundle.getString("type");
			// Registration happens only for sos_alert, matching the unregister check in onDestroy;
			// a null bundle leaves type null, so neither side runs.
			if ("sos_alert".equals(type)) {
				IntentFilter localIntentFilter = new IntentFilter("android.quanonor.waring_cancel");
				registerReceiver(cancelReceiver, localIntentFilter);
			}
			String title = bundle.getString("title");
			String msg = bundle.getString("msg");
			soundEnabled = bundle.getBoolean("playSound");
			attachGroupId = bundle.getString("attach");
			if(soundEnabled){
				soundId = SoundPoolPlayer.getInstance().playSound(
						SoundPoolPlayer.SOUND.pence_alert_sound, -1);
			}
			showAlert(title, msg);
		} else {
			MLog.i("AlertDialog", "handleIntent bundle is null");
			finish();
		}
	}
 
	@SuppressLint("NewApi")
	private void showAlert(String title, String msg) {
		ConfirmDialog2 cDialog = new ConfirmDialog2(this);
		cDialog.setActionListener(new BaseDialog.DialogListener() {
			
			@Override
			public boolean onPositiveClick() {
				MLog.i("AlertDialog", "onPositiveClick");
				// Only an sos_alert with a non-empty attached group opens the talk screen, passing
				// a one-element list holding that group's id.
				if ("sos_alert".equals(type)&&!TextUtils.isEmpty(attachGroupId)) {
					SGGroup group = api.getGroupById(attachGroupId);
					ArrayList<String> ids = new ArrayList<String>();
					ids.add(group.getGroupId());
					Navigator.startTalkActivity(AlertDialog.this,
							4, ids);
				}
				return true;
			}
			
			@Override
			public boolean onNagitiveClick() {
				MLog.i("AlertDialog", "onNagitiveClick");
				if ("fence_alert".equals(type)) {//10分钟不再接收提醒
					api.keepSilentIntime();
				}
				return true;
			}
			
			@Override
			public void onDialogDismiss(boolean positive) {
				finish();
			}
		});
		cDialog.showContent(msg, title, false);
		
		// Both labels default to the OK string; fence_alert swaps the negative label and sos_alert
		// swaps the positive one.
		String positiveStr = getString(R.string.menu_ok);
		String nagitiveStr = getString(R.string.menu_ok);
		if ("fence_alert".equals(type)) {
			nagitiveStr = getString(R.string.no_longer_alert_in_10mins);
		}else if ("sos_alert".equals(type)) {
			positiveStr = getString(R.string.str_check_sos_now);
		}
		
		cDialog.setButtonTexts(positiveStr, nagitiveStr);
	}
	
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.quanonor.waring_cancel".equals(intent.getAction())) {
				String groupId = intent.getStringExtra("groupId");
				// Broadcasts for other groups, or without a group id, are ignored, so one cancel
				// closes only the alert it belongs to.
				if (!TextUtils.isEmpty(groupId)
						&& groupId.equals(attachGroupId)) {
					AlertDialog.this.finish();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before handleIntent, because the dialog callbacks use api.
		api = TalkEnvironment.getInstance().getApi();

		hideTitleLay();
		hideBackground(R.color.transparent);
		// Full-screen transparent view behind the dialog; a tap on it closes the activity.
		ImageView blankView = new ImageView(this);
		blankView.setBackgroundResource(android.R.color.transparent);
		blankView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setViewContent(blankView);
		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (soundEnabled) {
			SoundPoolPlayer.getInstance().stopSound(soundId);
		}
		if ("sos_alert".equals(type)) {
			unregisterReceiver(cancelReceiver);
		}
	}
}
