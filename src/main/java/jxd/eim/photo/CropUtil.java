package jxd.eim.photo;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import jxd.eim.customView.dialog.BaseProgressDialog;

/**
 * Runs the crop's slow work (reading and writing the image) off the UI thread behind a progress
 * dialog, which closes on the handler's thread when the work ends.
 */
public class CropUtil {

    public static void startBackgroundJob(AppCompatActivity activity, String message, Runnable job, Handler handler) {
        BaseProgressDialog dialog = new BaseProgressDialog(activity);
        dialog.setText(message);
        // Shown on the calling thread, which has to be the UI thread.
        dialog.show();
        // A new thread for every job.
        new Thread(new BackgroundJobRunnable(new BackgroundJob(job, dialog, handler))).start();
    }

    static class BackgroundJob {
        private final Runnable job;
        private final BaseProgressDialog dialog;
        private final Handler handler;

        BackgroundJob(Runnable job, BaseProgressDialog dialog, Handler handler) {
            this.job = job;
            this.dialog = dialog;
            this.handler = handler;
        }

        void runJob() {
            try {
                job.run();
            } finally {
                // Posted because the dialog may only be closed on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancelImmediately();
                    }
                });
            }
        }
    }
}
