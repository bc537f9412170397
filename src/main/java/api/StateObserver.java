package api;

/**
 * Told of the talk service's login state and of the live video's state.
 */
public interface StateObserver {
    /**
     * A login with several failing steps sends one event for each of them.
     */
    void onServiceState(ServiceEvent event);

    void onVideoState(VideoEvent event);
}
