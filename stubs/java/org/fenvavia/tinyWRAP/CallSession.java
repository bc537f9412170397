// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native tinyWRAP CallSession. There is no SIP transport here, so every request
 * that would go to the network reports failure (false).
 */
public class CallSession extends SipSession {
    public CallSession(SipStack stack) {
        super(stack);
    }

    public MediaSessionMgr getMediaSessionMgr() { return null; }
    public boolean accept() { return false; }
    public boolean acceptTransfer() { return false; }
    public boolean call(String uri, twrap_media_type_t media, ActionConfig config) { return false; }
    public boolean callPoc(String uri, int type, twrap_media_type_t media, ActionConfig config) { return false; }
    public boolean callVideo(String uri, ActionConfig config) { return false; }
    public boolean hangup() { return false; }
    public boolean hold() { return false; }
    public boolean resume() { return false; }
    public boolean reject() { return false; }
    public boolean rejectTransfer() { return false; }
    public boolean transfer(String uri) { return false; }
    public boolean update() { return false; }
    public boolean sendDTMF(int key) { return false; }
    public boolean sendRTCPHeartPackageRequest(boolean requireStamp) { return false; }
    public boolean sendRTPHeartPackageRequest() { return false; }
    public boolean sendT140Data(tmedia_t140_data_type_t type) { return false; }
    public boolean sendT140Data(tmedia_t140_data_type_t type, ByteBuffer data, int size) { return false; }
    public boolean sendTBCPCommand(long cseq, int command, String text) { return false; }
    public boolean sendTBCPCommandAck(long mid, int statusCode) { return false; }
    public boolean sendTbcpAcknowledgement(tmedia_tbcp_event_type_t event, tmedia_tbcp_ack_reason_code_type_t reason) { return false; }
    public boolean sendTbcpRelease() { return false; }
    public boolean sendTbcpRequest(tmedia_tbcp_request_priority_type_t priority, boolean flag) { return false; }
    /**
     * These three ignore their arguments and report success, unlike the native stack, which
     * applies the settings to the session.
     */
    public boolean setQoS(tmedia_qos_stype_t type, tmedia_qos_strength_t strength) { return true; }
    public boolean setSessionTimer(int timeout, String refresher) { return true; }
    public boolean setT140Callback(T140Callback callback) { return true; }
}
