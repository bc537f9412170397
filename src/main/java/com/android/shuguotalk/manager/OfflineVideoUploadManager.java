package com.android.shuguotalk.manager;

import android.os.Handler;
import android.os.Looper;

import com.android.logger.MLog;

/**
 * Starts the upload of videos recorded while offline: after a delay it asks VideoManager to retry
 * every pending offline video.
 */
public class OfflineVideoUploadManager {
    private static final String TAG = "OfflineVideoUploadManager";
    private static OfflineVideoUploadManager instance;
    /**
     * Bound to the main looper, so the retry always starts on the main thread, whichever thread
     * called startUpload.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            MLog.i(TAG, "upload offline videos");
            VideoManager.getInstance().tryUploadOfflineVideo();
        }
    };

    public static synchronized OfflineVideoUploadManager getInstance() {
        if (instance == null) {
            instance = new OfflineVideoUploadManager();
        }
        return instance;
    }

    /**
     * A later call replaces a pending one.
     */
    public void startUpload(int delayMillis) {
        // Removing the pending run first keeps at most one queued, and the delay counts from this
        // call.
        handler.removeCallbacks(uploadTask);
        handler.postDelayed(uploadTask, delayMillis);
    }

    public void resumeUpload() {
        // A zero delay still posts, so the retry runs on a later main-loop turn, not inside this
        // call.
        startUpload(0);
    }

    public void release() {
        handler.removeCallbacks(uploadTask);
    }
}
