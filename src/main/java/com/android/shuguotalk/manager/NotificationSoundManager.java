/*
 * Keeps one process-wide screen wake lock and vibrator. init must run first. Until then,
 * wakeScreen and remind do nothing beyond what null fields allow. remind wakes the screen, then
 * vibrates, and release drops the lock early.
 */
package com.android.shuguotalk.manager;

import android.content.Context;
import android.os.PowerManager;
import android.os.Vibrator;

/**
 * Wakes the screen for incoming talk and reminds the user (vibration) of a new notice.
 */
public class NotificationSoundManager {
    private static final long WAKE_MILLIS = 5000;
    private static NotificationSoundManager instance;
    private PowerManager.WakeLock wakeLock;
    private Vibrator vibrator;

    public static synchronized NotificationSoundManager getInstance() {
        if (instance == null) {
            instance = new NotificationSoundManager();
        }
        return instance;
    }

    public void init(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "shuguotalk:notify");
        // Without reference counting, repeated acquires don't add up, and one release frees the
        // lock however often it was taken.
        wakeLock.setReferenceCounted(false);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Turns the screen on for a few seconds; nothing before init.
     */
    public void wakeScreen() {
        if (wakeLock != null) {
            // The timed acquire lets the lock expire by itself after 5000 ms, even if release is
            // never called.
            wakeLock.acquire(WAKE_MILLIS);
        }
    }

    public void remind() {
        wakeScreen();
        if (vibrator != null) {
            // A single 300 ms vibration, skipped when init hasn't run.
            vibrator.vibrate(300);
        }
    }

    public void release() {
        // Checks isHeld first, so calling release after the timeout has expired, or before any
        // acquire, does nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
