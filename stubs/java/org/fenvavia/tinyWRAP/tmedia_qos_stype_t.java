// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

public enum tmedia_qos_stype_t {
    tmedia_qos_stype_none(0),
    tmedia_qos_stype_segmented(1),
    tmedia_qos_stype_e2e(2);

    private final int swigValue;

    tmedia_qos_stype_t(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static tmedia_qos_stype_t swigToEnum(int value) {
        for (tmedia_qos_stype_t e : values()) {
            if (e.swigValue == value) return e;
        }
        throw new IllegalArgumentException("No enum " + tmedia_qos_stype_t.class + " with value " + value);
    }
}
