// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location): the settings LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Battery_Saving }

    public static final int GpsFirst = 1;

    String coorType;
    boolean openGps;
    int scanSpan;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    /**
     * Ignored here, unlike the SDK; address, mode and priority change nothing.
     */
    public void setIsNeedAddress(boolean need) {
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setPriority(int priority) {
    }
}
