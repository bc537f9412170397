// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): one fix (type 61 = GPS, 161 = network).
package com.baidu.location;

public class BDLocation {
    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private String time;

    BDLocation(int locType, double latitude, double longitude, float radius, String time) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.time = time;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** The stand-in looks up no addresses. */
    public String getAddrStr() {
        // Null even after setIsNeedAddress(true), since that option is ignored.
        return null;
    }

    @Override
    public String toString() {
        return "BDLocation{type=" + locType + ", " + latitude + "," + longitude + ", radius=" + radius + ", time=" + time + "}";
    }
}
