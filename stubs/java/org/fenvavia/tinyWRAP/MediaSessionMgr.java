// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the native tinyWRAP SIP stack class of this name: plain Java, no network. */
public class MediaSessionMgr {
    private final Map<String, Integer> mValues = new HashMap<>();

    public boolean sessionSetInt32(twrap_media_type_t type, String key, int value) {
        mValues.put(type + "/" + key, value);
        return true;
    }

    public int sessionGetInt32(twrap_media_type_t type, String key) {
        Integer v = mValues.get(type + "/" + key);
        return v == null ? 0 : v;
    }

    public boolean consumerSetInt32(twrap_media_type_t type, String key, int value) {
        return sessionSetInt32(type, "consumer." + key, value);
    }

    public boolean producerSetInt32(twrap_media_type_t type, String key, int value) {
        return sessionSetInt32(type, "producer." + key, value);
    }

    public Codec producerGetCodec(twrap_media_type_t type) {
        return null;
    }

    public ProxyPlugin findProxyPluginConsumer(twrap_media_type_t type) {
        return null;
    }

    public ProxyPlugin findProxyPluginProducer(twrap_media_type_t type) {
        return null;
    }

    public void delete() {
    }
}
