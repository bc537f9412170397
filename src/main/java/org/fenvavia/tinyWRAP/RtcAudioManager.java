/*
 * Java handle on a native audio engine: start takes a frame duration and upload and download
 * bandwidth caps, encode and decode pass ByteBuffers with explicit sizes, and stop ends it. Other
 * calls register or clear encoded and decoded buffers, pull, call resetJB and updateDenoise. Every
 * method forwards swigCPtr with this object to tinyWRAPJNI and returns the native result
 * unchanged.
 */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class RtcAudioManager {
    private long swigCPtr;
    protected boolean swigCMemOwn;

    /**
     * With cMemoryOwn false, delete only forgets the pointer and leaves freeing to the native
     * object's owner.
     */
    protected RtcAudioManager(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(RtcAudioManager obj) {
        return obj != null ? obj.swigCPtr : 0L;
    }

    public void clearDecodedBuffer() {
        tinyWRAPJNI.RtcAudioManager_clearDecodedBuffer(this.swigCPtr, this);
    }

    public void clearEncodedBuffer() {
        tinyWRAPJNI.RtcAudioManager_clearEncodedBuffer(this.swigCPtr, this);
    }

    public long decode(ByteBuffer data, long size) {
        return tinyWRAPJNI.RtcAudioManager_decode(this.swigCPtr, this, data, size);
    }

    /**
     * Synchronized so an explicit delete and the finalizer cannot both free; the owned flag is
     * cleared before the native free, and methods called afterwards pass a zero pointer.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                tinyWRAPJNI.delete_RtcAudioManager(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    public long encode(ByteBuffer data, long size) {
        return tinyWRAPJNI.RtcAudioManager_encode(this.swigCPtr, this, data, size);
    }

    protected void finalize() {
        this.delete();
    }

    public long pull() {
        return tinyWRAPJNI.RtcAudioManager_pull(this.swigCPtr, this);
    }

    public boolean resetJB() {
        return tinyWRAPJNI.RtcAudioManager_resetJB(this.swigCPtr, this);
    }

    public boolean setDecodedBuffer(ByteBuffer buffer, long size) {
        return tinyWRAPJNI.RtcAudioManager_setDecodedBuffer(this.swigCPtr, this, buffer, size);
    }

    public boolean setEncodedBuffer(ByteBuffer buffer, long size) {
        return tinyWRAPJNI.RtcAudioManager_setEncodedBuffer(this.swigCPtr, this, buffer, size);
    }

    public boolean start(int frameDuration, int bandwidthMax_upload, int bandwidthMax_download) {
        return tinyWRAPJNI.RtcAudioManager_start(this.swigCPtr, this, frameDuration, bandwidthMax_upload, bandwidthMax_download);
    }

    public boolean stop() {
        return tinyWRAPJNI.RtcAudioManager_stop(this.swigCPtr, this);
    }

    public boolean updateDenoise() {
        return tinyWRAPJNI.RtcAudioManager_updateDenoise(this.swigCPtr, this);
    }

    /**
     * Allocates the native object and owns it, so delete or finalize frees it.
     */
    public RtcAudioManager() {
        this(tinyWRAPJNI.new_RtcAudioManager(), true);
    }
}
