/*
 * Holds the Activity the photo flow runs in; instances come only from of(), and getActivity is
 * package-private.
 */
package jxd.eim.photo;

import android.app.Activity;

/**
 * The activity the photo flow runs in.
 */
public class TContextWrap {
    private final Activity activity;

    private TContextWrap(Activity activity) {
        this.activity = activity;
    }

    public static TContextWrap of(Activity activity) {
        return new TContextWrap(activity);
    }

    Activity getActivity() {
        return activity;
    }
}
