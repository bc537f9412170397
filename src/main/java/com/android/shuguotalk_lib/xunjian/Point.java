/*
 * Models one inspection point identified by point_id. It carries a code, remarks, and the id and
 * name of the NFC tag that marks it, plus GPS, type, state, offline and check-list fields kept
 * under @Deprecated. Equality and hashing use point_id only, which lets Route hold points as
 * HashMap keys with one entry per id. By default a new point is an enabled NFC point with offline
 * support, no GPS and a null check list.
 */
package com.android.shuguotalk_lib.xunjian;

import java.util.List;

public class Point {
    private String point_name;
    private long point_id;
    private String point_code;
    private String point_nfcId;
    private String point_nfcName;
    private String point_remarks;
    @Deprecated
    private boolean point_hasGps;
    @Deprecated
    private long point_gpsValidDistance;
    @Deprecated
    int point_type = TYPE_NFC;
    @Deprecated
    private String point_state = STATE_ENABLE;
    @Deprecated
    private boolean point_offline_support = true;
    @Deprecated
    private List<Long> point_checks;

    public static final int TYPE_NFC = 0;
    public static final int TYPE_GPS = 1;

    /**
     * State is a free-form String; STATE_ENABLE and STATE_DISABLE are the two values declared
     * here, but setPoint_state accepts any string.
     */
    public static final String STATE_ENABLE = "STATE_ENABLE";
    public static final String STATE_DISABLE = "STATE_DISABLE";

    public String getPoint_name() {
        return point_name;
    }

    public void setPoint_name(String point_name) {
        this.point_name = point_name;
    }

    public long getPoint_id() {
        return point_id;
    }

    public void setPoint_id(long point_id) {
        this.point_id = point_id;
    }

    public String getPoint_code() {
        return point_code;
    }

    public void setPoint_code(String point_code) {
        this.point_code = point_code;
    }

    public String getPoint_nfcId() {
        return point_nfcId;
    }

    public void setPoint_nfcId(String point_nfcId) {
        this.point_nfcId = point_nfcId;
    }

    public String getPoint_remarks() {
        return point_remarks;
    }

    public void setPoint_remarks(String point_remarks) {
        this.point_remarks = point_remarks;
    }

    public boolean isPoint_hasGps() {
        return point_hasGps;
    }

    public void setPoint_hasGps(boolean point_hasGps) {
        this.point_hasGps = point_hasGps;
    }

    public long getPoint_gpsValidDistance() {
        return point_gpsValidDistance;
    }

    public void setPoint_gpsValidDistance(long point_gpsValidDistance) {
        this.point_gpsValidDistance = point_gpsValidDistance;
    }

    public int getPoint_type() {
        return point_type;
    }

    public void setPoint_type(int point_type) {
        this.point_type = point_type;
    }

    @Deprecated
    public String getPoint_state() {
        return point_state;
    }

    public void setPoint_state(String point_state) {
        this.point_state = point_state;
    }

    @Deprecated
    public boolean isPoint_offline_support() {
        return point_offline_support;
    }

    public void setPoint_offline_support(boolean point_offline_support) {
        this.point_offline_support = point_offline_support;
    }

    public List<Long> getPoint_checks() {
        return point_checks;
    }

    public void setPoint_checks(List<Long> point_checks) {
        this.point_checks = point_checks;
    }

    public String getPoint_nfcName() {
        return point_nfcName;
    }

    public void setPoint_nfcName(String point_nfcName) {
        this.point_nfcName = point_nfcName;
    }

    @Override
    public String toString() {
        return "Point{" +
                "point_name='" + point_name + '\'' +
                ", point_id=" + point_id +
                ", point_code='" + point_code + '\'' +
                ", point_type=" + point_type +
                ", point_state='" + point_state + '\'' +
                ", point_nfcId='" + point_nfcId + '\'' +
                ", point_nfcName='" + point_nfcName + '\'' +
                ", point_offline_support=" + point_offline_support +
                ", point_remarks='" + point_remarks + '\'' +
                ", point_hasGps=" + point_hasGps +
                ", point_gpsValidDistance=" + point_gpsValidDistance +
                ", point_checks=" + point_checks +
                '}';
    }

    /**
     * Only point_id decides equality, with an exact class match; name, tag and GPS fields play no
     * part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Point point = (Point) o;

        return point_id == point.point_id;

    }

    @Override
    public int hashCode() {
        // Uses the same XOR fold as Plan, so points with ids 1, 2 and 3 hash to 1, 2 and 3.
        return (int) (point_id ^ (point_id >>> 32));
    }
}
