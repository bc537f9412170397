/*
 * Keeps a static list of open activities, so finishAll can finish every one of them and then empty
 * the list.
 */
package jxd.eim.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities of the app, so that log-off can close them all.
 */
public class BaseActivityManager {
    private static final List<Activity> activities = new ArrayList<Activity>();

    public static void add(Activity activity) {
        // The contains check stops an activity from being listed twice.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        // Loops over a copy, so the list can change during the loop. Activities already finishing
        // are skipped.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
