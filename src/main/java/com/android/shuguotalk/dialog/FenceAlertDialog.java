/*
 * Each intent's extras carry a type, a title, a message list, a sound flag and an attachment.
 * handleIntent joins the messages and opens a new dialog, and an intent without extras closes the
 * activity. The alert sound starts at most once while soundId is -1, and once any intent asks for
 * it, it stays enabled for the life of the activity. Dismissing the dialog clears the stored
 * messages and finishes the activity, and onDestroy stops the sound.
 */
package com.android.shuguotalk.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.activity.BaseActivity;
import com.android.shuguotalk.manager.SoundPoolPlayer;
import com.android.shuguotalk_lib.api.API;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Transparent activity that shows alert messages in a ConfirmDialog2 and plays an alert sound
 * while open. Its content arrives with the intent that starts it and with each new intent.
 */
public class FenceAlertDialog extends BaseActivity {
	
	private String alertType;
	
	/**
	 * Sticky: once an intent sets playSound, later intents cannot turn it off.
	 */
	private boolean soundEnabled;
	
	private StringBuffer messageBuffer;
	
	private API api;
	
	/**
	 * Stays -1 until the sound has been started, so repeated intents do not start a second sound.
	 */
	private int soundId = -1;
	
	/**
	 * Collects every message shown since the last dismissal.
	 */
	private HashSet<String> shownMessages = new HashSet<String>();
	
	private String attachment;
	
	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if(extras != null) {
			alertType = extras.getString("type");
			String title = extras.getString("title");		
			ArrayList<String> msgs = extras.getStringArrayList("msg");
			soundEnabled = soundEnabled || extras.getBoolean("playSound");
			attachment = extras.getString("attach");
			if(soundEnabled && soundId == -1) {
				soundId = SoundPoolPlayer.getInstance().playSound(SoundPoolPlayer.SOUND.pence_alert_sound, -1);
			}
			shownMessages.addAll(msgs);
			messageBuffer = new StringBuffer();
			// Messages are joined with no separator.
			for(String msg : msgs) {
				messageBuffer.append(msg);
			}
			showAlert(title, messageBuffer.toString());
		} else {
			MLog.i("FenceAlertDialog", "handleIntent bundle is null");
			finish();
		}
	}
	
	@SuppressLint("NewApi")
	private void showAlert(String title, String messages) {
		// A new dialog is created for every intent handled.
		ConfirmDialog2 dialog = new ConfirmDialog2(FenceAlertDialog.this);
		dialog.setActionListener(new BaseDialog.DialogListener() {
			@Override
			public void onDialogDismiss(boolean positiveClicked) {
				shownMessages.clear();
				messageBuffer = null;
				finish();
				onDestroy();
			}

			@Override
			public boolean onPositiveClick() {
				MLog.i("FenceAlertDialog", "onPositiveClick  playSound====" + soundEnabled);
				dialog.dismiss();
				return true;
			}

			@Override
			public boolean onNagitiveClick() {
				MLog.i("FenceAlertDialog", "onNagitiveClick");
				// Only the fence_alert type calls keepSilentIntime on the second button. Either
				// button closes the dialog.
				if("fence_alert".equals(alertType)) {
					api.keepSilentIntime();
				}
				return true;
			}		
		});
		dialog.showContent(messages, title, false);
		String msg1 = getString(R.string.menu_ok);
		// Both buttons read menu_ok unless the type is fence_alert.
		String msg2 = getString(R.string.menu_ok);
		if("fence_alert".equals(alertType)) {
			msg2 = getString(R.string.no_longer_alert_in_10mins);
		}
		dialog.showButtons(msg1, msg2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = TalkEnvironment.getInstance().getApi();	
		hideTitleLay();
		hideBackground(R.color.transparent);
		// A transparent view fills the content, and tapping it finishes the activity.
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundResource(android.R.color.transparent);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
		setViewContent(imageView);
		handleIntent(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MLog.i("FenceAlertDialog", "onDestroy: playSound===" + soundEnabled);
		// soundId is the id returned by playSound, since an enabled sound was started in
		// handleIntent.
		if(soundEnabled){
			SoundPoolPlayer.getInstance().stopSound(soundId);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}		
}
