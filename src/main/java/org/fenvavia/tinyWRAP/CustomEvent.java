/*
 * Wraps a native custom event as a SipEvent whose payload is read as a ByteBuffer and a size. The
 * constructor hands the base class the pointer upcast to its SipEvent part and keeps its own;
 * delete frees this level when owned, zeroes the pointer, then always calls super.delete.
 */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class CustomEvent extends SipEvent {
    private long swigCPtr;

    protected CustomEvent(long cPtr, boolean cMemoryOwn) {
        super(tinyWRAPJNI.CustomEvent_SWIGUpcast(cPtr), cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(CustomEvent obj) {
        return obj != null ? obj.swigCPtr : 0L;
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                tinyWRAPJNI.delete_CustomEvent(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

        super.delete();
    }

    protected void finalize() {
        this.delete();
    }

    public ByteBuffer getCustomData() {
        return tinyWRAPJNI.CustomEvent_getCustomData(this.swigCPtr, this);
    }

    public int getCustomSize() {
        return tinyWRAPJNI.CustomEvent_getCustomSize(this.swigCPtr, this);
    }
}
