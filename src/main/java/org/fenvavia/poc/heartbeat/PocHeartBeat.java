/*
 * Keeps a wake-up alarm running that sends keep-alive traffic for the SIP service and every call
 * session, and works out a new interval each time the alarm fires. applyHBTimer gets an interval
 * in seconds from calcTimer and arms a one-shot RTC_WAKEUP alarm through AlarmManager. onReceive
 * handles a firing. It clears _isRunning, may rebroadcast a heartbeat intent, sends heartbeats on
 * a new thread when online, and sometimes asks the register service to check online state. It then
 * calls applyHBTimer again, so each firing arms the next alarm. All timer state lives in static
 * fields that the static methods and every receiver instance share.
 */
package org.fenvavia.poc.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.logger.MLog;

import java.util.Date;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.poc.register.PocNetworkService;

public class PocHeartBeat extends BroadcastReceiver {
    static final String TAG = "PocHeartBeat";

    private static final String POC_HEARTBEAT_INTENT = "POC.HEARTBEAT.EVENT";

    // true : auto timer; false : use required timer
    static boolean _isAutoTimer = false;
    /**
     * Interval in seconds of the alarm most recently armed; applyHBTimer compares the new interval
     * against it to decide whether to re-arm.
     */
    static int _realHBTimer = 60;
    /**
     * Fixed interval in seconds that calcTimer returns while online with the auto timer off;
     * setHBTimer writes it.
     */
    static int _requiredHBTimer = 10;
    /**
     * True while an alarm is armed; stopHBTimer and onReceive clear it.
     */
    static boolean _isRunning = false;

    static int _lifeTime = 30;
    static long _mLasttime = 0;
    static long _mLastSetTimerTime = 0; //记录设置定时器的时间
    static long _mLastTargetTime = 0;   //定时器的时间
    static long _lastStunTestTime = 0;

    static int _misPortCount = 0;
    static int _hitPortCount = 0;
    static int _misPortCount_threshold = 1;
    static int _hitPortCount_threshold = 1;
    static int _timerIncStep = 5;
    static int _timerDecStep = 5;
    static int _topLimit = 120;

    static long _lastCheckOnline = 0;
    /**
     * Time of the last heartbeat broadcast, used to allow at most one every 10 s.
     */
    static long _lastSendHBIntent = 0;

    /**
     * Reference time for the auto interval in calcTimer.
     */
    static long gLastTBCPEventTimeValue = 0;

    private IPocRegisterService registerService;

    /**
     * The engine is looked up when the alarm arrives, not when the receiver is made: the manifest
     * receiver can be created before the talk module gives the engine its context.
     */
    public PocHeartBeat(){
    }

