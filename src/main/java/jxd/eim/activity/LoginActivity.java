package jxd.eim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrafen.mobile.core.bo.MobileUser;
import com.mydraw.CheckView;

import java.util.ArrayList;
import java.util.List;

import jxd.eim.R;
import jxd.eim.base.BaseActivity;
import jxd.eim.base.BaseApplication;
import jxd.eim.dto.Request;
import jxd.eim.https.BusinessIDConstant;
import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.GsonUtil;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;
import jxd.eim.utils.ToastUtil;
import jxd.eim.utils.TokenUtil;

/**
 * Login: user code and password -> oauth token -> J_U_0012 -> the user is saved -> MainActivity.
 */
public class LoginActivity extends BaseActivity {
	/** The code TokenUtil shows in the verification view after a refused password. */
	public static String _res;

	private EditText userCodeEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private CheckView checkView;
	private SharedPreferencesHelper preferences;
	/** The password of the login under way, saved (as its SHA-256 hash) with the user once the server accepts it. */
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.eim_activity_login);
		preferences = PublicTools.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		// The last user code stays after a log-off (logOff(false)) and is offered again.
		userCodeEdit.setText(preferences.getStringValue("usercode"));
	}

	@Override
	protected void getExras() {
	}

	@Override
	protected void findView() {
		userCodeEdit = (EditText) findViewById(R.id.et_usercode);
		passwordEdit = (EditText) findViewById(R.id.et_password);
		loginButton = (Button) findViewById(R.id.btn_login);
		checkView = (CheckView) findViewById(R.id.verificationCodeView);
	}

	@Override
	protected void setListener() {
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toLogin();
			}
		});
	}

	private void toLogin() {
		final String userCode = userCodeEdit.getText().toString().trim();
		final String password = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(userCode)) {
			ToastUtil.showShortToast(this, "请输入账号");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showShortToast(this, "请输入密码");
			return;
		}
		TokenUtil.getToken(this, null, PublicTools.getSHA256(password), userCode, () -> {
			login(userCode, password);
		}, true, checkView);
	}

	private void login(String userCode, String password) {
		this.password = password;
		Request request = new Request();
		request.setBusinessID(BusinessIDConstant.LOGIN);
		// usercode, hashed password, compId: the server reads them by position.
		List<String> params = new ArrayList<String>();
		params.add(userCode);
		params.add(PublicTools.getSHA256(password));
		params.add(preferences.getStringValue("compId"));
		request.setParams(params);
		http(api.login(GsonUtil.getInstance().toJson(request)), null, null, "正在登录", this::saveUserInfo);
	}

	void saveUserInfo(MobileUser mobileUser) {
		BaseApplication.getInstance().setUser(mobileUser);
		PublicTools.getSharedPreferences(this, BaseConfig.HANDERSPNAME).putStringValue(mobileUser.getUid(), PublicTools.GenerateGUID());
		preferences.putStringValue("usercode", mobileUser.getCode());
		preferences.putStringValue("password", PublicTools.getSHA256(password));
		preferences.putStringValue("compId", mobileUser.getCompId());
		preferences.putStringValue("compName", mobileUser.getCompName());
		preferences.putStringValue("USERID", mobileUser.getUid());
		preferences.putStringValue("name", mobileUser.getName());
		preferences.putStringValue("orgId", mobileUser.getDeptId());
		preferences.putStringValue("orgName", mobileUser.getDeptName());
		Intent intent = new Intent(this, MainActivity.class);
		// The token was just issued: MainActivity logs in with it without asking for another.
		intent.putExtra("AUTOLOGIN", false);
		startActivity(intent);
		finish();
	}

	@Override
	protected boolean onKeyBack() {
		return false;
	}

	@Override
	protected boolean onKeyMenu() {
		return false;
	}
}
