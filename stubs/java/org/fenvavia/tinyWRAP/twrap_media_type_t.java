// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

public enum twrap_media_type_t {
    twrap_media_none(0),
    twrap_media_audio(1),
    twrap_media_video(2),
    twrap_media_audiovideo(3),
    twrap_media_tbcp(4);

    private final int swigValue;

    twrap_media_type_t(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static twrap_media_type_t swigToEnum(int value) {
        for (twrap_media_type_t e : values()) {
            if (e.swigValue == value) return e;
        }
        throw new IllegalArgumentException("No enum " + twrap_media_type_t.class + " with value " + value);
    }
}