    public static void applyHBTimer() {
        // Seeding this on the first call keeps calcTimer from measuring elapsed time from zero,
        // which would give an enormous interval.
        if (gLastTBCPEventTimeValue == 0)
            gLastTBCPEventTimeValue = System.currentTimeMillis();

        synchronized (PocHeartBeat.class) {        //多线程处理
            int interval = calcTimer();            //计算时间间隔

            long nextTimer;
            long timerNow = System.currentTimeMillis();   //获取当前时间
            MLog.d(TAG, "applyHBTimer, old intervalSeconds:" + _realHBTimer + ", new intervalSeconds:" + interval +
                    "   _isRunning : " + _isRunning);

            // Re-arms when the interval changed, or when a positive interval is wanted and no
            // alarm is armed; e.g. interval 10 with _realHBTimer 10 and an alarm running does
            // nothing.
            if ((interval > 0 && !_isRunning) || interval != _realHBTimer) {
                _realHBTimer = interval;

                NgnEngine engine = NgnEngine.getInstance();
                Context context = engine.getContext();
                Intent i = new Intent("android.alarm.heartbeat.action");
                // Request code 0 and the same action are used in stopHBTimer too, so its cancel
                // matches this alarm.
                PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                //根据方式，设定目标时间
                int futureInMillis = _realHBTimer * 1000;  //先算好时间间隔
                // E.g. interval 60 at time T gives an alarm at T + 60000 ms.
                nextTimer = futureInMillis + timerNow;     //再算好要闹钟的时间
                MLog.i(TAG, "applyHBTimer  interval = " + futureInMillis);

                //原定时器已运行，则进行处理
                if (_isRunning) {
                    // If the armed alarm fires within 10 s it is kept; the new _realHBTimer is
                    // already stored, and the re-arm in onReceive recomputes the interval.
                    if (_mLastTargetTime <= timerNow + 10000) {           //原定时器即将触发，保持不变
                        MLog.i(TAG, "_mLastTargetTime  " + _mLastTargetTime + " > (timerNow + 10000) = " + (timerNow + 10000));
                        return;
                    }

                    //原任务还在执行，但时间间隔已经逾期，则尽快执行
                    if (_mLastSetTimerTime + futureInMillis <= timerNow + 10000) { //表示需要改变timer，对方时间已逾期
                        nextTimer = timerNow + 10000;
                        MLog.i(TAG, "nextTimer = timeNow + 10000 = " + nextTimer);
                    } else {
                        nextTimer = _mLastSetTimerTime + futureInMillis; //原先设置的时间 + 新间隔时间
                        MLog.i(TAG, "nextTimer = _mLastSetTimerTime + interval = " + nextTimer);
                    }
                    // Cancels the old alarm and clears _isRunning so the block below arms the
                    // replacement.
                    stopHBTimer();
                }

                // A non-positive interval, such as setHBTimer(0), leaves no alarm armed.
                if (!_isRunning && futureInMillis > 0) {
                    MLog.i(TAG, "set timer = " + new Date(nextTimer).toString());
                    // setExact exists from API 19; below that set is the only option.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        am.set(AlarmManager.RTC_WAKEUP, nextTimer, sender);
                    } else { //精确触发
                        am.setExact(AlarmManager.RTC_WAKEUP, nextTimer, sender);
                    }
                    // The arming time is kept for the reschedule arithmetic above.
                    _mLastSetTimerTime = timerNow;
                    _mLastTargetTime = nextTimer;
                    _isRunning = true;
                }
            }
        }
    }

    /**
     * Sends POC_HEARTBEAT_INTENT; it is skipped when the engine has no context yet.
     */
    private void broadcastHeartBeatEvent() {
        Intent intent = new Intent(POC_HEARTBEAT_INTENT);

        Context context = NgnEngine.getInstance().getContext();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns 90 when not online. When online it returns _requiredHBTimer in fixed mode, or in
     * auto mode the whole seconds since gLastTBCPEventTimeValue (e.g. 45500 ms elapsed gives 45).
     */
    private static int calcTimer() {
        int interval = _requiredHBTimer;
        if (NgnEngine.getInstance().getPocCoreState() == PocCoreState.ONLINE) {    //如果在工作的话
            if (!_isAutoTimer) {
                interval = _requiredHBTimer;
            } else {
                long curTime = System.currentTimeMillis();
                // The elapsed time is taken in seconds, the unit applyHBTimer multiplies by 1000.
                // A non-positive result (under one second) falls back to 30.
                if ((int)((curTime - gLastTBCPEventTimeValue) / 1000) > 0) {
                    interval = (int)((curTime - gLastTBCPEventTimeValue) / 1000);
                    MLog.d(TAG, "idle tbcp interval: " + interval );
                } else {
                    interval = 30;
                }
            }
        } else {
            interval = 90;
        }
        return interval;
    }

    public static void enableAutoTimer(boolean autoTimer) {
        MLog.d(TAG, "enableAutoTimer:" + autoTimer);
        _isAutoTimer = autoTimer;
        // Reapplies at once so the mode switch changes the armed alarm.
        applyHBTimer();
    }

    /**
     * Runs the sends on their own thread so onReceive returns without waiting for them.
     */
    private static void excuteHeartBeat() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendHeartPackage();
            }
        }).start();
    }

    public static int get_realHBTimer() {
        return _realHBTimer;
    }

    public static boolean isAutoTimer() {
        return _isAutoTimer;
    }

    /**
     * Restores the tuning fields to their defaults and re-arms only in auto mode.
     */
    public static void resetIfAutoTimer(){
        _lifeTime = 30;
        _misPortCount = 0;
        _hitPortCount = 0;
        _misPortCount_threshold = 1;
        _hitPortCount_threshold = 1;
        _timerIncStep = 5;
        _timerDecStep = 5;
        _topLimit = 120;
        if(_isAutoTimer) {
            applyHBTimer();
        }
    }

    /**
     * Sends the SIP heartbeat, then the main session's, then each call session's in order. A
     * ClassCastException during the loop is only printed and skips the remaining sessions.
     */
    public static void sendHeartPackage() {
        MLog.d(TAG, "SendHeartPackage, sndSipHeartPackage");
        NgnEngine engine = NgnEngine.getInstance();
        INgnSipService service = engine.getSipService();
        service.sndSipHeartPackage();

        IPocSession pocSession = engine.getmNsqMainManagerService().getMainSession();
        if(pocSession != null){
            pocSession.sendHeartBeat();
        }

        List<IPocSession> sessions = engine.getCallService().getAllSessions();
        if(sessions != null && sessions.size() > 0){
            try {
                for(IPocSession session : sessions){
                    MLog.d(TAG, "SendHeartPackage, session=" + session);
                    session.sendHeartBeat();
                }
            }catch (ClassCastException e){
                e.printStackTrace();
            }
        }
    }

    public static void setHBTimer(int hbTimer) {
        _requiredHBTimer = hbTimer;
        // In auto mode the value is only stored until fixed mode is selected.
        if (!isAutoTimer()) {
            applyHBTimer();
        }
    }

    public static void setlifeTime(int interval) {
        _lifeTime = interval;
        // Reapplied only in auto mode.
        if (isAutoTimer()) {
            applyHBTimer();
        }
    }

    public static void stopHBTimer() {
        MLog.d(TAG, "stopSipHeartAlarm");
        // The cancel happens only if an alarm is armed, but the flag is cleared either way.
        if (_isRunning) {
            NgnEngine engine = NgnEngine.getInstance();
            Context context = engine.getContext();
            Intent i = new Intent("android.alarm.heartbeat.action");
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }
        _isRunning = false;   //停止定时器
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fetched on each firing rather than held from construction.
        registerService = NgnEngine.getInstance().getRegisterService();
        // On the first firing no previous time exists, so the configured interval is logged in
        // place of the measured gap.
        if(_mLasttime > 0){
            MLog.d(TAG, "onReceive, state:" + NgnEngine.getInstance().getRegisterService().getRegState()
                    + ", isEngineStarted:" + NgnEngine.getInstance().isStarted() + ", isAutoTimer: " + isAutoTimer()
                    + ", duration = " + (System.currentTimeMillis() - _mLasttime));
        }else{
            MLog.d(TAG, "onReceive, state:" + NgnEngine.getInstance().getRegisterService().getRegState()
                    + ", isEngineStarted:" + NgnEngine.getInstance().isStarted() + ", isAutoTimer: " + isAutoTimer()
                    + ", duration = " + (_realHBTimer * 1000));
        }

        long timerNow = System.currentTimeMillis();
        _mLasttime = timerNow;

        // The alarm is one-shot, so once it fires none is armed; clearing the flag lets the
        // applyHBTimer call at the end arm the next one.
        _isRunning = false; //闹钟已触发
        // E.g. two firings 6 s apart: the second skips the broadcast.
        if(timerNow - _lastSendHBIntent >= 10000){
            _lastSendHBIntent = timerNow;
           broadcastHeartBeatEvent();
        }

        if (NgnEngine.getInstance().getPocCoreState() == PocCoreState.ONLINE) {
            excuteHeartBeat();
        } else if (!registerService.isKeepOnline()) {
            return;
        }

        // check online every 60 secs
        if (timerNow - _lastCheckOnline >= 60000 && PocNetworkService.isNetowkrAvailable()) {
            _lastCheckOnline = timerNow;
            MLog.i(TAG, "onReceive:  is net");
            registerService.checkOnline();
        }

        // Arms the next alarm with a freshly computed interval.
        applyHBTimer();
    }
}
