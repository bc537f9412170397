/*
 * Keeps a static list of activities that push fills without duplicates and remove drops from;
 * finishAll finishes each non-null listed activity not already finishing, and leaves the list as
 * it is.
 */
package com.android.shuguotalk.manager;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityStack {
	private static ArrayList<Activity> activities = new ArrayList<Activity>();

	public static void finishAll() {

		for (int i = 0; i < activities.size(); i++) {
			Activity activity = activities.get(i);
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public static void push(Activity a) {
		if (!activities.contains(a)) {
			activities.add(a);
		}
	}

	public static void remove(Activity a) {
		activities.remove(a);
	}
}
