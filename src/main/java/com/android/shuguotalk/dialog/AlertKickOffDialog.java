/*
 * Transparent activity that shows a single-button notice built from the intent's title and msg
 * extras; confirming it kills the app's own process. onCreate sets up an empty clickable
 * background and hands the intent to handleIntent. handleIntent finishes at once when there are no
 * extras and otherwise calls showAlert.
 */
package com.android.shuguotalk.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.activity.BaseActivity;
import com.android.shuguotalk_lib.api.API;

public class AlertKickOffDialog extends BaseActivity {

	private API api;
	private int soundId = -1;
	
	private void handleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String title = bundle.getString("title");
			String msg = bundle.getString("msg");
			// A bundle without title or msg still shows the dialog, passing whatever getString
			// returned.
			showAlert(title, msg);
		} else {
			MLog.i("AlertKickOffDialog", "handleIntent bundle is null");
			finish();
		}
	}
 
	@SuppressLint("NewApi")
	private void showAlert(String title, String msg) {
		ConfirmDialog2 cDialog = new ConfirmDialog2(this);
		cDialog.setActionListener(new BaseDialog.DialogListener() {
			
			@Override
			public boolean onPositiveClick() {
				MLog.i("AlertKickOffDialog", "onPositiveClick");
				// The process is killed here, so the rest of this click handling is not expected
				// to run.
				Process.killProcess(Process.myPid());
				return true;
			}
			
			@Override
			public boolean onNagitiveClick() {
				MLog.i("AlertKickOffDialog", "onNagitiveClick");
				return true;
			}
			
			@Override
			public void onDialogDismiss(boolean positive) {
				finish();
			}
		});
		cDialog.showContent(msg, title, false);
		
		String positiveStr = getString(R.string.menu_ok);
		String nagitiveStr = getString(R.string.menu_ok);
		// Only the positive button is shown: OK ends the process, so the next start opens the login.
		cDialog.hideViews(false, true);
		cDialog.setButtonTexts(positiveStr, nagitiveStr);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MLog.i("AlertKickOffDialog", "AlertKickOffDialog oncreate");
		api = TalkEnvironment.getInstance().getApi();

		hideTitleLay();
		hideBackground(R.color.transparent);
		ImageView blankView = new ImageView(this);
		blankView.setBackgroundResource(android.R.color.transparent);
		// Tapping the transparent background outside the dialog finishes the activity without
		// killing the process.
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
	}
}
