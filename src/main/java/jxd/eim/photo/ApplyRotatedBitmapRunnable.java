/*
 * Runnable that calls applyRotatedBitmap on the stored ImageViewTouchBase with the stored
 * RotateBitmap and recycle flag, casting both Object fields only when run.
 */
package jxd.eim.photo;

// wrapper class
final class ApplyRotatedBitmapRunnable implements Runnable {
    private final Object target;
    private final boolean recycle;
    private final Object newBitmap;
    /**
     * Takes the flag first, unlike the field order, so callers pass (recycle, target, bitmap).
     */
    public ApplyRotatedBitmapRunnable(boolean recycle, Object realTarget, Object newBitmap) {
        this.recycle = recycle;
        this.target = realTarget;
        this.newBitmap = newBitmap;
    }
    @Override
    public final void run() {
        invoke();
    }
    private final void invoke() {
        ((ImageViewTouchBase)this.target).applyRotatedBitmap((RotateBitmap)this.newBitmap, this.recycle);
    }
}
