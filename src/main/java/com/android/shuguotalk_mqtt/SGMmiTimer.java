/*
 * Schedules callbacks through AlarmManager broadcasts. TimerRegister builds an Entry that is both
 * the broadcast receiver and the holder of the alarm's PendingIntent, registers it for an action
 * unique to that entry, and arms the first alarm at startTime. When the broadcast arrives,
 * onReceive arms the next alarm for a repeating timer and then calls the listener with its tag.
 * The singleton keeps the entries in a map keyed by listener, and TimerUnregister cancels the
 * alarm and unregisters the receiver.
 */
package com.android.shuguotalk_mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Alarm-driven timers: a listener registered here is called at startTime and then every period
 * (when repeating), also while the device sleeps when wakeUp is set. One timer per listener; a
 * second registration replaces the first.
 */
public class SGMmiTimer {

    /**
     * The entry's id is appended to this prefix, so each timer listens for its own action.
     */
    private static final String ACTION = "com.android.shuguotalk_mqtt.MMI_TIMER.";
    private static SGMmiTimer instance;

    private final Map<SGMmiTimerListener, Entry> timers = new HashMap<>();
    private int nextId;

    private class Entry extends BroadcastReceiver {
        /**
         * Each id is used twice: as the action suffix and as the PendingIntent request code. Live
         * entries therefore never share a PendingIntent that FLAG_UPDATE_CURRENT would overwrite.
         */
        final int id = nextId++;
        final SGMmiTimerListener listener;
        final boolean repeat;
        final boolean wakeUp;
        final long period;
        final boolean exact;
        final Object tag;
        PendingIntent pending;

        Entry(SGMmiTimerListener listener, boolean repeat, boolean wakeUp, long period, boolean exact, Object tag) {
            this.listener = listener;
            this.repeat = repeat;
            this.wakeUp = wakeUp;
            this.period = period;
            this.exact = exact;
            this.tag = tag;
        }

        void arm(Context context, long at) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC types compare against wall-clock time, so startTime must be in
            // System.currentTimeMillis() milliseconds.
            int type = wakeUp ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
            if (exact) {
                am.setExact(type, at, pending);
            } else {
                am.set(type, at, pending);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The next alarm is armed before the listener runs and is timed from when this tick
            // arrived. With period 0 or less, a repeating timer fires only once.
            if (repeat && period > 0) {
                arm(context, System.currentTimeMillis() + period);
            }
            listener.onMmiTimer(tag);
        }
    }

    public static synchronized SGMmiTimer getInstance() {
        if (instance == null) {
            instance = new SGMmiTimer();
        }
        return instance;
    }

    public synchronized void TimerRegister(Context context, SGMmiTimerListener listener, boolean repeat, boolean wakeUp,
                                           long startTime, long period, boolean exact, Object tag) {
        // Removing any earlier entry first keeps at most one alarm and one receiver per listener.
        TimerUnregister(context, listener);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Entry e = new Entry(listener, repeat, wakeUp, period, exact, tag);
        String action = ACTION + e.id;
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(e, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(e, new IntentFilter(action));
        }
        // setPackage limits the broadcast to this app's package.
        e.pending = PendingIntent.getBroadcast(app, e.id, new Intent(action).setPackage(app.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        timers.put(listener, e);
        e.arm(app, startTime);
    }

    public synchronized void TimerUnregister(Context context, SGMmiTimerListener listener) {
        // A listener that has no timer makes this a no-op.
        Entry e = timers.remove(listener);
        if (e == null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(e.pending);
        // The receiver is unregistered on the same application context it was registered on.
        app.unregisterReceiver(e);
    }
}
