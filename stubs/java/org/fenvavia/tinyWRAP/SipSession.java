// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the native tinyWRAP SIP stack class of this name: plain Java, no network. */
public class SipSession {
    private final long mId = tinyWRAPJNI.newHandle();
    private final SipStack mStack;
    protected final Map<String, String> mHeaders = new HashMap<>();

    public SipSession(SipStack stack) {
        mStack = stack;
    }

    public long getId() {
        return mId;
    }

    public SipStack getStack() {
        return mStack;
    }

    public boolean addHeader(String name, String value) {
        mHeaders.put(name, value);
        return true;
    }

    public boolean removeHeader(String name) {
        return mHeaders.remove(name) != null;
    }

    public boolean addCaps(String name, String value) {
        return true;
    }

    public boolean setSigCompId(String compId) {
        return true;
    }

    public boolean setFromUri(String uri) {
        return true;
    }

    public boolean setToUri(String uri) {
        return true;
    }

    public void delete() {
    }
}
