/*
 * Main NSQ session. Registration and unregistration only log, processMessage handles no frame, and
 * an exceptional shutdown drops the connection and broadcasts an unregistration event marked "Lost
 * Connection".
 */
package org.fenvavia.nsq;

import android.content.Context;
import android.content.Intent;

import com.android.logger.MLog;

import ly.bit.nsq.util.FrameType;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;

public class NsqMainSession extends NsqSession {
    private static final String TAG = "NsqMainSession";

    public NsqMainSession(long id, String topic, String chnanel) {
        super(id, topic, chnanel);
    }

    public void register(String userId, String contactUri, String userName) {
        MLog.i(TAG, "register");
    }

    /*
    Clears the connection.
     */
    private void reset() {
        if (connection != null) {
            connection = null;
        }
    }

    public void unRegister() {
    }

    /**
     * Returns false for every frame type.
     */
    @Override
    public boolean processMessage(FrameType frameType, byte[] rawMsg) {
        return false;
    }

    @Override
    public String toString() {
        return "NsqMainSession Reader<" + topic + ", " + channel + ">,";
    }

    /**
     * Order: shut the session down, drop the connection reference, then tell listeners with
     * UNREGISTRATION_OK, code 0 and the lost-connection text.
     */
    @Override
    public void shutdownForException(String reason) {
        MLog.i(TAG, "shutdownForException:" + reason);
        shutdown();
        reset();
        broadcastRegistrationEvent(new NgnRegistrationEventArgs(getId(),
                NgnRegistrationEventTypes.UNREGISTRATION_OK,
                (short) 0, "Lost Connection"));
    }

    /**
     * Sends the KICK action as a broadcast through the engine's context.
     */
    private void sendBroadToFront() {
        Intent newintent = new Intent();
        newintent.setAction("com.android.action.KICK");
        Context context = NgnEngine.getInstance().getContext();
        context.sendBroadcast(newintent);
    }
}
