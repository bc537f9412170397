/*
 * Stateless ImageViewTouchBase.Recycler that forwards every bitmap to the static
 * CropImageActivity.recycleBitmap, so any instance behaves the same.
 */
package jxd.eim.photo;

import android.graphics.Bitmap;

// wrapper class
final class BitmapRecycler implements ImageViewTouchBase.Recycler {
    public BitmapRecycler() {
    }
    @Override
    public final void recycle(Bitmap bitmap) {
        invoke(bitmap);
    }
    private final void invoke(Bitmap bitmap) {
        CropImageActivity.recycleBitmap(bitmap);
    }
}
