// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.entity;

import android.graphics.Bitmap;

/** Stand-in for the SopCast SDK's watermark: a bitmap, its size, corner and margins. */
public class Watermark {
    public final Bitmap markImg;
    public final int width;
    public final int height;
    public final int orientation;
    public final int vMargin;
    public final int hMargin;

    public Watermark(Bitmap img, int width, int height, int orientation, int vmargin, int hmargin) {
        this.markImg = img;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.vMargin = vmargin;
        this.hMargin = hmargin;
    }
}
