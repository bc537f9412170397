/*
 * Persists one AccountInfo in a private SharedPreferences file named from a caller-supplied
 * suffix, one key per field, and rebuilds the object in load. Each save method edits only its own
 * keys and commits at once, so separate saves leave each other's fields intact; clear wipes the
 * whole file. The stored password is expected in the form NgnPasswordUtil.secretDecrypt reads.
 */
package com.android.shuguotalk.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.android.shuguotalk_lib.oauth.OAuthToken;

import org.fenvavia.ngn.utils.NgnPasswordUtil;

/**
 * 账户存储
 */
public class AccountStore {
	private Context context;
	private SharedPreferences preferences;

	public AccountStore(Context c, String name) {
		this.context = c;
		// Each name gives its own file, so stores created with different names never share keys.
		this.preferences = context.getSharedPreferences("account_store_" + name, Context.MODE_PRIVATE);
	}

	public AccountInfo load() {
		AccountInfo accountInfo = new AccountInfo();
		accountInfo.setScreenName(preferences.getString("screen_name", null));
		accountInfo.setLoginName(preferences.getString("login_name", null));
		String loginPwdEncrypt = preferences.getString("login_password", null);
		// A decryption failure is only printed, and the raw stored text is then passed on as the
		// password.
		if (!TextUtils.isEmpty(loginPwdEncrypt)) {
			try {
				loginPwdEncrypt = NgnPasswordUtil.secretDecrypt(loginPwdEncrypt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		accountInfo.setLoginPassword(loginPwdEncrypt);
		accountInfo.setTokenAndSecret(preferences.getString("access_token", null),
                preferences.getString("access_token_secret", null), 
                preferences.getString("access_UID", null));
		// Defaults to "unregistered" so that a fresh store loads as not logged in.
		accountInfo.setLoginState(preferences.getString("login_state", "unregistered"));
		accountInfo.setPhoto(preferences.getString("user_photo", null));
		accountInfo.setDepartmentId(preferences.getString("department_id", null));
        return accountInfo;
    }

	public synchronized void saveAccessToken(OAuthToken accessToken) {
		if (accessToken != null) {
			saveAccessTokenAndSecret(accessToken.getToken(), accessToken.getSecret(), accessToken.getUid());
    	}
	}
	
	public synchronized void saveUserPhoto(String photoMD5) {
		Editor editor = preferences.edit();
        editor.putString("user_photo", photoMD5);
        editor.commit();
	}

	public void saveLoginInfo(String loginName, String loginPassword) {
		Editor editor = preferences.edit();
		// Empty values are skipped rather than written, which leaves any earlier login name or
		// password in place.
		if (!TextUtils.isEmpty(loginName))
			editor.putString("login_name", loginName);
		if (!TextUtils.isEmpty(loginPassword)) {
			editor.putString("login_password", loginPassword);
		}
		editor.commit();
	}

	public synchronized void saveAccessTokenAndSecret(String accessToken, String secret, String uid) {
		// Nothing is written when the token is empty, even if the secret and uid are set, so the
		// three keys change together or not at all.
		if (!TextUtils.isEmpty(accessToken)) {
			Editor editor = preferences.edit();
			editor.putString("access_token", accessToken);
			editor.putString("access_token_secret", secret);
			editor.putString("access_UID", uid);
			editor.commit();
		}
	}

	public synchronized void clear() {
		Editor editor = preferences.edit();
		// Removes every key of this store, including the login state, so a following load returns
		// the defaults.
		editor.clear();
		editor.commit();
	}

	public synchronized void saveScreenName(String screenName) {
		Editor editor = preferences.edit();
		editor.putString("screen_name", screenName);
		editor.commit();
	}

	public void saveLoginState(String status) {
		Editor editor = preferences.edit();
		editor.putString("login_state", status);
		editor.commit();
	}

	public synchronized void saveDepartmentId(String departmentId) {
		Editor editor = preferences.edit();
		editor.putString("department_id", departmentId);
		editor.commit();
	}
}
