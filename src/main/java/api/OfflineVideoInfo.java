package api;

/**
 * A video recorded offline and kept for upload by the talk module.
 */
public class OfflineVideoInfo {
    public String mTaskNo = "";
    public String mUserCode = "";
    public String mUserName = "";
    /**
     * Duration, size and start time are copied as the talk module stored them.
     */
    public long mDuration;
    public long mFileSize;
    public String mStartTime = "";
    public String mPath = "";
}
