package api;

/**
 * State of the live video of a task: mState 0 = on air, 1 = off; mCode 0 = normal, 1 = error.
 */
public class VideoEvent {
    public int mState;
    public int mCode;
    /**
     * The task VideoManager held when the event fired.
     */
    public String mTaskNo;

    public VideoEvent(int state, int code, String taskNo) {
        mState = state;
        mCode = code;
        mTaskNo = taskNo;
    }
}
