/*
 * Holds process-wide state as statics, plus a lazily created shared instance. init finds this
 * process's uid and, only in the main package process and only on the first call, sets up
 * TalkEnvironment, UI helpers, the keyguard lock, the start time and a traffic baseline. The
 * NoHowling check runs on every init call in any process. exitApp marks the environment as
 * unregistering and finishes all activities, then either unregisters or destroys the environment.
 */
package com.android.shuguotalk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.android.logger.MLog;
import com.android.shuguotalk.manager.ActivityStack;
import com.android.shuguotalk.manager.NotificationHelper;
import com.android.shuguotalk.view.EditableHandler;
import com.quanonor.nohowling.NoHowling;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocRegisterService;

public class TalkApplication {

	/**
	 * Set by setContext or by the first main-process init. getKeyguardManager and isScreenOn fail
	 * if it is still null.
	 */
	private static Context appContext;
	
	public static final String LIB_VERSION="V1.13_0604";
	/** 启动时间 */
	private static long startTime = 0;

	private static long initDataBytes = 0;
	
	/**
	 * Created only in init, so disableLock and enableLock do nothing before that.
	 */
	private static KeyguardManager.KeyguardLock keyguardLock = null;
	private static KeyguardManager keyguardManager = null;
	private int uid = 0;
	
	private TalkEnvironment environment;
	private static TalkApplication instance = null;
	
	/**
	 * 是否已经初始化了
	 */
	public static boolean mBlinit = false;

	public static void disableLock() {
		if (keyguardLock != null) {
			keyguardLock.disableKeyguard();
		}
	}

	public static void enableLock() {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
	}

	/**
	 * Besides returning the name, stores the matching process's uid in the field. Returns null
	 * when no running process matches, and init then skips setup.
	 */
	private String findProcessName(Context context) {

		int pid = android.os.Process.myPid();

		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {

			if (appProcess.pid == pid) {
				uid = appProcess.uid;
				return appProcess.processName;
			}
		}
		return null;
	}

	public static Context getContext() {
		return appContext;
	}

	/**
	 * Lazily creates the one shared instance.
	 */
	public static TalkApplication getInstance() {
		if (instance == null) {
			synchronized (TalkApplication.class) {
				if (instance == null)
					instance = new TalkApplication();
			}
		}
		return instance;
	}

	public static KeyguardManager getKeyguardManager() {
		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) getContext()
					.getSystemService(Context.KEYGUARD_SERVICE);
		}

		return keyguardManager;

	}
	

	public static void setContext(Context context) {
		TalkApplication.appContext = context;

		NgnEngine.setContext(context);
	}

	/**
	 * 退出app。
	 * 
	 * @param onlyFinishAct
	 *            true:不注销，直接销毁TalkEnvironment
	 */
	public void exitApp(boolean onlyFinishAct) {
		MLog.i("TalkApplication", "exitApp:" + onlyFinishAct);
		// 更新注销状态内容
		TalkEnvironment.getInstance().updateLoginState("unregistering");
		ActivityStack.finishAll();
		// 注销
		IPocRegisterService regSerivce = NgnEngine.getInstance()
				.getRegisterService();
		// true skips unregistering and destroys TalkEnvironment directly.
		if (!onlyFinishAct) {
			regSerivce.unRegister();
		} else {
			TalkEnvironment.getInstance().destory();
		}
	}

	/**
	 * 获取最后一次查到的进程UID
	 */
	public int getCurrentUid() {
		return this.uid;
	}

	/**
	 * 获取app的初始化字节数
	 */
	public long getInitDataBytes() {
		return initDataBytes;
	}

	/**
	 * 获取启动时间。
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * 返回UID，可能为0。
	 */
	public int getUid() {
		if (this.uid == 0) {
			return 0;
		}
		return this.uid;

	}

	public void init(Context context) {
		
		NgnEngine.setContext(context);
		
		String processName = findProcessName(context);
		MLog.i("TalkApplication", "onCreate:" + processName);
		if (processName != null
				&& processName.equals(context.getPackageName())) {
			// Set true after the first setup, so later calls skip all of it.
			if (!mBlinit) {
				TalkApplication.appContext = context;
				// 存储初始化。
				environment = TalkEnvironment.getInstance();
				environment.init();
				
				//表情，键盘初始化。
				EditableHandler.init(context);
				NotificationHelper.init(context);
				keyguardLock = ((KeyguardManager) context
						.getSystemService(Context.KEYGUARD_SERVICE))
						.newKeyguardLock("shuguotalk");

				// 记录启动时间和初始流量字节数
				startTime = System.currentTimeMillis();
				// Must follow findProcessName, which fills the uid that getTrafficBytes reads
				// through getInstance.
				initDataBytes = AppUtil.getTrafficBytes();

			
				mBlinit = true;
			}
		}
	    //Start the "No Howling" module
		NoHowling.DEBUG = true;
		// Runs on every call, outside the process and init guards.
		boolean howling_enabled = NgnEngine.getInstance().getConfigurationService().getBoolean("NO_HOWLING_TAG.NgnConfigurationEntry", false);
		if(howling_enabled){
			 NoHowling.enable();
		}
	}
	
	public boolean isScreenOn(){
		PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
}
