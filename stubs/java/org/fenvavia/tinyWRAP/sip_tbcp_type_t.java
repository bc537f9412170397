// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

public enum sip_tbcp_type_t {
    sip_tbcp_idle(0),
    sip_tbcp_deny(1),
    sip_tbcp_granted(2),
    sip_tbcp_taken(3),
    sip_tbcp_taken_need_ack(4),
    sip_tbcp_revoke(5),
    sip_tbcp_address(6),
    sip_tbcp_still_alive_ack(7),
    sip_tbcp_command(8),
    sip_tbcp_command_ack(9);

    private final int swigValue;

    sip_tbcp_type_t(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static sip_tbcp_type_t swigToEnum(int value) {
        for (sip_tbcp_type_t e : values()) {
            if (e.swigValue == value) return e;
        }
        throw new IllegalArgumentException("No enum " + sip_tbcp_type_t.class + " with value " + value);
    }
}
