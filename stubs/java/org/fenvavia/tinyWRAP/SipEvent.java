// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

/** Stand-in for the native tinyWRAP SIP stack class of this name: plain Java, no network. */
public class SipEvent {
    private long swigCPtr;
    protected boolean swigCMemOwn;

    protected SipEvent(long cPtr, boolean cMemoryOwn) {
        this.swigCPtr = cPtr;
        this.swigCMemOwn = cMemoryOwn;
    }

    /**
     * Frees no native memory, unlike a SWIG delete.
     */
    public synchronized void delete() {
        swigCPtr = 0L;
        swigCMemOwn = false;
    }

    public SipSession getBaseSession() {
        return null;
    }
}
