/*
 * Runnable that calls runCrop on the stored CropImageActivity.Cropper, casting the Object target
 * only when run.
 */
package jxd.eim.photo;

// wrapper class
final class CropperRunnable implements Runnable {
    private final Object target;
    public CropperRunnable(Object realTarget) {
        this.target = realTarget;
    }
    @Override
    public final void run() {
        invoke();
    }
    private final void invoke() {
        ((CropImageActivity.Cropper)this.target).runCrop();
    }
}
