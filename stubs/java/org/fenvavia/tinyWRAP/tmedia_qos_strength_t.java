// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

public enum tmedia_qos_strength_t {
    tmedia_qos_strength_none(0),
    tmedia_qos_strength_optional(3),
    tmedia_qos_strength_mandatory(4);

    private final int swigValue;

    tmedia_qos_strength_t(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static tmedia_qos_strength_t swigToEnum(int value) {
        for (tmedia_qos_strength_t e : values()) {
            if (e.swigValue == value) return e;
        }
        throw new IllegalArgumentException("No enum " + tmedia_qos_strength_t.class + " with value " + value);
    }
}
