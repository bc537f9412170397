// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the native tinyWRAP SIP stack class of this name: plain Java, no network. */
public class ActionConfig {
    final Map<String, Integer> mMediaInts = new HashMap<>();
    ByteBuffer mPayload;

    public boolean addPayload(ByteBuffer payload, long size) {
        mPayload = payload;
        return true;
    }

    public ActionConfig setMediaInt(twrap_media_type_t type, String key, int value) {
        mMediaInts.put(type + "/" + key, value);
        return this;
    }

    public void delete() {
    }
}
