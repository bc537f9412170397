package api;

/**
 * A position fix.
 */
public class LocationInfo {
    /**
     * Both stay 0 when the talk module gave no fix.
     */
    public double longitude;
    public double latitude;
}
