package api;

/**
 * A live or recorded video of a task, as the talk server lists it.
 */
public class VideoInfo {
    public String mDeviceId = "";
    public String mDeviceName = "";
    public String mTaskNo = "";
    public String mUserCode = "";
    public String mUserName = "";
    public String mUrlRtmp = "";
    public String mUrlHttp = "";
    public String mUrlDownlad = "";
    /**
     * Taken from the reply's "timing" field, and 0 when the field is absent.
     */
    public long mDuration;
    public long mFileSize;
    public String mStartTime = "";
    /**
     * 1 for an uploadType of "offline", otherwise 0.
     */
    public int mType;
}
