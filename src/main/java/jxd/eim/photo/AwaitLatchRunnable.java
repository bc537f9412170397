/*
 * Runnable that passes the stored CountDownLatch to awaitLatch of the stored CropImageActivity,
 * casting both Object fields only when run.
 */
package jxd.eim.photo;

import java.util.concurrent.CountDownLatch;

// wrapper class
final class AwaitLatchRunnable implements Runnable {
    private final Object target;
    private final Object latch;
    public AwaitLatchRunnable(Object realTarget, Object latch) {
        this.target = realTarget;
        this.latch = latch;
    }
    @Override
    public final void run() {
        invoke();
    }
    private final void invoke() {
        ((CropImageActivity)this.target).awaitLatch((CountDownLatch)this.latch);
    }
}
