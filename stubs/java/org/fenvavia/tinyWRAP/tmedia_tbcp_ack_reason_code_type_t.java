// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

public enum tmedia_tbcp_ack_reason_code_type_t {
    tmedia_tbcp_ack_reason_code_accept(0);

    private final int swigValue;

    tmedia_tbcp_ack_reason_code_type_t(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static tmedia_tbcp_ack_reason_code_type_t swigToEnum(int value) {
        for (tmedia_tbcp_ack_reason_code_type_t e : values()) {
            if (e.swigValue == value) return e;
        }
        throw new IllegalArgumentException("No enum " + tmedia_tbcp_ack_reason_code_type_t.class + " with value " + value);
    }
}
