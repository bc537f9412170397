/*
 * Keeps a repeating wake-up alarm broadcasting "android.alarm.register.action" while the engine is
 * online. startRegisterTimer cancels any earlier alarm, records RUNNING and schedules a new one;
 * stopRegisterTimer records STOPPED and cancels the matching PendingIntent; onReceive stops the
 * alarm once the engine is not started or not ONLINE. The static status shared by these methods
 * lasts as long as the process.
 */
package org.fenvavia.poc.register;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.logger.MLog;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;

public class PocRegistrationUpdater extends BroadcastReceiver {

	static final String TAG = "PocRegistrationUpdater";

	/**
	 * Set before the worker thread starts and cleared inside it, so a broadcast arriving in
	 * between starts no second thread.
	 */
	private static boolean isSessionUpadating = false;
	
	////初始化
	private static RegAlarmStatus mRegisterStatus = RegAlarmStatus.ALARM_STATUS_INVALID;

	public enum RegAlarmStatus {
		ALARM_STATUS_INVALID,
		ALARM_STATUS_STOPPED,
		ALARM_STATUS_RUNNING
	}

	private static RegAlarmStatus getAlarmStatus() {
		return mRegisterStatus;
	}

	private static void setAlarmStatus(final RegAlarmStatus s) {
		mRegisterStatus = s;
	}

	/**
	 * count is both the first delay and the repeat interval in seconds: 30 gives 30000 ms; the int
	 * multiplication overflows for counts above 2147483.
	 */
	public static void startRegisterTimer(int count) {
		// Cancels an alarm left by an earlier call; setting RUNNING next lets the following stop
		// call act again.
		stopRegisterTimer();

		setAlarmStatus(RegAlarmStatus.ALARM_STATUS_RUNNING);
		MLog.d(TAG, "startRegisterAlarm, intervalSeconds:" + count);

		NgnEngine.getInstance();
		Context context = NgnEngine.getContext();
		Intent intent = new Intent("android.alarm.register.action");
		// Same action and request code 0 as in stopRegisterTimer, so both build equal
		// PendingIntents and cancel matches this alarm.
		PendingIntent pend = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		mgr.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + count * 1000, count * 1000, pend);
	}

	/**
	 * Does nothing once the recorded status is STOPPED; with the status back at INVALID, an alarm
	 * scheduled in an earlier process is cancelled here too.
	 */
	public static void stopRegisterTimer() {
		MLog.d(TAG, "stopRegisterAlarm " + mRegisterStatus);
		
		if(getAlarmStatus() != RegAlarmStatus.ALARM_STATUS_STOPPED) {
			setAlarmStatus(RegAlarmStatus.ALARM_STATUS_STOPPED);
			
			Intent intent = new Intent("android.alarm.register.action");
			NgnEngine.getInstance();
			Context context = NgnEngine.getContext();
			PendingIntent pend = PendingIntent.getBroadcast(context, 0,
					intent, 0);
			AlarmManager mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(pend);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NgnEngine.getInstance().isStarted()) {
			MLog.d(TAG, "PocRegistrationUpdater getPocCoreState() = " + NgnEngine.getInstance().getPocCoreState());
			if(NgnEngine.getInstance().getPocCoreState() == PocCoreState.ONLINE) {	
				if(!isSessionUpadating) {
					isSessionUpadating = true;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							isSessionUpadating = false;
						}
					}).start();
				}				
			} else {	
				stopRegisterTimer();
			}
			
		} else {
			MLog.d(TAG, "NgnEngine.getInstance().isStarted return false, stop register alarm receiver.");
			stopRegisterTimer();
		}		
	}
}
