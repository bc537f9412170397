/*
 * Read-only view of a native TBCP event carried as a SipEvent: its type, taken, granted, deny and
 * revoke details, command content and result, and an SSRC. Each getter queries native code on
 * every call, so nothing is cached in Java. Teardown frees this level when owned, then calls
 * super.delete for the base.
 */
package org.fenvavia.tinyWRAP;

public class TbcpEvent extends SipEvent {
    private long swigCPtr;

    /**
     * The base receives the pointer upcast to its SipEvent part, so this class keeps the original
     * for its own calls.
     */
    protected TbcpEvent(long cPtr, boolean cMemoryOwn) {
        super(tinyWRAPJNI.TbcpEvent_SWIGUpcast(cPtr), cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(TbcpEvent obj) {
        return obj != null ? obj.swigCPtr : 0L;
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                tinyWRAPJNI.delete_TbcpEvent(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

        super.delete();
    }

    protected void finalize() {
        this.delete();
    }

    /**
     * The raw native int is mapped to a constant by sip_tbcp_type_t.swigToEnum.
     */
    public sip_tbcp_type_t getTbcpType() {
        return sip_tbcp_type_t.swigToEnum(tinyWRAPJNI.TbcpEvent_getTbcpType(this.swigCPtr, this));
    }

    public String getCommandContent() {
        return tinyWRAPJNI.TbcpEvent_getCommandContent(this.swigCPtr, this);
    }

    public int getCommandResultOrType() {
        return tinyWRAPJNI.TbcpEvent_getCommandResultOrType(this.swigCPtr, this);
    }

    public int getGrantedParticipants() {
        return tinyWRAPJNI.TbcpEvent_getGrantedParticipants(this.swigCPtr, this);
    }

    public int getGrantedStopTime() {
        return tinyWRAPJNI.TbcpEvent_getGrantedStopTime(this.swigCPtr, this);
    }

    public int getRevokeAdditional() {
        return tinyWRAPJNI.TbcpEvent_getRevokeAdditional(this.swigCPtr, this);
    }

    public int getRevokeReasonCode() {
        return tinyWRAPJNI.TbcpEvent_getRevokeReasonCode(this.swigCPtr, this);
    }

    public int getTakenParticipants() {
        return tinyWRAPJNI.TbcpEvent_getTakenParticipants(this.swigCPtr, this);
    }

    public String getTakenName() {
        return tinyWRAPJNI.TbcpEvent_getTakenName(this.swigCPtr, this);
    }

    public short getDenyReasonCode() {
        return tinyWRAPJNI.TbcpEvent_getDenyReasonCode(this.swigCPtr, this);
    }

    public String getDenyReasonPhrase() {
        return tinyWRAPJNI.TbcpEvent_getDenyReasonPhrase(this.swigCPtr, this);
    }

    public String getTakenCName() {
        return tinyWRAPJNI.TbcpEvent_getTakenCName(this.swigCPtr, this);
    }

    /**
     * Returned as a signed int; widening it to a long, as PocTalkObserver.handleTalk takes, keeps
     * values with the top bit set negative unless masked with 0xFFFFFFFFL.
     */
    public int getSSRC() {
        return tinyWRAPJNI.TbcpEvent_getSSRC(this.swigCPtr, this);
    }
}
