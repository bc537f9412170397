/*
 * Opaque holder for a native void pointer: it owns nothing, has no delete, and a null holder maps
 * to 0.
 */
package org.fenvavia.tinyWRAP;

public class SWIGTYPE_p_void {
    private long swigCPtr;

    protected SWIGTYPE_p_void(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_void() {
        this.swigCPtr = 0L;
    }

    protected static long getCPtr(SWIGTYPE_p_void obj) {
        return obj != null ? obj.swigCPtr : 0L;
    }
}
