/*
 * Handles the sign-in screen: it checks the typed credentials, saves them, and asks the shared
 * LoginManager to run a fixed list of login steps. The LoginManager reports each step through
 * loginCallback. Progress text and dismissal go through mHandler to the WaitDialog, and the dialog
 * is first shown on the UI thread. The app moves on to the main screen when login finishes, or
 * when a step whose failure is tolerated goes wrong. On creation the screen may start an automatic
 * login once, or explain a server kick-off, and it then drops the user and company subscriptions.
 */
package com.android.shuguotalk.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.dialog.WaitDialog;
import com.android.shuguotalk.manager.LoginCallback;
import com.android.shuguotalk.manager.LoginManager;
import com.android.shuguotalk.manager.LoginManager.Step;
import com.android.shuguotalk.manager.SubscribeManager;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk_lib.api.API;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvavia.poc.configuration.Configuration;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";
	private EditText username;
	private EditText password;
	private Button signButton;
	private ImageView logoIcon;
	private WaitDialog loginWaitDialog;
	private TalkEnvironment talkEnvironment;
	private API api;

	private int clickTimes = 0;

	// 特殊字符正则表达式
	private static final String illegal_char = "[^a-zA-Z0-9]";

	/**
	 * The steps passed to the LoginManager for both startLogin and cancelLogin, in the order
	 * written.
	 */
	protected static final LoginManager.Step[] login_step = {
			LoginManager.Step.getToken, 
			LoginManager.Step.registerSip,
			LoginManager.Step.getConfig, 
			LoginManager.Step.updateGroup,
			LoginManager.Step.updateGroupMember,
			LoginManager.Step.getLoginUserInfo, 
			LoginManager.Step.getAdmins, 
			LoginManager.Step.getPlans };

	private LoginManager loginManager;

	private static final int MSG_UPDATE_LOGIN_TIP = 1;
	private static final int MSG_DISMISS_LOGIN_DIALOG = 2;

	/**
	 * Built on the thread that creates the activity, so callback progress from any thread is
	 * applied to the dialog there. Each message checks that the dialog is still showing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_LOGIN_TIP:
				if (loginWaitDialog != null && loginWaitDialog.isShowing()) {
					loginWaitDialog.setTipText((String) msg.obj);
				}
				break;
			case MSG_DISMISS_LOGIN_DIALOG:
				if (loginWaitDialog != null && loginWaitDialog.isShowing()) {
					loginWaitDialog.dismiss();
				}
				break;
			}
		}
	};

	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			mHandler.sendEmptyMessage(MSG_DISMISS_LOGIN_DIALOG);
			// Cancelling the wait dialog dismisses it and stops the same step list that was
			// started.
			loginManager.cancelLogin(login_step);
		}
	};

	/**
	 * Returns false when the failed step is getToken, registerSip, getConfig, getLoginUserInfo or
	 * updateGroupMember, and the login stops there. A failure in any other step, such as getAdmins
	 * or getPlans, still opens the main screen.
	 */
	private boolean canLogin(Step currentStep) {
		switch (currentStep) {
		case getToken:
		case registerSip:
		case getConfig:
		case getLoginUserInfo:
		case updateGroupMember:
			return false;
		default:
			break;
		}
		return true;
	}

	private LoginCallback loginCallback = new LoginCallback() {

		@Override
		public void loginFinish() {
			showMain();
		}

		@Override
		public void stepFinish(Step step, int status, String error) {
			// Status 1 is shown as "network unreachable". Any other non-zero status shows the
			// error text from the manager. Both cases close the wait dialog first.
			if (status != 0) {
				switch (status) {
				case 1:
					mHandler.sendEmptyMessage(MSG_DISMISS_LOGIN_DIALOG);
					showToast(getString(R.string.toast_network_unreachable));
					break;
				default:
					mHandler.sendEmptyMessage(MSG_DISMISS_LOGIN_DIALOG);
					showToast(error);
					break;
				}

				if (canLogin(step)) {
					showMain();
				}

			} else {
				switch (step) {
				case getToken:
					// Once the token is obtained, the cancel button is hidden, so the rest of the
					// login can no longer be cancelled from the dialog.
					loginWaitDialog.hideCancelButton();
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void stepStart(Step step) {
			switch (step) {
			case getToken:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loginWaitDialog.show();
					}
				});

				break;
			case getConfig:
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_UPDATE_LOGIN_TIP, getString(R.string.update_config)));
				break;
			case registerSip:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_LOGIN_TIP,
						getString(R.string.wait_str_logining)));
				break;
			case updateFriend:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_LOGIN_TIP,
						getString(R.string.wait_str_update_friends)));
				break;
			case updateGroup:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_LOGIN_TIP,
						getString(R.string.wait_str_update_group)));
				break;
			case updateGroupMember:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_LOGIN_TIP,
						getString(R.string.wait_str_update_group_member)));
				break;
			case getPlans:
				// The plans tip appears only when feature module 12 is enabled for this account.
				if (TalkEnvironment.getInstance().isSupportFunction(
						StoragePaths.moduleNames[12], 12)) {
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_UPDATE_LOGIN_TIP, getString(R.string.wait_str_update_plans)));
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setViewContent(R.layout.activity_login);
		loginManager = LoginManager.getInstance();
		// The callback is registered before any automatic login starts, so the first stepStart is
		// not missed.
		loginManager.registerCallback(loginCallback);
		hideTitleLay();
		this.talkEnvironment = TalkEnvironment.getInstance();
		api = talkEnvironment.getApi();
		setupView();
		setupAccount();
		loginWaitDialog = new WaitDialog(LoginActivity.this);
		// The dialog must exist before doLogin, since the getToken stepStart shows it.
		loginWaitDialog.setCancelCallback(onCancelListener);
		boolean isAutoLogin = Configuration.getInstance().getAutoLoginFlag();
		if (!isAutoLogin) {
			String reason = getIntent().getStringExtra("reason");
			if ("kickOff".equals(reason)) {
				ConfirmDialog2 confirmDialog = new ConfirmDialog2(LoginActivity.this);
				confirmDialog.showContent(getString(R.string.str_loginout_from_server), getString(R.string.str_tip),
						true);
				confirmDialog.hideViews(false, true);
			}
		} else {
			// Auto-login runs once: the flag is cleared right after the attempt, so the next visit
			// to this screen waits for the user.
			doLogin();
			Configuration.getInstance().setPOCAutoLoginFlag(false);
		}
		// These unsubscribes run on every creation, whatever path was taken above.
		String uid = talkEnvironment.getAccount().getUid();
		SubscribeManager.getInstance().unsubscribeUserById(uid);
		SubscribeManager.getInstance().unsubscribeCompany(
				Configuration.getInstance().getCompanyCode());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing a dialog that is still showing keeps it from outliving the activity window.
		// Unregistering stops late step callbacks from reaching a destroyed screen.
		if (loginWaitDialog != null && loginWaitDialog.isShowing()) {
			loginWaitDialog.dismiss();
		}
		loginManager.unRegisterCallback(loginCallback);
	}

	/**
	 * 设置界面显示
	 */
	private void setupView() {
		username = (EditText) findViewById(R.id.login_username);
		password = (EditText) findViewById(R.id.login_password);
		signButton = (Button) findViewById(R.id.login_signin);
		logoIcon = (ImageView) findViewById(R.id.title_logo);
		signButton.setOnClickListener(this);
		logoIcon.setOnClickListener(this);
	}

	private void setupAccount() {
		String username = Configuration.getInstance().getUserName();
		String password = Configuration.getInstance().getPassword();
		// The fields are pre-filled only when both a stored name and a stored password exist.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			this.username.setText(username);
			this.password.setText(password);
		}
	}

	private void autoLogin() {
		if (getIntent().getBooleanExtra("doLogin", false)) {
			username.setText(Configuration.getInstance().getUserName());
			password.setText(Configuration.getInstance().getPassword());
			doLogin();
		}
	}

	private boolean checkInput(String userAccount, String password) {
		if (TextUtils.isEmpty(userAccount)) {
			showToast(getString(R.string.tip_username_is_empty));
			return false;
		} else if (TextUtils.isEmpty(password)) {
			showToast(getString(R.string.tip_password_is_empty));
			return false;
		} else {
			// The pattern matches any single non-alphanumeric character, and find() rejects input
			// containing one anywhere. For example, "user_1" fails because of the underscore.
			Pattern pattern = Pattern.compile(illegal_char);
			Matcher matcher1 = pattern.matcher(userAccount);
			Matcher matcher2 = pattern.matcher(password);
			if (matcher1.find() || matcher2.find()) {
				showToast(getString(R.string.tip_login_input_illegal));
				return false;
			}
		}
		return true;
	}

	private void doLogin() {
		// Both fields are trimmed before checking, so surrounding spaces are neither rejected nor
		// saved.
		String userAccount = username.getText().toString().trim();
		String password = this.password.getText().toString().trim();
		hideInputMethod();
		if (checkInput(userAccount, password)) {
			// Credentials are saved before the login runs, even if a later step fails.
			AppUtil.saveLoginInfo(userAccount, password);
			loginManager.startLogin(login_step);
		}
	}

	private void showMain() {
		Configuration.getInstance().setLoginState("login_state_logined");
		startUI(Navigator.buildMainIntent(LoginActivity.this));
		// Finishing this activity keeps Back from returning to the login screen.
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login_signin) {
			doLogin();
		} else if (v.getId() == R.id.title_logo) {
			clickTimes++;
			MLog.i("LoginActivity", "clickTimes="+clickTimes);
			// The counter is never reset, so the fifth click and every click after it open the
			// welcome screen.
			if(clickTimes > 4){
				Navigator.startWelcome(LoginActivity.this);
			}
		}
	}

}
