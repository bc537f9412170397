package api;

/**
 * State of the talk service: mState 0 = logged in; 1 = not logged in, with mCode 0 after a logout
 * and the login's error code (1 server unreachable, 2 refused, ...) after a failed login.
 */
public class ServiceEvent {
    /**
     * LivemsImp sets 0 after loginFinish, and 1 after a failed step or dettach.
     */
    public int mState;
    public int mCode;

    public ServiceEvent(int state, int code) {
        mState = state;
        mCode = code;
    }
}
