/*
 * Runnable that passes the stored Bitmap to showBitmap of the stored CropImageActivity. Both are
 * kept as Object and cast only when run, so a wrong type fails at that point.
 */
package jxd.eim.photo;

import android.graphics.Bitmap;

// wrapper class
final class ShowBitmapRunnable implements Runnable {
    private final Object target;
    private final Object resultBitmap;

    public ShowBitmapRunnable(Object realTarget, Object resultBitmap) {
        this.target = realTarget;
        this.resultBitmap = resultBitmap;
    }

    @Override
    public final void run() {
        invoke();
    }

    private final void invoke() {
        ((CropImageActivity) this.target).showBitmap((Bitmap) this.resultBitmap);
    }
}
