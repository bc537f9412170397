// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.video;

import android.graphics.Bitmap;

/** Stand-in for the SopCast SDK's screenshot callback. */
public interface OnPickScreenListener {
    void onPickScreen(Bitmap bitmap);
}
