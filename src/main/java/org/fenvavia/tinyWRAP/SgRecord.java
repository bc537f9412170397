/*
 * Java handle on a native recorder holding a ByteBuffer handle field; encode2Opus passes an input
 * and an output path to native code and returns its int result.
 */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class SgRecord {
    private long swigCPtr;
    protected boolean swigCMemOwn;

    protected SgRecord(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(SgRecord obj) {
        return obj != null ? obj.swigCPtr : 0L;
    }

    /**
     * Clears ownership before the native free and zeroes the pointer, so a later call, including
     * from finalize, frees nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                tinyWRAPJNI.delete_SgRecord(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    protected void finalize() {
        this.delete();
    }

    /**
     * Owns the object it allocates; the protected constructor can wrap one without ownership.
     */
    public SgRecord() {
        this(tinyWRAPJNI.new_SgRecord(), true);
    }

    public ByteBuffer getHandle() {
        return tinyWRAPJNI.SgRecord_handle_get(this.swigCPtr, this);
    }

    public void setHandle(ByteBuffer value) {
        tinyWRAPJNI.SgRecord_handle_set(this.swigCPtr, this, value);
    }

    public int encode2Opus(String sInputPath, String sOutputPath) {
        return tinyWRAPJNI.SgRecord_encode2Opus(this.swigCPtr, this, sInputPath, sOutputPath);
    }
}
