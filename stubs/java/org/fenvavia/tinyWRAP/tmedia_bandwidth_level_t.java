// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

public enum tmedia_bandwidth_level_t {
    tmedia_bl_low(0),
    tmedia_bl_medium(1),
    tmedia_bl_hight(2),
    tmedia_bl_unrestricted(3);

    private final int swigValue;

    tmedia_bandwidth_level_t(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static tmedia_bandwidth_level_t swigToEnum(int value) {
        for (tmedia_bandwidth_level_t e : values()) {
            if (e.swigValue == value) return e;
        }
        throw new IllegalArgumentException("No enum " + tmedia_bandwidth_level_t.class + " with value " + value);
    }
}
