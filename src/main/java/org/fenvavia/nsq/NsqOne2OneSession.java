/*
 * One-to-one call session that shares the main session's NSQ connection and drives talk control
 * over it. makeOne2One broadcasts a session-in event and sets the state to INCALL. Only in that
 * state does requestTBCP send a one-to-one talk request for the callee number, while releaseTalk
 * sends a release in any state. hangUpCall broadcasts a session-out event and changes neither the
 * state nor the connection.
 */
package org.fenvavia.nsq;

import android.content.Intent;

import com.android.logger.MLog;

import ly.bit.nsq.exceptions.NSQException;
import ly.bit.nsq.util.ConnectionUtils;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnPoCEventArgs;
import org.fenvavia.ngn.events.NgnPocSessionEventTypes;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.call.PocInviteState;

public class NsqOne2OneSession extends NsqSession {
    private static final String TAG = "NsqOne2OneSession";

    protected String calleeId;

    /**
     * Starts at NONE; within this class only makeOne2One moves it, to INCALL.
     */
    PocInviteState mState = PocInviteState.NONE;

    public NsqOne2OneSession(long id, String topic, String channel) {
        super(id, topic, channel);
        sessionType = PocSessionType.one2one;
        // Uses the main session's connection, so the main session must exist before this
        // constructor runs.
        connection = NgnEngine.getInstance().getmNsqMainManagerService().
                getMainSession().connection;
    }

    @Override
    public boolean requestTBCP() {
        if (mState == PocInviteState.INCALL) {
            // Takes the text between the first ':' and the first '@'. For example "sip:1001@host"
            // gives "1001", which parses to 1001. The callee id must therefore be set and hold
            // only digits in that span.
            String substring = getCalleeId().substring(getCalleeId().indexOf(":") + 1, getCalleeId().indexOf("@"));
            long calleeNumber = Long.parseLong(substring);
            // NSQException from building or sending the request is ignored, and the method returns
            // true either way.
            try {
                byte[] bytes = ConnectionUtils.requestOne2One(calleeNumber + "");
                connection.sendBytes(bytes, bytes.length);
                MLog.i(TAG, "requestTBCP: one2one3");
            } catch (NSQException e) {
            }
        }
        MLog.i(TAG, "requestTBCP: one2one4");
        return true;
    }

    @Override
    public boolean hangUpCall() {
        notifySessionDisconnected();
        return true;
    }

    @Override
    public boolean releaseTBCP() {
        return releaseTalk();
    }

    @Override
    public boolean releaseTalk() {
        // As with requestTBCP, a send failure is caught and the method still returns true.
        try {
            byte[] bytes = ConnectionUtils.releaseOne2OneTalk();
            connection.sendBytes(bytes, bytes.length);
            MLog.i(TAG, "releaseTalk: one2one3");
        } catch (NSQException e) {
        }
        return true;
    }

    private void notifySessionConnected() {
        final NgnPocSessionEventTypes type = NgnPocSessionEventTypes.SESSIONIN;
        MLog.i(TAG, "notifySessionConnected = " + getId());
        broadcastPoCEvent(new NgnPoCEventArgs(getId(),
                type, null));
    }

    private void notifySessionDisconnected() {
        final NgnPocSessionEventTypes type = NgnPocSessionEventTypes.SESSIONOUT;
        MLog.i(TAG, "notifySessionDisconnected = " + getId());
        broadcastPoCEvent(new NgnPoCEventArgs(getId(),
                type, null));
    }

    /**
     * Both events use the same broadcast action with the event args as an extra and sipCode 0.
     */
    private void broadcastPoCEvent(final NgnPoCEventArgs args) {
        final Intent registrationBroadCastIntent;
        registrationBroadCastIntent = new Intent("NgnPoCEventArgs.ACTION_POC_SESSION_EVENT.SG");
        registrationBroadCastIntent.putExtra("EXTRA_NgnEventArgs", args);
        registrationBroadCastIntent.putExtra("sipCode", 0);
        NgnEngine.getInstance().getContext().sendBroadcast(registrationBroadCastIntent);
    }

    public String getCalleeId() {
        return calleeId;
    }

    public void setCalleeId(String calleeId) {
        this.calleeId = calleeId;
    }

    /**
     * The callee argument is not used; the callee id comes from setCalleeId.
     */
    public boolean makeOne2One(String callee) {
        notifySessionConnected();
        mState = PocInviteState.INCALL;
        return true;
    }

}
