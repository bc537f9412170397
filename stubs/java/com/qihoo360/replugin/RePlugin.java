// Stand-in for RePlugin's host API (com.qihoo360.replugin.RePlugin). This host cannot load a
// plug-in's code: install fails, preload loads nothing, and a plug-in's activities are started
// as ordinary components.
package com.qihoo360.replugin;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo360.replugin.model.PluginInfo;

public class RePlugin {
    private static final String TAG = "RePlugin";

    /** This host has no plug-in loader, so like a plug-in manager given an APK it cannot load, it answers null. */
    public static PluginInfo install(String path) {
        Log.w(TAG, "cannot load plug-in apk: " + path);
        return null;
    }

    public static boolean preload(PluginInfo info) {
        return false;
    }

    public static Intent createIntent(String pluginName, String activityClass) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pluginName, activityClass));
        return intent;
    }

    public static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "plug-in activity not found: " + intent.getComponent());
            return false;
        }
    }
}
