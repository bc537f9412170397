/*
 * Extends the PoC session contract with NSQ operations: connecting to nsqd by address and port,
 * handling TBCP messages and raw frames, asking for and releasing talk, audio in and out, parsing
 * conference info, and shutdown, including shutdown that carries an error message.
 */
package org.fenvavia.nsq;

import ly.bit.nsq.TBCPMessage;
import ly.bit.nsq.util.FrameType;

import org.fenvavia.ngn.services.IPocSession;
import org.json.JSONObject;

public interface INsqSession extends IPocSession {
    @Override
    long getId();

    void shutdown();

    void connectToNsqd(String nsqLookUpUrl,int port) throws Exception;

    void processTBCPMessage(TBCPMessage tbcpMessage);

    String getRejectionUserId();

    String getRemoteTimeoutUserId();

    void removeConnection(String userId);

    boolean requestTalk(int priority);

    boolean releaseTalk();

    @Override
    boolean sendHeartBeat();

    void processInputAudio(byte[] data, int length);

    void sendAudio(byte[] data, int length);

    void setPlayer(INsqAudioPlayer player);

    void parseConfInfoBody(JSONObject object);

    String getAdHocGroupId();

    void shutdownForException(String errorMsg);

    boolean processMessage(FrameType type, byte[] rawMsg);

    String getTopic();

}
