/*
 * Runs one client talk session over a socket Connection, for chat rooms, ad hoc group calls and
 * one-to-one talk. It sends protocol frames built by ConnectionUtils and reacts to the frames the
 * connection hands back through processMessage and processTBCPMessage. The calls must run in
 * order. makeChat or makeAdHoc connects and attaches, and the register reply then triggers a group
 * entry (chat) or launchAdHoc (ad hoc). A successful entry or ad hoc reply sets INCALL, which
 * requestTalk needs. Floor changes are forwarded to the talk service, outgoing audio leaves
 * through onDataAvailable, incoming audio goes to the player and recorder, and session changes are
 * broadcast as Android intents.
 */
package org.fenvavia.nsq;

import android.content.Intent;

import com.android.logger.MLog;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.bit.nsq.BasicConnection;
import ly.bit.nsq.Connection;
import ly.bit.nsq.RtpPacket;
import ly.bit.nsq.TBCPMessage;
import ly.bit.nsq.util.ConnectionUtils;
import ly.bit.nsq.util.FrameType;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnPoCEventArgs;
import org.fenvavia.ngn.events.NgnPocSessionEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocNsqMainManagerService;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.ngn.utils.NgnObservableHashMap;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.call.PocInviteState;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.talk.PocTalkState;
import org.fenvavia.poc.talk.Record;
import org.fenvavia.poc.talk.TBCPEventType;
import org.fenvavia.utils.utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one Connection and talks to shared state outside itself: the listener and
 * speaker slots of the main manager service, the static id and topic maps of NsqSessionMgr, and
 * the talk and call services it notifies.
 */
public class NsqSession implements INsqSender, INsqSession {


    private static final String TAG = NsqSession.class.getSimpleName();




    /**
     * Room or group id that is sent in attach and group entry frames; setAdHocGroupId overwrites
     * it as well.
     */
    private String roomId;

    public String mAdHocGroupId;

    protected PocSessionType sessionType;

    private String mRemoteTimeoutUserId;
    private String mRejectionUserId;

    /**
     * Last floor-control outcome (IDLE, DENY or REVOKE). processTBCPMessage sets it, and
     * setLastTBCPEvent also sets it.
     */
    protected TBCPEventType lastTBCPEvent;
    /**
     * Invite state per user id. addInviteMembers only ever writes NONE into it.
     */
    private Map<String, PocCallState> mInviteList = new HashMap<String, PocCallState>();
    /**
     * Call progress. connectToNsqd sets INPROGRESS, a successful group entry or ad hoc reply sets
     * INCALL, and a failure or disconnect sets TERMINATED. requestTalk only sends while this is
     * INCALL.
     */
    PocInviteState mState = PocInviteState.NONE;
    protected int mDenyReasonCode;
    protected int mRevokeReasonCode;

    public static final long INVALIDID = -1;

    protected Connection connection;
    protected String connId;

    protected long id;
    protected String topic;
    protected String channel;
    protected String takenUserId;
    protected INsqAudioPlayer mPlayer;
    protected ExecutorService executor;
    protected Configuration config = Configuration.getInstance();
    /**
     * Connection class that connectToNsqd instantiates by reflection. Only init sets it, so init
     * must run before any connect.
     */
    protected Class<? extends BasicConnection> connClass;
    private static NsqSession mInstance;
    /**
     * Rejections and ring timeouts counted from conference states 3 and 4. hangUpUnansweredSession
     * compares their sum with the callee count, and nothing in this class resets either one.
     */
    private int mRejectionCount = 0;
    private int mTimeoutCount = 0;
    private IPocCallService mIPocCallService = NgnEngine.getInstance().getCallService();


    private IPocTalkService mIPocTalkService = NgnEngine.getInstance().getTalkService();

    private IPocNsqMainManagerService mIpocNsqMainMangerService = NgnEngine.getInstance().getmNsqMainManagerService();
    private static final NgnObservableHashMap<Long, NsqSession> sSessions = new NgnObservableHashMap<Long, NsqSession>(
            true);


    protected int mPocSessPriority;
    protected int mPocTbPriority = 1;


    protected PocTalkState mPocTbcpState = PocTalkState.NONE;
    protected PocTalkState mPocTbcpLastState = PocTalkState.NONE;

    private SubscribeStateType mSubType;

    private Record mRecord;

    private SessionState sessionState;

    private long mConnectedTime = 0;
    public static final String AD_HOC_GROUP_ID = "adhoc";

    private String mCallerUserId;
    private String mCalleeUserId;


    /**
     * Time of the last heartbeat attempt; sendHeartBeat skips sending while it is under 120 s old.
     * Zero means no heartbeat yet, or a forced resend (see shutdownForException).
     */
    protected long mLastHeartBeatTime = 0;

    /**
     * Current participant ids as maintained by parseConfInfoBody. Code that reads or writes it
     * elsewhere takes its monitor first.
     */
    List<String> mParticipants = new ArrayList<String>();
    /**
     * Callee ids sent in the launchAdhoc frame once the register reply brings back a group id.
     */
    List<String> adHocList = new ArrayList<>();
    /**
     * Set to true by releaseTalk and back to false by a granted floor (TBCP type 1). While it is
     * true, onDataAvailable drops captured audio instead of sending it.
     */
    private boolean hasReleased = false;

    /**
     * Number of delayed group entry retries already scheduled after failed entry replies. It is
     * shared by all retries and never reset, so at most three resends happen over the life of the
     * session.
     */
    private int count = 0;
    /**
     * Talk requests and heartbeats sent since the last FRAME_REQ_HB reply. notifyDataReceived
     * resets it to zero, and isSessionInTrouble reads it.
     */
    private int mReqTalkNotResponseCount = 0;
    private long mLastSendingNSPTime = 0;
    private long mLastReceiveNSPTime = 0;
    protected int mRefCount = 1;

    /**
     * Callee count as last computed by hangUpUnansweredSession; it stays -1 until that method
     * first sees a callee list.
     */
    private int mAllCalleeOnline = -1;

    /**
     * Lazily creates a shared instance with the no-argument constructor, so it has no connection
     * class, executor or id until init is called on it.
     */
    public static synchronized NsqSession getInstance() {
        if (mInstance == null) {
            synchronized (NsqSessionMgr.class) {
                if (mInstance == null) {
                    mInstance = new NsqSession();
                }
            }
        }

        return mInstance;
    }

    @Override
    public String getAdHocGroupId() {
        return mAdHocGroupId;
    }

    /**
     * Also points roomId at the group id, so later attach and group entry frames carry the ad hoc
     * group.
     */
    public void setAdHocGroupId(String mAdHocGroupId) {
        this.mAdHocGroupId = mAdHocGroupId;
        roomId = mAdHocGroupId;
    }

