/*
 * Runnable that calls performCrop on the stored CropImageActivity, casting the Object target only
 * when run.
 */
package jxd.eim.photo;

// wrapper class
final class CropImagePerformRunnable implements Runnable {
    private final Object target;
    public CropImagePerformRunnable(Object realTarget) {
        this.target = realTarget;
    }
    @Override
    public final void run() {
        invoke();
    }
    private final void invoke() {
        ((CropImageActivity)this.target).performCrop();
    }
}
