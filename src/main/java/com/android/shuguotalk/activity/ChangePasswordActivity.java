/*
 * Screen for changing the login password. It validates the old, new and confirm fields, shows a
 * progress dialog, calls API.changePassword, and handles the reply in an IUserObserver that is
 * registered with the API in onCreate and unregistered in onDestroy. On result 0 the new password
 * is saved through AppUtil.saveLoginInfo and the screen closes. Otherwise a toast shows either the
 * returned text (result 2) or a network message.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.user.IUserObserver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvavia.poc.configuration.Configuration;

public class ChangePasswordActivity extends BaseActivity {
	/**
	 * Matches any character outside ASCII letters and digits; a single match anywhere rejects the
	 * input.
	 */
	private static final String illegal_char = "[^a-zA-Z0-9]";
	
	/**
	 * Minimum and maximum length of the new password, inclusive: 6 to 16 characters.
	 */
	private final int[] LENGTH = { 6, 16 }; 
	private static final String TAG = "ChangePasswordActivity";
	private API api;
	EditText origin_pass;
	EditText new_pass;
	EditText confirm_pass;
	Button change_password_ok;
	private IUserObserver userObserver =new IUserObserver() {	
		@Override
		public void onPasswordChanged(int result, String retaining) {
			// Hides the progress dialog that changePassword showed, whatever the result.
			hideProgressDialog(R.string.tip_handleing_request);
			switch (result) {
			case 0:
				showToast(getString(R.string.tip_opreate_success));
				// The new password is read back from the field at result time and trimmed as in
				// doOkAction; null is passed as the first argument.
				AppUtil.saveLoginInfo(null, new_pass.getText().toString()
						.trim());
				finish();
				break;
			default:
				// Only result 2 shows the returned text; every other non-zero result shows the
				// network message.
				if (2 != result) {
					showToast(getString(R.string.toast_network_unreachable));
				} else {
					showToast(retaining);
				}
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated into BaseActivity's content frame, so the findViewById calls in initUI
		// afterwards find these fields.
		setViewContent(R.layout.activity_change_password);
		setTitleStr(getString(R.string.str_changepassword));
		initUI();
		hideNoDate();
		
		
		api = TalkEnvironment.getInstance().getApi();
		api.registerObserver(userObserver);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		api.unregisterObserver(userObserver);
	}
	
	private void initUI(){
		
		origin_pass = (EditText)findViewById(R.id.origin_pass);
		new_pass = (EditText)findViewById(R.id.new_pass);
		confirm_pass = (EditText)findViewById(R.id.confirm_pass);
		change_password_ok = (Button)findViewById(R.id.change_password_ok);

		change_password_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doOkAction();			
			}
		});
	}
	
	private void changePassword(String nOldPassWord, String nNewPassWord) {
		showProgressDialog(R.string.tip_handleing_request);
		api.changePassword(nOldPassWord, nNewPassWord);
	}
	
	
	/**
	 * Returns true only for non-empty text made of letters and digits; on failure it shows its own
	 * toast.
	 */
	private boolean checkPasswordInvlid(String userPass) {
		if (!TextUtils.isEmpty(userPass)) {
			Pattern p = Pattern.compile(illegal_char);
			Matcher m = p.matcher(userPass);
			if (m.find()) {
				showToast(getString(R.string.tip_login_input_illegal));
				return false;
			}
		} else {
			showToast(getString(R.string.tip_password_is_empty));
			return false;
		}
		return true;
	}
	private void doOkAction(){
		String originPass = origin_pass.getText().toString().trim();
		String newPass = new_pass.getText().toString().trim();
		String configPass = confirm_pass.getText().toString().trim();
		// Both checks run here for the log and run again in the condition below, each run showing
		// its own toast.
		MLog.i(TAG, "doOkAction: " + checkPasswordInvlid(configPass) + "======" + checkPasswordInvlid(newPass));
		// Proceeds when at least one of the confirm and new fields passes the character check. For
		// example, new "abc123" with confirm "abc-12" passes here and then fails the equality rule
		// in checkPassword.
		if(checkPasswordInvlid(configPass) || checkPasswordInvlid(newPass)) {
			if(checkPassword(originPass,newPass,configPass)) {
				changePassword(originPass, newPass);
			}
		}
	}
	
	/**
	 * Rules stop at the first failure, in this order: old empty, new empty, new differs from
	 * confirm, longer than 16, shorter than 6. Only if all pass is the old password compared with
	 * the one stored in Configuration, and a new password equal to the old one is then rejected.
	 * For example, a 5-character new password that matches confirm fails the length rule and shows
	 * the 6-to-16 message.
	 */
	private boolean checkPassword(String nOldPwd,String nNewPwd, String nConfirmPwd){
		boolean allValid = true;
		if(1 > nOldPwd.length()) {
			showToast(getString(R.string.str_password_error_origin_null));
			allValid = false;
		}else if(1 > nNewPwd.length()) {
			showToast(getString(R.string.str_password_error_new_null));
			allValid = false;
		}else if(!nNewPwd.equals(nConfirmPwd)) {
			showToast(getString(R.string.str_password_error_not_same));
			allValid = false;
		}else if(nNewPwd.length() > LENGTH[1]) {
			showToast(getString(R.string.str_password_error_length,LENGTH[0],LENGTH[1]));
			allValid = false;
		}else if(nNewPwd.length() < LENGTH[0]) {
			showToast(getString(R.string.str_password_error_length,LENGTH[0],LENGTH[1]));
			allValid = false;
		}
		
		if(allValid) {
			if(nOldPwd.equals(Configuration.getInstance().getPassword())) {
				
				if(nNewPwd.equals(nOldPwd)) {
					showToast(getString(R.string.str_password_same));
					allValid = false;
				}
				
			}else {
				showToast(getString(R.string.str_password_error_origin_mismatch));
				allValid = false;
			}		
		}
			
		return allValid;
	}
}