    @Override
    public List<String> getAdHocList() {
        return adHocList;
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the ids sent by
     * launchAdHoc.
     */
    public void setAdHocList(List<String> uids) {
        MLog.i(TAG, this + " setAdHocList " + uids);
        this.adHocList = new ArrayList<>(uids);
    }

    private SubscribeStateType getSubType() {
        return mSubType;
    }

    private void setSubType(SubscribeStateType mSubType) {
        this.mSubType = mSubType;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public long getId() {
        return id;
    }


    public String getCallerUserId() {
        return mCallerUserId;
    }

    public void setCallerUserId(String fromAdhocList) {
        this.mCallerUserId = fromAdhocList;
    }

    public String getCalleeUserId() {
        return mCalleeUserId;
    }

    public void setCalleeUserId(String toAdhocList) {
        this.mCalleeUserId = toAdhocList;
    }


    public SessionState getSessionState() {
        return sessionState;
    }

    public String getRemoteSessionId() {
        return this.topic;
    }

    public long getConnectedTime() {
        return mConnectedTime;
    }


    @Override
    public long getConferenceInfoId() {
        return INVALIDID;
    }


    @Override
    public PocInviteState getPocInviteState() {
        return this.mState;
    }


    @Override
    public int getDenyReasonCode() {
        return this.mDenyReasonCode;
    }


    @Override
    public int getRevokeReasonCode() {
        return this.mRevokeReasonCode;
    }


    @Override
    public long getStartTime() {
        return this.mConnectedTime;
    }


    public NsqSession() {

    }

    public NsqSession(long id, String topic, String channel) {
        init(id, topic, channel);
    }

    /**
     * Prepares the session before a connect: a single-thread executor, identity fields, the
     * default BasicConnection class and the INIT state. It opens no connection.
     */
    public void init(long id, String topic, String channel) {
        this.executor = Executors.newSingleThreadExecutor();
        this.id = id;
        this.topic = topic;
        this.channel = channel;
        connClass = BasicConnection.class;
        sessionState = SessionState.INIT;

        MLog.i(TAG, "init:  channel =======" + channel + "topic ====" + topic + ",id=" + id);

    }

    /**
     * Marks the call INPROGRESS, creates the connection through its no-argument constructor, binds
     * it to this session as frame receiver, and connects. The reflection failures are rethrown as
     * plain Exceptions with a readable message. mConnectedTime is only stamped after connect()
     * returns, so a failed connect leaves the previous value, which the callers then reset to 0.
     */
    @Override
    public void connectToNsqd(final String host, final int port) throws Exception {
        MLog.d(TAG, "connectToNsqd = " + host + " ,port = " + port);
        mState = PocInviteState.INPROGRESS;

        Connection conn = null;

        try {
            conn = connClass.newInstance();
        } catch (InstantiationException ex) {
            throw new Exception("Connection implementation must have a default constructor");
        } catch (IllegalAccessException ex) {
            throw new Exception(
                    "Connection implementation's default constructor must be visible");
        }

        conn.init(host, port, this);
        connId = conn.toString();
        this.connection = conn;
        MLog.e(TAG, "connectToNsqd success connId:" + connId + ", id: " + getId());

        connection.connect();


        mConnectedTime = System.currentTimeMillis();


    }

    @Override
    public void shutdown() {

        // Does nothing when no connection was ever set. Otherwise it tells a chat group that this
        // user leaves, closes the socket if it is open, and broadcasts SESSIONOUT.
        try {
            if (connection != null) {
                if (!connection.isSockClosed()) {
                    // The group exit frame is only sent for chat sessions and only while the
                    // socket is still open. A failed send is logged, and the close still runs.
                    if (PocSessionType.chat.equals(sessionType)) {
                        try {
                            byte[] data = ConnectionUtils.groupExit();
                            connection.sendBytes(data, data.length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MLog.i(TAG, "shutdown: exitGroup send");
                    }
                }

                if (!connection.isSockClosed()) {
                    connection.closeSock();
                }
                notifySessionDisconnected();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Only acts when the runtime class is not exactly NsqMainSession. In that case the session is
     * shut down and the main session is asked for a heartbeat right away.
     */
    @Override
    public void shutdownForException(String string) {
        MLog.i(TAG, "shutdownForException:" + string);
        if (this.getClass() != NsqMainSession.class) {
            shutdown();
            // When a connection was set, shutdown has already broadcast SESSIONOUT, so listeners
            // get it a second time here. With no connection this is the only broadcast.
            notifySessionDisconnected();

            // Resetting the main session's heartbeat time to 0 gets past the 120 s throttle in
            // sendHeartBeat, so the shared link is probed at once.
            INsqSession mainSession = NsqSessionMgr.getInstance().getMainSession();
            if (mainSession != null) {
                ((NsqMainSession) mainSession).mLastHeartBeatTime = 0;
                mainSession.sendHeartBeat();
            }
        }
    }


    @Override
    public void setLastTBCPEvent(TBCPEventType type) {
        this.lastTBCPEvent = type;
    }

    /**
     * Sends the release frame that matches the session type and returns true when it was sent. It
     * returns false with no connection, for a chat that has not reached SUCCEED, for any other
     * session type, or when the send throws.
     */
    @Override
    public boolean releaseTalk() {
        MLog.d(TAG, "releaseTalk");

        byte[] data = null;
        if (connection != null) {
            // Set before any send is tried, so outgoing audio stops even when the release frame
            // fails or is skipped.
            hasReleased = true;
            if (sessionType == PocSessionType.chat) {
                try {
                    // A chat may only release once group entry has succeeded. Ad hoc and
                    // one-to-one sessions send the release frame without checking their state.
                    if (SessionState.SUCCEED == this.sessionState) {
                        data = ConnectionUtils.releaseTalk();
                        connection.sendBytes(data, data.length);
                        return true;
                    }
                } catch (Exception e) {

                }
            } else if (sessionType == PocSessionType.adhoc) {
                try {
                    data = ConnectionUtils.releaseTalk();
                    connection.sendBytes(data, data.length);
                    return true;
                } catch (Exception e) {

                }
            } else if (sessionType == PocSessionType.one2one) {
                try {
                    data = ConnectionUtils.releaseOne2OneTalk();
                    connection.sendBytes(data, data.length);
                    return true;
                } catch (Exception e) {

                }

            }
        }
        return false;
    }

    /**
     * Only chat and ad hoc sessions in the INCALL state send a talk request with the given
     * priority. Every other case returns false.
     */
    @Override
    public boolean requestTalk(int priority) {

        MLog.i(TAG, "requestTalk: sessionType = " + sessionType + " mState = " + mState);
        if (sessionType == PocSessionType.chat || sessionType == PocSessionType.adhoc) {
            if (PocInviteState.INCALL == mState) {
                try {
                    if (connection != null) {
                        byte[] data = ConnectionUtils.requestTalk(priority);
                        connection.sendBytes(data, data.length);
                        MLog.i(TAG, "requestTalk priority" + priority);
                        // Counts the request as unanswered until a heartbeat reply arrives. After
                        // more than three such requests, isSessionInTrouble starts checking how
                        // long ago data was last received.
                        mLastSendingNSPTime = System.currentTimeMillis();
                        mReqTalkNotResponseCount++;
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }

            }
        }
        return false;
    }

    @Override
    public boolean releaseTBCP() {
        return releaseTalk();
    }

    /**
     * Public floor request that uses the stored mPocTbPriority, which is 1 unless setPocTBPriority
     * changed it.
     */
    @Override
    public boolean requestTBCP() {
        MLog.i(TAG, "requestTBCP: sessionType = " + sessionType);
        if (sessionType == PocSessionType.chat || sessionType == PocSessionType.adhoc) {
            return requestTalk(mPocTbPriority);
        } else {
            return false;
        }
    }

    /**
     * One-to-one floor request aimed at the target id. It returns true even when there is no
     * connection or the send throws.
     */
    private boolean requestTBCP(String target) {
        if (connection != null) {
            try {
                byte[] bs = ConnectionUtils.requestOne2One(target);
                connection.sendBytes(bs, bs.length);
                MLog.i(TAG, "requestTBCP: one2one send");
            } catch (Exception e) {
            }

        }
        MLog.i(TAG, "requestTBCP: one2one finish");
        return true;
    }

    private void entryChat() throws Exception {
        MLog.i(TAG, "attach");
        this.attach(config);
    }


    /**
     * Sends the attach frame only when a connection exists and a register token is set. The last
     * argument is true only for chat sessions. Any exception is swallowed, so the caller learns
     * nothing about failures.
     */
    public void attach(Configuration conf) throws Exception {
        try {

            if (connection != null && Configuration.getInstance().getRegisterToken() != null) {
                byte[] data = ConnectionUtils.attach(conf.getUserID(), Configuration.getInstance().getRegisterToken(), utils.getDeviceIMEI(), roomId, PocSessionType.chat.equals(sessionType));
                connection.sendBytes(data, data.length);

            }
        } catch (Exception e) {
        }
    }


    /**
     * Sends the launch frame with the caller id, the given callee ids and the group id taken from
     * the register reply. It sends nothing without a connection.
     */
    public void launchAdHoc(List<String> uids) throws Exception {
        if (connection != null) {
            MLog.i(TAG, "launchAdhoc:  " + this.getId() + "," + uids.toString());
            byte[] data = ConnectionUtils.launchAdhoc(config.getUserID(), uids, mAdHocGroupId);
            connection.sendBytes(data, data.length);
        }
    }


    /**
     * Enabling makes this session the service-wide listener in place of any other. Disabling only
     * clears the slot if this session's id holds it, so it cannot unset another session.
     */
    @Override
    public void enableListen(boolean enable) {
        NsqSession item = mIpocNsqMainMangerService.getListener();
        MLog.d(TAG, "enableListen " + enable);

        if (enable) {
            mIpocNsqMainMangerService.setListener(this);
        } else {
            if (item != null && item.getId() == getId()) {
                mIpocNsqMainMangerService.setListener(null);
            }
        }
    }


    /**
     * Same rule for the speaker slot: enabling takes it unconditionally, and disabling clears it
     * only when this session's id holds it.
     */
    @Override
    public void enableTalk(boolean enable) {
        MLog.d(TAG, "eanbelTalk " + enable);
        if (enable) {
            mIpocNsqMainMangerService.setSpeaker(this);
        } else {
            NsqSession item = mIpocNsqMainMangerService.getSpeaker();
            if (item != null && item.getId() == getId()) {
                mIpocNsqMainMangerService.setSpeaker(null);
            }
        }
    }

    /**
     * The topic argument is only logged. The call connects to the configured host and port and
     * attaches, and the register reply then launches the ad hoc call with adHocList. It always
     * returns true, so callers must check getPocInviteState, which is TERMINATED after a failure.
     */
    @Override
    public boolean makeAdHoc(String topic) {
        MLog.i(TAG, "makeAdHoc: target ================= " + topic);

        this.sessionType = PocSessionType.adhoc;
        try {
            connectToNsqd(Configuration.getInstance().getSipHost(), Configuration.getInstance().getSipPort());
            this.attach(config);
        } catch (Exception e) {
            e.printStackTrace();
            mConnectedTime = 0;
            mState = PocInviteState.TERMINATED;
        }
        return true;
    }

    /**
     * Stores the room before connecting, because attach and the group entry that follows both send
     * roomId. Like makeAdHoc it always returns true, and a failure shows up as TERMINATED with a
     * connected time of 0.
     */
    @Override
    public boolean makeChat(String roomId) {
        try {
            MLog.i(TAG, "makeChat :" + roomId);
            this.roomId = roomId;
            this.sessionType = PocSessionType.chat;
            connectToNsqd(Configuration.getInstance().getSipHost(), Configuration.getInstance().getSipPort());
            entryChat();
        } catch (Exception e) {
            mConnectedTime = 0;
            mState = PocInviteState.TERMINATED;
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Always returns false and sends nothing.
     */
    public boolean makeTransfer(String roomId, List<String> uids) {
        return false;
    }

    /**
     * Dispatches an incoming frame by type. Status replies carry a big-endian short result in
     * their first two bytes, and some carry JSON. It returns true only on the ad hoc register path
     * that had a body; every other path falls through and returns false.
     */
    @Override
    public boolean processMessage(FrameType dataType, byte[] data) {
        MLog.i(TAG, "processMessage " + this.getId() + ":" + dataType);
        NgnEngine.getInstance().getmNsqMainManagerService().getSession(this.getId());

        switch (dataType) {
            case FRAME_REQ_REGISTER:
                // The relative getShort consumes the result, so the rest of the buffer
                // (buffer.remaining()) is the JSON body that follows it.
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.order(ByteOrder.BIG_ENDIAN);
                short result = buffer.getShort();
                MLog.i(TAG, "processMessage FRAME_REQ_REGISTER sessionType:" + sessionType + ", result == " + result);
                MLog.i(TAG, "processMessage FRAME_REQ_REGISTER position:" + buffer.position() + ", limit == " + buffer.limit() + ",capacity=" + buffer.capacity());
                // The attach result decides what happens next: 0 continues the join, 1 only
                // records an error state, 2 tears the session down, and any other value changes
                // nothing.
                switch (result) {
                    case 0:
                        sessionState = SessionState.ATTACH_SUCCEED;
                        if (PocSessionType.adhoc.equals(sessionType)) {
                            // An ad hoc register reply with no body after the result does nothing
                            // more and falls through to return false.
                            if (buffer.hasRemaining()) {
                                String groupId = null;
                                byte[] content = new byte[buffer.remaining()];
                                buffer.get(content, 0, buffer.remaining());
                                try {

                                    String tmpString = new String(content);
                                    MLog.i(TAG, "processMessage FRAME_REQ_REGISTER sessionType: adhoc,tmpString=" + tmpString);
                                    JSONObject registerInfo = new JSONObject(tmpString);

                                    // The group id from the server replaces mAdHocGroupId before
                                    // launchAdHoc sends it. If GroupID is missing, no launch is
                                    // sent.
                                    if (registerInfo.has("GroupID")) {
                                        groupId = registerInfo.getString("GroupID");
                                        mAdHocGroupId = groupId;
                                        launchAdHoc(adHocList);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        } else if (sessionType == PocSessionType.chat) {
                            // For chat, attach success is followed by the group entry. Its reply
                            // (FRAME_REQ_GROUP_ENTRY) is what finally moves the session to INCALL.
                            try {
                                if (connection != null) {
                                    byte[] data_ = ConnectionUtils.groupEntry(config.getUserID(), roomId);
                                    connection.sendBytes(data_, data_.length);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                        break;
                    case 1:
                        sessionState = SessionState.ATTACH_DEFAUT_ERRO;

                        break;
                    // shutdownForException runs first and does nothing for the main session
                    // itself. The main session is then only marked ATTACH_PASSWORD_ERRO, while any
                    // other session either reports unregistration when no main session exists or
                    // shuts the main session down as well.
                    case 2:
                        sessionState = SessionState.ATTACH_MAIN_CHANNEL_NOT_EXIST;
                        shutdownForException("ATTACH_MAIN_CHANNEL_NOT_EXIST");
                        if (this.getClass() == NsqMainSession.class) {
                            sessionState = SessionState.ATTACH_PASSWORD_ERRO;
                        } else {
                            INsqSession mainSession = mIpocNsqMainMangerService.getMainSession();
                            if (mainSession == null) {
                                broadcastRegistrationEvent(new NgnRegistrationEventArgs(
                                        getId(),
                                        NgnRegistrationEventTypes.UNREGISTRATION_OK,
                                        (short) 0,
                                        "Lost Connection"));
                            } else {
                                mainSession.shutdownForException("ATTACH_MAIN_CHANNEL_NOT_EXIST");
                            }
                        }
                        break;
                }
                break;
            case FRAME_REQ_USER_STATE:

                // put copies the array into its own backing store and flip rewinds it. getShort(0)
                // is an absolute read, so the result is the first two bytes in big-endian order no
                // matter where the position is.
                ByteBuffer bufferAudio = ByteBuffer.wrap(data);
                bufferAudio.order(ByteOrder.BIG_ENDIAN);
                bufferAudio.put(data);
                bufferAudio.flip();
                result = bufferAudio.getShort(0);
                MLog.i(TAG, "processMessage: FRAME_REQ_USER_STATE "
                        + result);
                if (result == 0) {
                    // On result 0, the ibs flag is set to whatever getISB currently returns.
                    if (!Configuration.getInstance().getISB()) {
                        Configuration.getInstance().setIbs(false);
                    } else {
                        Configuration.getInstance().setIbs(true);
                    }
                }
                break;
            case FRAME_REQ_GROUP_ENTRY:
                ByteBuffer bufferGroupEntry = ByteBuffer.wrap(data);
                bufferGroupEntry.order(ByteOrder.BIG_ENDIAN);
                bufferGroupEntry.put(data);
                bufferGroupEntry.flip();
                result = bufferGroupEntry.getShort(0);
                MLog.i(TAG, "processMessage  FRAME_REQ_GROUP_ENTRY result: "
                        + result);
                // Each non-zero reply creates a new Timer and schedules one resend 3000 ms later.
                // With three failures the resends run at counts 0, 1 and 2; a fourth failure finds
                // count at 3 and sets DISUCCEED without resending.
                if (result != 0) {
                    // retry the group entry after a delay, up to three times
                    TimerTask entryTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (count >= 3) {
                                sessionState = SessionState.DISUCCEED;
                            } else {
                                try {
                                    if (connection != null) {
                                        byte[] data = ConnectionUtils.groupEntry(config.getUserID(), roomId);
                                        connection.sendBytes(data, data.length);
                                    }
                                } catch (Exception e) {

                                }
                                count++;

                            }

                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(entryTask, 3000);
                } else {
                    // Success sets INCALL, which requestTalk requires, and SUCCEED, which
                    // releaseTalk requires for chat.
                    notifySessionConnected();
                    mState = PocInviteState.INCALL;
                    sessionState = SessionState.SUCCEED;
                }

                break;
            case FRAME_REQ_ADHOC_JOIN:
                ByteBuffer bufferAdhocjoin = ByteBuffer.wrap(data);
                bufferAdhocjoin.order(ByteOrder.BIG_ENDIAN);
                // Result 0 joins the call; result 1 and any other value are only logged, and the
                // state is left alone.
                switch (bufferAdhocjoin.getShort()) {
                    case 0:
                        MLog.i(TAG, "processMessage FRAME_REQ_ADHOC_JOIN 成功接入");
                        this.notifySessionConnected();
                        mState = PocInviteState.INCALL;
                        break;
                    case 1:
                        MLog.i(TAG, "processMessage FRAME_REQ_ADHOC_JOIN 未能接入");
                        break;
                }
                break;
            case FRAME_REQ_ADHOC:
                ByteBuffer bufferAdhoc = ByteBuffer.wrap(data);
                bufferAdhoc.order(ByteOrder.BIG_ENDIAN);
                // Result 0 joins the call. Results 1 and 2 broadcast SESSIONOUT but do not change
                // mState or the connection, and other values are ignored.
                switch (bufferAdhoc.getShort()) {
                    case 0:
                        MLog.i(TAG, "processMessage FRAME_REQ_ADHOC 成功接入");
                        this.notifySessionConnected();
                        mState = PocInviteState.INCALL;
                        break;
                    case 1:
                        MLog.i(TAG, "processMessage FRAME_REQ_ADHOC 未能接入");
                        this.notifySessionDisconnected();
                        break;
                    case 2:
                        MLog.i(TAG, "processMessage FRAME_REQ_ADHOC callee不在线");
                        this.notifySessionDisconnected();
                        break;
                }
                break;
            case FRAME_TYPE_ADHOC:
                // The whole frame is read as JSON with CallerUserID, CalleeUserID and
                // AdhocGroupID. If a key is missing, the fields read before it stay set and the
                // exception is only logged.
                String adhocData = new String(Arrays.copyOfRange(data, 0, data.length));
                MLog.i(TAG, "processMessage FRAME_TYPE_ADHOC:" + adhocData);
                try {
                    JSONObject jsonObject = new JSONObject(adhocData);

                    this.setCallerUserId(jsonObject.getString("CallerUserID"));
                    this.setCalleeUserId(jsonObject.getString("CalleeUserID"));

                    this.setAdHocGroupId(jsonObject.getString("AdhocGroupID"));

                    // Moves the session registered under the "adhoc" placeholder key in
                    // NsqSessionMgr.mTopicMap to the real group id, so later lookups by group id
                    // (such as notifyAdHocSessionDisconnected) find it.
                    NsqSession tempSession = NsqSessionMgr.mIdMap.get(this.id);
                    NsqSessionMgr.mTopicMap.remove(AD_HOC_GROUP_ID);
                    NsqSessionMgr.mTopicMap.put(this.mAdHocGroupId, tempSession);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case FRAME_REQ_SUBSTATUS:
                ByteBuffer bufferSubstatus = ByteBuffer.wrap(data);
                bufferSubstatus.order(ByteOrder.BIG_ENDIAN);
                bufferSubstatus.put(data);
                bufferSubstatus.flip();
                // The switch already matched this type, so the check always passes. The frame's
                // result is only logged.
                if (dataType == FrameType.FRAME_REQ_SUBSTATUS) {
                    MLog.i(TAG, "processMessage: FRAME_REQ_SUBSTATUS  SUBCRIBE result " + bufferSubstatus.getShort(0));
                }
                break;
            // A conference update. The participant list is applied first, and the rejection and
            // timeout counts that parsing raised are then used to end an ad hoc call nobody
            // answered.
            case FRAME_GROUP:
                String groupData = new String(Arrays.copyOfRange(data, 0, data.length));
                MLog.i(TAG, "processMessage FRAME_GROUP: " + groupData);
                try {
                    JSONObject jsonObject = new JSONObject(groupData);
                    parseConfInfoBody(jsonObject);
                    hangUpUnansweredSession();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case FRAME_REQ_UNSUBSTATUS:
                ByteBuffer bufferUnsubstatus = ByteBuffer.wrap(data);
                bufferUnsubstatus.order(ByteOrder.BIG_ENDIAN);
                bufferUnsubstatus.put(data);
                bufferUnsubstatus.flip();
                if (dataType == FrameType.FRAME_REQ_UNSUBSTATUS) {
                    MLog.i(TAG, "processMessage: FRAME_REQ_UNSUBSTATUS result:" + bufferUnsubstatus.getShort(0));
                }
                break;
            case FRAME_REQ_ADHOC_GROUP_EXIT:
                ByteBuffer bufferGroupExiter = ByteBuffer.wrap(data);
                bufferGroupExiter.order(ByteOrder.BIG_ENDIAN);
                bufferGroupExiter.put(data);
                // put leaves the position at the end without a flip, and the absolute getShort(0)
                // still reads the first two bytes.
                result = bufferGroupExiter.getShort(0);
                // Result 0 means this side left: the session closes and the ad hoc session is
                // reported gone. Result 1 is only logged. Any other value means the remote side
                // left.
                if (result == 0) {
                    MLog.i(TAG, "processMessage FRAME_REQ_ADHOC_GROUP_EXIT: 成功退出临时呼叫");
                    shutdown();
                    notifyAdHocSessionDisconnected(mAdHocGroupId);

                } else if (result == 1) {
                    MLog.i(TAG, "processMessage FRAME_REQ_ADHOC_GROUP_EXIT: 退出临时呼叫失败");
                } else {
                    // The whole frame, result bytes included, is parsed as JSON to pick up the
                    // group id. A parse failure keeps the old id, and the session still shuts
                    // down.
                    String groupData_ = new String(data, 0, data.length);
                    MLog.i(TAG, "processMessage FRAME_REQ_ADHOC_GROUP_EXIT callee_adhoc_exit: " + groupData_);
                    try {
                        JSONObject jsonObject = new JSONObject(groupData_);
                        this.mAdHocGroupId = jsonObject.getString("AdhocGroupID");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    shutdown();
                    notifyAdHocSessionDisconnected(mAdHocGroupId);
                }
                break;

            // Only heartbeat replies clear the unanswered count and stamp the receive time that
            // isSessionInTrouble uses.
            case FRAME_REQ_HB:
                notifyDataReceived();
                break;

            default:
                break;
        }

        return false;
    }




    /**
     * Updates the floor state from the message type: 1 granted (and audio sending resumes), 2
     * taken by getSpeakingId, 5 idle, 3 denied with a reason, 6 revoked with a reason. These
     * direct assignments do not move the old state into mPocTbcpLastState, unlike setPocTalkState.
     */
    @Override
    public void processTBCPMessage(TBCPMessage message) {

        MLog.d(TAG, "processTbcpMessage  " + this.getId() + ":"
                + message.getTbcpType());
        switch (message.getTbcpType()) {
            case 1:
                hasReleased = false;
                mPocTbcpState = PocTalkState.GRANTED;
                MLog.i(TAG, "processTBCPMessage: 1finish");
                break;
            case 2:
                mPocTbcpState = PocTalkState.TAKEN;
                this.takenUserId = message.getSpeakingId();
                MLog.i(TAG, "processTBCPMessage: token finish" + takenUserId);

                break;
            case 5:
                mPocTbcpState = PocTalkState.IDLE;
                this.lastTBCPEvent = TBCPEventType.IDLE;
                break;
            case 3:
                mDenyReasonCode = message.getReason();
                this.lastTBCPEvent = TBCPEventType.DENY;
                MLog.d(TAG, "Deny reason: " + mDenyReasonCode);
                break;
            case 6:
                mRevokeReasonCode = message.getReason();
                this.lastTBCPEvent = TBCPEventType.REVOKE;
                MLog.d(TAG, "revoke reason: " + mRevokeReasonCode);
                break;
        }

        // Every message, whatever its type, goes to the talk service after the local update.
        mIPocTalkService.handleNsqTBCP(getId(), message);
    }


    @Override
    public PocTalkState getPocTalkState() {
        return this.mPocTbcpState;
    }


    public PocTalkState getPocTalkLastState() {
        return this.mPocTbcpLastState;
    }

    /**
     * Keeps the state being replaced so getPocTalkLastState can report it.
     */
    @Override
    public void setPocTalkState(PocTalkState ts) {
        mPocTbcpLastState = mPocTbcpState;
        mPocTbcpState = ts;
    }


    @Override
    public TBCPEventType getLastTBCPEvent() {
        return this.lastTBCPEvent;
    }


    @Override
    public boolean isParticipant(String uri) {

        return this.mParticipants.contains(uri);

    }


    /**
     * Returns a snapshot copied under the list's lock, so later changes to the participant list do
     * not show up in it.
     */
    @Override
    public List<String> getParticipants() {
        List<String> list = new ArrayList<String>();
        synchronized (mParticipants) {
            list.addAll(this.mParticipants);
            return list;

        }
    }

    @Override
    public int getParticipantSize() {

        return mParticipants.size();
    }


    /**
     * Ends the ad hoc call once every callee has rejected or timed out. For example, "a,b,c" gives
     * 3, so one rejection plus two timeouts triggers shutdown. split drops trailing empty strings,
     * so "a,b," counts 2.
     */
    private void hangUpUnansweredSession() {
        if (mCalleeUserId != null) {
            mAllCalleeOnline = mCalleeUserId.split(",").length;
            MLog.i(TAG, "hangUpUnansweredSession: mAllCalleeOnline = " + mAllCalleeOnline);
            if ((mRejectionCount + mTimeoutCount) == mAllCalleeOnline) {
                shutdown();
                notifyAdHocSessionDisconnected(mAdHocGroupId);
            }
        }
    }

    /**
     * Sends a subscribe frame for group status when connected. Failures are swallowed, and the
     * reply is only logged in processMessage.
     */
    @Override
    public void subscribe() {

        MLog.d(TAG, "subscribeConferenceInfo");

        try {
            if (connection != null) {
                byte[] data = ConnectionUtils.subStatus();
                connection.sendBytes(data, data.length);
                MLog.i(TAG, "date[]  send");
            }

        } catch (Exception e) {

        }

    }

    /**
     * Sends the already built frame whole, using data.length as the byte count.
     */
    @Override
    public void sendAudio(byte[] data,int payLoadSize) {


        try {
            if (connection != null) {
                connection.sendBytes(data, data.length);
                MLog.i(TAG, "sendAudio: payload");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isVideoSession() {

        return isTmpVideoSession;
    }

    boolean isTmpVideoSession = false;

    @Override
    public void setVideoSessionFlag(boolean v) {

        isTmpVideoSession = v;
    }

    @Override
    public void unSubscribe() {
        MLog.d(TAG, "unSubscribeConferenceInfo");

        try {
            if (connection != null) {
                byte[] data = ConnectionUtils.unSubStatus();
                connection.sendBytes(data, data.length);
                MLog.i(TAG, "unSub[]  send");
            }

        } catch (Exception e) {
        }


    }

    /**
     * Sends the frame ConnectionUtils.ibs() builds if a connection exists; any exception is
     * swallowed. unIbs below sends its counterpart the same way.
     */
    @Override
    public void ibs() {
        try {
            if (connection != null) {
                byte[] data = ConnectionUtils.ibs();
                connection.sendBytes(data, data.length);
                MLog.i(TAG, "ibs  send");
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void unIbs() {
        try {
            if (connection != null) {
                byte[] data = ConnectionUtils.unIbs();
                connection.sendBytes(data, data.length);
                MLog.i(TAG, "unIbs  send");
            }

        } catch (Exception e) {

        }

    }

    /**
     * Feeds received audio to the player and recorder. When no player is attached and neither the
     * listener nor the speaker slot is taken, the first packet makes this session the listener.
     */
    @Override
    public void processInputAudio(byte[] data, int length) {
        MLog.i(TAG, "processInputAudio: mPlayer:" + mPlayer + ",mRecord:" + mRecord + ",length:" + length);
        if (mPlayer == null && mIpocNsqMainMangerService.getListener() == null && mIpocNsqMainMangerService.getSpeaker() == null) {
            mIpocNsqMainMangerService.setListener(this);
            if (mPlayer != null) {
                mPlayer.setPlayingSession(this);
            }
            // Audio that arrives while the floor is idle is treated as a taken floor. A type-2
            // message with the last known speaker id is built by hand and handed to the talk
            // service, as if the server had sent it.
            if (PocTalkState.IDLE.equals(mPocTbcpState)) {
                this.setPocTalkState(PocTalkState.TAKEN);
                TBCPMessage message = new TBCPMessage();
                message.setTbcpType((short) 2);
                message.setSpeakingId(this.takenUserId);
                mIPocTalkService.handleNsqTBCP(getId(), message);
            }
        }
        if (mPlayer != null) {
            mPlayer.addAudioData(data, length);
        }

        // The recording timestamp is read from the packet through RtpPacket, so the data is
        // expected to be in RTP form.
        if (mRecord != null) {
            RtpPacket packet = new RtpPacket(data, length, false);
            mRecord.write(data, 0, length, packet.getTimestamp());
        }

    }

    /**
     * Applies a conference-info JSON. Each "States" entry has an Id and a State: 1 and 2 add the
     * id, and 0, 3 and 4 remove it. 2 also announces that the call was answered, 3 counts a
     * rejection and 4 counts a ring timeout. Any other State value is ignored.
     */
    @Override
    public void parseConfInfoBody(JSONObject mConfInfoDic) {
        int mTp = 0;
        List<String> removeList = null;
        List<String> insertList = null;

        try {
            // A missing or non-integer "Full" is treated as 1, a full snapshot. Participants
            // absent from a full snapshot are then dropped silently, because only ids listed in
            // States are reported.
            mTp = mConfInfoDic.getInt("Full");
        } catch (JSONException e) {
            mTp = 1;
            MLog.d(TAG, "get tp exception " + e.toString());
        }

        if (mTp == 1) {
            // full snapshot: rebuild the participant list from scratch
            synchronized (mParticipants) {
                this.mParticipants.clear();
            }
        }
        try {

            // A missing "States" array throws, and the catch below skips all updates. A full
            // snapshot has still cleared the list by then.
            JSONArray mStatesDic = mConfInfoDic.getJSONArray("States");
            if (mStatesDic != null) {
                for (int i = 0; i < mStatesDic.length(); i++) {
                    JSONObject mSingleStateDic = mStatesDic.getJSONObject(i);
                    if (mSingleStateDic == null) {
                        continue;
                    }

                    String mIdStr = mSingleStateDic.getString("Id");

                    int s;
                    try {
                        // A missing State defaults to 1, so the id counts as present.
                        s = mSingleStateDic.getInt("State");
                    } catch (JSONException e) {

                        s = 1;
                        MLog.d(TAG, "get s exception " + e.toString());
                    }
                    // State values are checked with separate ifs, but each value matches at most
                    // one branch.
                    if (s == 1) {
                        if (insertList == null) {
                            insertList = new ArrayList<String>();
                        }
                        insertList.add(mIdStr);
                    }
                    if (s == 0) {
                        if (removeList == null) {
                            removeList = new ArrayList<String>();
                        }
                        removeList.add(mIdStr);
                    }
                    if (s == 2) {
                        if (insertList == null) {
                            insertList = new ArrayList<String>();
                        }
                        insertList.add(mIdStr);
                        accessToAnswer();
                    }
                    if (s == 3) {
                        if (removeList == null) {
                            removeList = new ArrayList<String>();
                        }
                        removeList.add(mIdStr);
                        this.mRejectionCount++;
                        mRejectionUserId = mIdStr;
                        refuseToAnswer();

                    }
                    if (s == 4) {
                        if (removeList == null) {
                            removeList = new ArrayList<String>();
                        }
                        removeList.add(mIdStr);
                        this.mTimeoutCount++;
                        mRemoteTimeoutUserId = mIdStr;
                        remoteRingingTimeout();
                    }
                }


            }
        } catch (JSONException e) {
            MLog.d(TAG, "get cis exception " + e.toString());
        }
        List<ConferenceInfoItem> cis = new ArrayList<ConferenceInfoItem>();
        List<String> unInvitedList = new ArrayList<String>();
        List<String> invitedList = new ArrayList<String>();
        synchronized (mParticipants) {
            // Removals are applied before insertions, so an id listed as both removed and added
            // ends up present. For example, [{a,0},{a,1}] leaves "a" in mParticipants and reports
            // nothing for it.
            if (removeList != null) {
                for (String item : removeList) {

                    this.mParticipants.remove(item);
                    if (!unInvitedList.contains(item)) {
                        unInvitedList.add(item);

                    }

                }
            }
            if (insertList != null) {
                for (String item : insertList) {
                    if (!this.mParticipants.contains(item)) {
                        this.mParticipants.add(item);
                    }
                    // invitedList collects ids added in this frame; an id that was also removed is
                    // dropped from unInvitedList instead.
                    if (!unInvitedList.contains(item)) {
                        invitedList.add(item);
                    } else {
                        // listed in both: the entry is neither reported as removed nor as added
                        unInvitedList.remove(item);
                    }
                }
            }
        }

        // Removed ids are reported with false and added ids with true. The call service is only
        // notified when at least one change is left.
        for (String idUri : unInvitedList) {
            ConferenceInfoItem conferenceInfoItem = new ConferenceInfoItem(idUri, false);
            cis.add(conferenceInfoItem);
        }

        for (String idUri : invitedList) {
            ConferenceInfoItem conferenceInfoItem = new ConferenceInfoItem(idUri, true);
            cis.add(conferenceInfoItem);
        }

        if (cis.size() > 0) {
            mIPocCallService.notifyConferenceInfo(this.getId(), cis);
        }

    }

    @Override
    public String getPocIdentity() {
        return this.topic;
    }

    @Override
    public void setPocIdentity(String topic) {
        this.topic = topic;
    }

    @Override
    public int getSessionLevel() {
        return this.mPocSessPriority;
    }

    @Override
    public void setSessionLevel(int pocSessPriority) {
        this.mPocSessPriority = pocSessPriority;
    }


    @Override
    public int getPocTBPriority() {
        return this.mPocTbPriority;
    }


    @Override
    public boolean setPocTBPriority(int pocTbPriority) {
        this.mPocTbPriority = pocTbPriority;
        return true;
    }


    @Override
    public String getPocTakenUid() {
        return this.takenUserId;
    }


    @Override
    public String getFromUri() {
        return mCallerUserId;
    }


    @Override
    public String getPocTakenUri() {
        if (this.takenUserId == null) {
            return null;
        } else {
            return this.takenUserId;
        }
    }


    /**
     * Reports trouble in two cases. First, more than three unanswered requests with no data for
     * over 20 s: with 4 pending and the last receive 25 s ago, this returns true. Second, a send
     * that came after the last receive when that receive is more than 150 s old.
     */
    @Override
    public boolean isSessionInTrouble() {
        long currTime = System.currentTimeMillis();
        MLog.d(TAG, "session in trouble?? " + mReqTalkNotResponseCount + ",mLastReceiveNSPTime=" + mLastReceiveNSPTime + ", mLastSendingNSPTime = " + mLastSendingNSPTime + ",currTime=" + currTime);
        if (mReqTalkNotResponseCount > 3) {
            if (!((mLastReceiveNSPTime + 20 * 1000) >= currTime)) {
                MLog.e(TAG, "session in trouble 1");
                return true;
            }
        }
        // Zero times count as values here. A session that has sent but never received (receive
        // time 0) with a current clock is in trouble.
        if (!(mLastSendingNSPTime <= mLastReceiveNSPTime || (mLastReceiveNSPTime + 150 * 1000) >= currTime)) {
            MLog.e(TAG, "session in trouble 2");
            return true;
        } else {
            return false;
        }


    }

    @Override
    public void updateAudioTrackStreamType() {
        mIpocNsqMainMangerService.updateAudioType();
    }

    @Override
    public void setRecord(Record r) {
        mRecord = r;
    }

    @Override
    public boolean hangUpCall() {
        MLog.i(TAG, "hangUpCall: is:" + this.roomId);
        shutdown();

        return true;
    }

    /**
     * Binds a player to this session only when going from no player to a player, and unbinds only
     * when going from a player to null. Replacing one player with another just swaps the
     * reference.
     */
    @Override
    public void setPlayer(INsqAudioPlayer player) {
        MLog.d(TAG, "setPlayer " + player);
        if (mPlayer != null && player ==null) {
            mPlayer.setPlayingSession(null);
        } else {
            if (player != null && mPlayer == null) {
                player.setPlayingSession(this);
            }

        }
        mPlayer = player;

    }

    @Override
    public void notifyDataReceived() {
        mReqTalkNotResponseCount = 0;
        mLastReceiveNSPTime = System.currentTimeMillis();
    }

    /**
     * Sends at most one heartbeat per 120 s. For example, a call 60 s after the previous one
     * returns false. The timestamp is updated even when there is no connection or the send fails,
     * so those attempts also start the 120 s wait.
     */
    @Override
    public boolean sendHeartBeat() {
        boolean ret = false;
        MLog.d(TAG, "sendHeartBeat " + String.valueOf(getClass()));
        if ((mLastHeartBeatTime > 0 && (System.currentTimeMillis() - mLastHeartBeatTime < 120 * 1000))) {
            return false;
        }
        try {
            if (connection != null) {
                byte[] data = ConnectionUtils.heartBeat();
                connection.sendBytes(data, data.length);
                ret = true;
                mLastSendingNSPTime = System.currentTimeMillis();
                // A heartbeat counts as unanswered until FRAME_REQ_HB arrives and
                // notifyDataReceived clears the count.
                mReqTalkNotResponseCount++;
                ret = true;
            }

        } catch (Exception e) {

        }
        mLastHeartBeatTime = System.currentTimeMillis();
        return ret;
    }

    @Override
    public PocSessionType getSessionType() {
        return this.sessionType;
    }

    @Override
    public void setSessionType(PocSessionType sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public String getToUri() {
        return this.topic;
    }

    @Override
    public String getRemoteTimeoutUserId() {
        return mRemoteTimeoutUserId;
    }

    @Override
    public String getRejectionUserId() {
        return mRejectionUserId;
    }

    /**
     * Ignores its argument and asks the main manager service to refresh the equalizer;
     * setEqualizer below does the same.
     */
    @Override
    public void setEqualizerEnable(boolean enable) {
        mIpocNsqMainMangerService.updateEqualizer();
    }

    @Override
    public void setEqualizer(int[] resArr) {
        mIpocNsqMainMangerService.updateEqualizer();
    }

    @Override
    public void updateDenoise() {

    }

    /**
     * Marks each id as NONE, but stops at the first id already CALLING, so the ids after it are
     * not added.
     */
    public void addInviteMembers(List<String> uids) {
        if (uids != null) {
            for (String uid : uids) {
                PocCallState type = mInviteList.get(uid);
                if (type != null && type == PocCallState.CALLING) {
                    return;
                } else {
                    synchronized (mInviteList) {
                        mInviteList.put(uid, PocCallState.NONE);
                    }
                }

            }
        }
    }


    /**
     * Turns bytes into lowercase hex as an unsigned number, so leading zero bytes are dropped:
     * {0x00, 0x0f} gives "f", and an empty array gives "0".
     */
    public static String bytes2hex01(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return bi.toString(16);
    }

    /**
     * Session events go out as app-wide broadcast intents carrying the event args and a sipCode of
     * 0.
     */
    private void broadcastPoCEvent(NgnPoCEventArgs args) {
        Intent intent = new Intent("NgnPoCEventArgs.ACTION_POC_SESSION_EVENT.SG");
        intent.putExtra("EXTRA_NgnEventArgs", args);
        intent.putExtra("sipCode", 0);
        NgnEngine.getInstance();
        NgnEngine.getContext().sendBroadcast(intent);
    }

    protected void broadcastRegistrationEvent(NgnRegistrationEventArgs args) {
        final Intent intent = new Intent("NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED.SG_SGS");
        intent.putExtra("EXTRA_NgnEventArgs", args);
        NgnEngine.getInstance();
        // broadcast intent
        NgnEngine.getContext().sendBroadcast(intent);
    }

    private void notifySessionDisconnected() {
        NgnPocSessionEventTypes eventType = NgnPocSessionEventTypes.SESSIONOUT;
        MLog.i(TAG, "notifySessionDisconnected = " + this.getId());
        broadcastPoCEvent(new NgnPoCEventArgs(this.getId(),
                eventType, null));
    }

    /**
     * The counter is already raised by the time this runs, so receivers can read
     * getRemoteTimeoutUserId. refuseToAnswer below works the same way with getRejectionUserId.
     */
    public void remoteRingingTimeout() {
        NgnPocSessionEventTypes eventType = NgnPocSessionEventTypes.REMOTE_RINGING_TIMEOUT;
        MLog.i(TAG, "notifySessionConnected = " + this.getId());
        broadcastPoCEvent(new NgnPoCEventArgs(this.getId(),
                eventType, null));
    }

    public void refuseToAnswer() {
        NgnPocSessionEventTypes eventType = NgnPocSessionEventTypes.REFUSE_TO_ANSWER;
        MLog.i(TAG, "notifySessionConnected = " + this.getId());
        broadcastPoCEvent(new NgnPoCEventArgs(this.getId(),
                eventType, null));
    }

    /**
     * Only ad hoc sessions announce that a callee answered; for other session types this only
     * logs.
     */
    public void accessToAnswer() {
        MLog.i(TAG, "accessToAnswer! sessionType = " + sessionType);
        if (sessionType == PocSessionType.adhoc) {
            NgnPocSessionEventTypes eventType = NgnPocSessionEventTypes.ACCESS_TO_ANSWER;
            MLog.i(TAG, "notifySessionConnected = " + this.getId());
            broadcastPoCEvent(new NgnPoCEventArgs(this.getId(),
                    eventType, null));
        }
    }

    /**
     * Sends the ad hoc exit with the caller, callee and group id stored from the FRAME_TYPE_ADHOC
     * frame. The server's answer arrives as FRAME_REQ_ADHOC_GROUP_EXIT.
     */
    @Override
    public void exitAdHoc() {

        byte[] exitAdhoc = ConnectionUtils.exitAdhoc(mCallerUserId, mCalleeUserId, mAdHocGroupId);
        try {
            if (connection != null) {
                connection.sendBytes(exitAdhoc, exitAdhoc.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MLog.i(TAG, "exitAdHoc: mCallerUserId = " + mCallerUserId + ", mCalleeUserId = " + mCalleeUserId + ", mAdHocGroupId = " + mAdHocGroupId);
    }


    /**
     * Sends this side's answer state for the ad hoc invite, using the same three ids as exitAdHoc.
     */
    @Override
    public void respondToAdHoc(Short state) {
        byte[] exitAdhoc = ConnectionUtils.respondToAdhoc(mCallerUserId, mCalleeUserId, mAdHocGroupId, state);
        try {
            if (connection != null) {
                connection.sendBytes(exitAdhoc, exitAdhoc.length);
                MLog.i(TAG, "respondToAdHoc: mCallerUserId = " + mCallerUserId + ", mCalleeUserId = " + mCalleeUserId + ", mAdHocGroupId = " + mAdHocGroupId + ", state = " + state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Wraps captured audio in a payload frame and sends it, unless the floor has been released.
     * The audio is recorded locally as well.
     */
    @Override
    public void onDataAvailable(byte[] byte_data_, int bufferLength) {
        // payload frame type; one2one sessions use their own type
        int type = 1412;

        if (!hasReleased) {
            PocSessionType sessionType = this.sessionType;
            // One-to-one sessions use frame type 1402 instead of 1412. The local copy hides the
            // field but holds the same value.
            if (sessionType == PocSessionType.one2one) {
                type = 1402;
                MLog.i(TAG, "onDataAvailable: one2one send is");
            }
            MLog.i(TAG, "onDataAvailable " + bufferLength);

            byte[] bs = ConnectionUtils.payLoad(type, byte_data_, bufferLength);
            this.sendAudio(bs,bs.length);

            if (mRecord != null) {
                RtpPacket pkt = new RtpPacket(byte_data_, bufferLength, false);
                mRecord.write(byte_data_, 0, bufferLength, pkt.getTimestamp());
            }

        } else {
            MLog.i(TAG, "onDataAvailable hasReleased");
        }

    }


    @Override
    public void setDenyReasonCode(int denyReasonCode) {
        this.mDenyReasonCode = denyReasonCode;

    }


    @Override
    public void setRevokeReasonCode(int revokeReasonCode) {
        this.mRevokeReasonCode = revokeReasonCode;
    }


    /**
     * The given id is reduced with NgnUriUtils.getUserName before the lookup, because
     * NsqSessionMgr.mTopicMap is keyed by the bare group id. Nothing is broadcast when no session
     * is registered under it.
     */
    private void notifyAdHocSessionDisconnected(String toUri) {
        NgnPocSessionEventTypes eventType = NgnPocSessionEventTypes.SESSIONOUT;
        toUri = NgnUriUtils.getUserName(toUri);
        NsqSession adHocNsqSession = NsqSessionMgr.mTopicMap.get(toUri);
        if (adHocNsqSession != null) {
            // Clears this session's connection, and marks the session found in the map as
            // TERMINATED.
            connection = null;
            adHocNsqSession.mState = PocInviteState.TERMINATED;
            MLog.i(TAG, "notifyAdHocSessionDisconnected = " + adHocNsqSession.getId() + ", adHocNsqSession.connId == " + adHocNsqSession.connId);
            broadcastPoCEvent(new NgnPoCEventArgs(adHocNsqSession.getId(),
                    eventType, null));
        }
    }

    private void notifySessionConnected() {
        NgnPocSessionEventTypes eventType = NgnPocSessionEventTypes.SESSIONIN;
        MLog.i(TAG, "notifySessionConnected = " + this.getId());
        broadcastPoCEvent(new NgnPoCEventArgs(this.getId(),
                eventType, null));
    }

    /**
     * Called with a connection id, which it does not check. It broadcasts SESSIONOUT, drops the
     * connection without closing it here, and sets the session to TERMINATED.
     */
    @Override
    public void removeConnection(String connId) {
        this.notifySessionDisconnected();
        this.connection = null;
        mState = PocInviteState.TERMINATED;
        MLog.i(TAG, "removeConnection: removed is finished");
    }

    @Override
    public String toString() {
        return "NsqSession(" + topic + ", " + channel + "," + getId() + ")";
    }
}
