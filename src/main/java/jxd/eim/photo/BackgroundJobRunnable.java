/*
 * Runnable that calls runJob on the stored CropUtil.BackgroundJob, casting the Object field only
 * when run.
 */
package jxd.eim.photo;

// wrapper class
final class BackgroundJobRunnable implements Runnable {
    private final Object target;
    public BackgroundJobRunnable(Object realTarget) {
        this.target = realTarget;
    }
    @Override
    public final void run() {
        invoke();
    }
    private final void invoke() {
        ((CropUtil.BackgroundJob)this.target).runJob();
    }
}
