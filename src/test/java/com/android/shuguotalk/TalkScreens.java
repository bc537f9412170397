package com.android.shuguotalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Following the talk screens in the tests: the view that shows a text (a dialog's button or choice)
 * and the screen the program started last of a kind.
 */
public final class TalkScreens {

    /** The view in this tree that shows the text (a row, a radio button, a dialog button). */
    public static View withText(View root, String text) {
        // An exact text match. String.valueOf turns a null text into "null" instead of throwing.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        // Searches depth first in child order and returns the first match; returns null if nothing
        // matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The intent of the last activity of this class started since the program's last starts were read, or null. */
    public static Intent started(Class<?> type) {
        Intent found = null;
        Intent i;
        // This drains Robolectric's queue of started activities, so later calls here or in
        // TalkStandIn.next no longer see these intents. The last match wins.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** The location timer's alarm (the only SGMmiTimer of a logged-in run), or null. */
    public static ShadowAlarmManager.ScheduledAlarm locationTimer() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped. The first alarm whose action starts with
            // the timer prefix is returned.
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getAction().startsWith("com.android.shuguotalk_mqtt.MMI_TIMER")) {
                return a;
            }
        }
        return null;
    }

    /** Sends a broadcast as the device does (a key, the boot, the screen going off) and runs its receivers. */
    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receivers that the broadcast queued there.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
