package jxd.eim.https.progress_download;

/**
 * Download progress in bytes.
 */
public interface ProgressListener {
    /**
     * contentLength is -1 when unknown; done is true on the read that reaches the end.
     */
    void onProgress(long currentBytes, long contentLength, boolean done);
}
