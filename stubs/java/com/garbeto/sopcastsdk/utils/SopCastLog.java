// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.utils;

import android.util.Log;

/** Stand-in for the SopCast SDK's log switch: debug lines go to android.util.Log when open. */
public class SopCastLog {
    public static boolean DEBUG = false;

    public static void isOpen(boolean open) {
        DEBUG = open;
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }
}
