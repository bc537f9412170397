package api;

/**
 * Answer to getLocation.
 */
public interface LocationObserver {
    /**
     * Never gets null; a position of 0, 0 means no fix arrived.
     */
    void NotifyLocation(LocationInfo location);
}
