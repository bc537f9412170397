/*
 * Acts as the launch screen: on creation it registers itself with BaseActivityManager, goes
 * fullscreen and at once sends the user to MainActivity or LoginActivity, finishing itself either
 * way. The choice comes from autoLogin, which only checks that four saved preference values are
 * present and makes no network check. On debuggable builds from KitKat up it also turns on WebView
 * remote debugging for the process. StartAnimationListener holds the same routing, run at the end
 * of an animation.
 */
package jxd.eim.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.logger.MLog;

import jxd.eim.R;
import jxd.eim.base.BaseActivity;
import jxd.eim.base.BaseActivityManager;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;
import jxd.eim.utils.StringUtil;

public class StartActivity extends BaseActivity{
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MLog.d(getClass().getName(), "onCreate Start");
		BaseActivityManager.add(this);
		setContentView(R.layout.activity_start);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(    WindowManager.LayoutParams.FLAG_FULLSCREEN,    WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// init starts the next screen and calls finish, but the rest of onCreate still runs after
		// it returns, so the debugging flag below is still set.
		init();
		// The manifest's debuggable bit is tested, so release builds skip WebView debugging.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
	          Log.i("Your app", "Enabling web debugging");
	          WebView.setWebContentsDebuggingEnabled(true);
	     }
		
		MLog.d(getClass().getName(), "onCreate End");
	}

	private void init() {
		MLog.d(getClass().getName(), "初始化启动动画");
		
		  if (autoLogin()) {
				MLog.d(getClass().getName(), "init autoLogin is true");
				Intent intent = new Intent(this, MainActivity.class);
				// Both extras are fixed values on this path; the login path below sends none.
				intent.putExtra("updateVersion", false);
 				intent.putExtra("AUTOLOGIN", true);
                startActivity(intent);
                finish();
			} else {
				MLog.d(getClass().getName(), "init autoLogin is false");
	    		// Without complete saved credentials the user goes to LoginActivity with no
	    		// extras.
	    		startActivity(new Intent(this, LoginActivity.class));
	    		finish();
			} 
		
		MLog.d(getClass().getName(), "初始化启动动画 END");
	}
	
	private void setStartImage() {
	}

	@Override
	protected void findView() {
		imageView = (ImageView) findViewById(R.id.start);
	}
 	
	@Override
	protected boolean onKeyMenu() {
		return false;
	}

	@Override
	protected boolean onKeyBack() {
		return false;
	}

	@Override
	protected void getExras() {
	}

	@Override
	protected void setListener() {
	}
	
	/**
	 * 是否自动登录
	 * @Method autoLogin
	 * @return boolean
	 */
	public boolean autoLogin() {
		MLog.d(getClass().getName(), "autoLogin Start");
	    // Reads four keys from the default preferences; the keys mix casing (usercode, USERID,
	    // password, orgId) and must match exactly what the login code stored.
	    final SharedPreferencesHelper preferences = PublicTools.getDefaultSharedPreferences(this);
		String userCode = preferences.getStringValue("usercode");
		String userId = preferences.getStringValue("USERID");
		String password = preferences.getStringValue("password");
		String orgId = preferences.getStringValue("orgId");
		// The password is masked in the log, while the other three values are logged as stored.
		Log.d("AUTOLOGIN", "userCodeSave=" + userCode + ";passwordSave="
				+ "***" + ";userIdSave=" + userId + ";orgId="
				+ orgId);
        boolean b = false;
		// True only when all four values are present: with orgId empty and the other three set,
		// the result is false. userCode, password and userId are tested with StringUtil.isNull,
		// orgId with TextUtils.isEmpty, which treats both null and "" as empty.
		if (StringUtil.isNull(userCode) || StringUtil.isNull(password)
				|| StringUtil.isNull(userId) || (TextUtils.isEmpty(orgId))) {
			b = false;
		} else {
			b = true;
			Log.d("StartActivity", "b = true");
		}
		MLog.d(getClass().getName(), "autoLogin End");
		return b;
	}

	
	
	/**
	 * Routes exactly as init does, but from an animation's end, using StartActivity.this as the
	 * Intent context because this code runs inside the inner class.
	 */
	private class StartAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation arg0) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int height = displayMetrics.widthPixels;
		}
		@Override
		public void onAnimationRepeat(Animation arg0) {

		}
		@Override
		public void onAnimationEnd(Animation animation) {
			Log.d("StartActivity", "onAnimationEnd Start");
			  if (autoLogin()) {
					Log.d("StartActivity", "onAnimationEnd autoLogin is true");
					Intent intent = new Intent(StartActivity.this, MainActivity.class);
					intent.putExtra("updateVersion", false);
		 			intent.putExtra("AUTOLOGIN", true);
		            startActivity(intent);
		            finish();
				} else {
					Log.d("StartActivity", "onAnimationEnd autoLogin is false");
		    		Intent intent = new Intent(StartActivity.this, LoginActivity.class);
		    		startActivity(intent);
		    		finish();
				} 
			Log.d("StartActivity", "onAnimationEnd End");
		}
	}
}
