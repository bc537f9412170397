/*
 * Application singleton that keeps the logged-in user, the default preference store and startup of
 * the plugin, map, analytics and HTTP libraries. onCreate publishes the instance and commentSP
 * before anything else, so other code can reach them through getInstance(). getUser_2() lazily
 * rebuilds the user from the default preferences. setUser() with a non-null user runs a one-time
 * cleanup of that user's offline and mention stores. logOff() drops the cached user, can erase the
 * saved login keys, cancels notifications and finishes every tracked activity.
 */
package jxd.eim.base;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.Log;

import api.LivemsImp;

import com.baidu.mapapi.SDKInitializer;
import com.garrafen.mobile.core.bo.MobileUser;
import com.qihoo360.replugin.RePluginApplication;
import com.umeng.analytics.MobclickAgent;

import jxd.eim.bean.RosterBean;
import jxd.eim.bean.SettingInfoBean;
import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;

public class BaseApplication extends RePluginApplication {
	/**
	 * Assigned in onCreate, so getInstance() returns null before that point.
	 */
	private static BaseApplication application;
	private MobileUser user;
	public SharedPreferencesHelper commentSP;
	private RosterBean myRosterBean;

	/**
	 * Needs a non-null user. setUser() only calls it in that case. The flag is kept in the store
	 * named by the uid, so the two stores are cleared once per uid, not on every login.
	 */
	private void deleteSp() {
		String delete_unread_mention = "delete_unread_mention";
		SharedPreferencesHelper differentSP=PublicTools.getSharedPreferences(this, user.getUid());
		if(!differentSP.getBooleanValue(delete_unread_mention, false)){
			// Empties the store named uid + "offline" and the store named MENTIONSPNAME + uid.
			PublicTools.getSharedPreferences(this, user.getUid()+"offline").clearDate();
			PublicTools.getSharedPreferences(this, BaseConfig.MENTIONSPNAME + user.getUid()).clearDate();
			differentSP.putBooleanValue(delete_unread_mention, true);
		}
	}

	//返回进程名称
	private String getCurProcessName(Context context) {
		// Finds this process by matching its pid against the running processes. Returns null when
		// no entry matches.
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				int uid=appProcess.uid;
				return appProcess.processName;
			}
		}
		return null;
	}
	
	//多dex处理
	@Override
	protected void attachBaseContext(Context paramContext) {
		super.attachBaseContext(paramContext);
		Log.e("op", "application attachBaseContext");
		// Runs after super.attachBaseContext, because MultiDex needs the base context attached.
		MultiDex.install(this);
	}

	public RosterBean getMyRosterBean() {
		return myRosterBean;
	}

	/**
	 * 获取当前的设置信息
	 *
	 */
	private SettingInfoBean getCurrentSetting() {
		ApplicationInfo info = null;
		try {
			// If the lookup throws, info stays null and that null is still passed to
			// getCurrentPushInfo.
			info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			Log.e("LyjTest", "here");
			e.getMessage();
		}
		return SettingInfoBean.getCurrentPushInfo(info);
	}

	public static BaseApplication getInstance() {
		return application;
	}

	// Named getUser_2: a getUser() here would clash with the framework's Context.getUser() (UserHandle).
	public MobileUser getUser_2() {
		// Built only once per login. setUser(null) in logOff clears it, so the next call reads the
		// preference keys again, including any that logOff has just removed.
		if (user == null) {
			SharedPreferencesHelper pre = PublicTools.getDefaultSharedPreferences(this);
				user = new MobileUser();
				user.setUid(pre.getStringValue("USERID"));
				user.setCode(pre.getStringValue("usercode"));
				user.setDeptId(pre.getStringValue("orgId"));
				user.setDeptName(pre.getStringValue("orgName"));
				user.setName(pre.getStringValue("name"));

				user.setCompId(pre.getStringValue("compId"));
				user.setCompName(pre.getStringValue("compName"));
		}
		return user;
	}

	public void logOff(boolean clearSavedUserName) {
		// Clearing the user first means the next getUser_2() reloads from preferences, which the
		// block below may already have emptied.
		BaseApplication.getInstance().setUser(null);
		if (clearSavedUserName) {
			commentSP.remove("compId");//清除上次企业名做登录界面的提示
			commentSP.remove("compName");
			commentSP.remove("usercode");
			commentSP.remove("USERID");
			commentSP.remove("orgId");
			commentSP.remove("password");
			commentSP.remove("token");
		}

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
		// Runs after the notifications are cancelled, closing the activities that
		// BaseActivityManager tracks.
		BaseActivityManager.finishAll();
	}

	@Override
	public void onCreate() {
		Log.e("op", "application onCreate");
		// Both fields are set before super.onCreate(), so code reached from it can already use
		// getInstance() and commentSP.
		commentSP=PublicTools.getDefaultSharedPreferences(this);
		application = this;
		super.onCreate();
		LivemsImp.getLivemsInstance(this);

		//vm处理
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		if (Build.VERSION.SDK_INT >= 18)
			builder.detectFileUriExposure();

		// Applies the HTTP settings built from the manifest meta-data read by getCurrentSetting().
		getCurrentSetting().applyHttpSetting();
		//初始化地图
		SDKInitializer.initialize(this);
		MobclickAgent.setDebugMode(true);

		String processName = getCurProcessName(getApplicationContext()); //获取进程名
		if (processName != null) {
			boolean defaultProcess = processName.equals(getApplicationContext().getPackageName());
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("op", "application onLowMemory");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.e("op", "application onTerminate");
	}

	public void setMyRosterBean(RosterBean myRosterBean) {
		this.myRosterBean = myRosterBean;
	}

	public void setUser(MobileUser user) {
		// A non-null user triggers deleteSp(), which reads user.getUid().
		this.user = user;
		if (user != null)
			deleteSp();
	}
}
