package com.android.shuguotalk_lib.fence;

/**
 * One corner of a fence polygon; displaySort orders the corners.
 */
public class FencePoint {

    public final double latitude;
    public final double longitude;
    /**
     * Lower values come first; SGFence.addPoint keeps its corners sorted by this, which fixes the
     * polygon's edge order.
     */
    public final int displaySort;

    public FencePoint(double latitude, double longitude, int displaySort) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.displaySort = displaySort;
    }
}
