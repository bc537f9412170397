/*
 * Wraps a native call session as a push-to-talk (PoC) SIP invite session. The factory methods
 * create outgoing or incoming instances and register them in the shared sSessions map, keyed by
 * session id, and the static helpers scan that map under its lock. Each instance keeps its
 * talk-burst (TBCP) flags and priorities in fields and mirrors them into the native media session
 * manager once one exists. It copies them into an ActionConfig when placing adhoc, chat,
 * prearranged or one-to-one calls. setState attaches the audio proxy producer and consumer, then
 * re-applies the stored talk and listen choices to them. Header parsers fill identity, display
 * name, remote session id and session type from incoming headers, and RTCP send and receive
 * timestamps feed the trouble and heartbeat checks.
 */
package org.fenvavia.ngn.sip;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.text.format.DateUtils;
import android.util.Base64;

import com.android.logger.MLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.media.NgnProxyAudioConsumer;
import org.fenvavia.ngn.media.NgnProxyAudioProducer;
import org.fenvavia.ngn.media.NgnProxyPlugin;
import org.fenvavia.ngn.media.NgnProxyPluginMgr;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.call.PocInviteState;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.talk.PocTalkState;
import org.fenvavia.poc.talk.Record;
import org.fenvavia.poc.talk.TBCPEventType;
import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.Codec;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.ProxyPlugin;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SipUri;
import org.fenvavia.tinyWRAP.T140Callback;
import org.fenvavia.tinyWRAP.T140CallbackData;
import org.fenvavia.tinyWRAP.tmedia_bandwidth_level_t;
import org.fenvavia.tinyWRAP.tmedia_qos_strength_t;
import org.fenvavia.tinyWRAP.tmedia_qos_stype_t;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.tmedia_tbcp_ack_reason_code_type_t;
import org.fenvavia.tinyWRAP.tmedia_tbcp_event_type_t;
import org.fenvavia.tinyWRAP.tmedia_tbcp_request_priority_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

/**
 * Builds on NgnInviteSession, whose static sSessions map, mSipStack, mState, hold flags and
 * observer notification are used throughout. Every operation that reaches the network goes through
 * the final mSession native handle.
 */
public class NgnPocSession extends NgnInviteSession {
    /**
     * Command codes passed to sendRtcpCommand and sendTBCPCommand. Of these, only
     * RTCP_COMMAND_INVITE is sent from this class, by doInviteMembers.
     */
    public static final int RTCP_COMMAND_INVITE          = 101;
    public static final int RTCP_COMMAND_INVITE_STATUS   = 103;
    public static final int RTCP_COMMAND_COMMON_INFO     = 301;
    public static final int RTCP_COMMAND_SUBSCRIBE_NOTIFY= 202;
    /**
     * Counts every requestTBCP call. Unlike mReqTalkNotResponseCount, received RTCP does not reset
     * it; only setRequestTrytime changes it.
     */
    private              int requestTrytime = 0;
    /**
     * Set only for T140 media types and null otherwise. setState hands it to mSession once the
     * call connects and clears it again on termination.
     */
    private final NgnT140Callback mT140Callback;
    /**
     * For outgoing sessions the constructor creates this native handle from the stack; for
     * incoming ones it is the handle the stack delivered.
     */
    private final CallSession mSession;
    private final INgnConfigurationService mConfigurationService;
    /**
     * Audio proxy plugins found through the media session manager by
     * initializeConsumersAndProducers. Both stay null until then, so every method touching them
     * checks for null first.
     */
    private NgnProxyAudioProducer mAudioProducer;
    private NgnProxyAudioConsumer mAudioConsumer;
    /**
     * Sequence number for RTCP commands. doInviteMembers sends the current value and then
     * increments it, so each invite batch carries a new number.
     */
    private long cseq;
    /**
     * Becomes true once initializeConsumersAndProducers finds a media manager. From then on that
     * method returns true without searching again.
     */
    private boolean mConsumersAndProducersInitialzed;
    /**
     * Last mute state read back from the producer. isMicrophoneMute uses it only while no producer
     * exists.
     */
    private boolean mMuteOn;
    private boolean mSpeakerOn;
    /**
     * Wanted talk and listen states. They are stored even when no plugin exists, so setState can
     * re-apply them after the plugins are attached.
     */
    private boolean mCanTalk;
    private boolean mCanListen;
    private boolean mRtcpPortChanged = false;
    /**
     * Maps each invitee URI to its invite state: NONE while waiting to be sent, CALLING once
     * doInviteMembers has sent it, then CONNECTED or DISCONNECTED from handleInviteStatus.
     */
    private Map<String, PocCallState> mInviteList = new HashMap<String, PocCallState>();
    protected SipUri mTakenContact;
    protected String mTakenDisplayName;
    protected String mPocIdentity;
    protected String mPocIdentityTelNum;
    protected String mPocIdentityName = null;
    protected String mPocRemoteSessionId;
    /**
     * Session kind. The make* calls set it, or it is parsed from the session parameter of the
     * Contact or identity header.
     */
    protected PocSessionType mPocSessionType = PocSessionType.normal;
    protected boolean mIsPocFocus;
    protected int mDenyReasonCode;
    protected int mRevokeReasonCode;
    protected boolean mIsPocSessLock;
    /**
     * Cached TBCP flags and priorities. The getters prefer the value stored in the media manager
     * and fall back to these while none exists; ApplyPocTbcpMediaParam copies these into outgoing
     * call configs.
     */
    protected boolean mIsPocTbGranted;
    protected boolean mIsPocQueuing;
    protected boolean mIsPocTimeStamp;
    protected int mPocTbPriority;
    protected int mPocSessPriority;
    /**
     * Current and previous talk state. setPocTalkState moves the current value into the last-state
     * field before storing the new one.
     */
    protected PocTalkState mPocTbcpState = PocTalkState.NONE;
    protected PocTalkState mPocTbcpLastState = PocTalkState.NONE;
    protected TBCPEventType mLastTbcpEvent = TBCPEventType.INIT;
    protected String mPocOwnerGroupName;
    protected String mPocOwnerGroupType;
    protected int mGroupMemberCount;
    protected String mReferredByUri;
    protected String mReferredByName;
    protected String mFromName;
    /**
     * Talk-burst start and end times in milliseconds, stamped by setState(PocTalkState).
     */
    protected long mTalkStartTime = 0;
    protected long mTalkEneTime = 0;
    /**
     * Id of the conference-info subscription session. -1 means none, and only values above 0 are
     * looked up.
     */
    private long mSubscribeSessionId = -1;
    /**
     * Participant URIs, guarded by synchronizing on the list itself. setParticipants and
     * setState(INCALL) add the local user.
     */
    private List<String> mParticipants = new ArrayList<String>();
    /**
     * Conference-info version. It stays -1 until setConferenceInfoVersion stores one.
     */
    private int mConfInfoVersion = -1;
    //internal heartbeat
    private int mReqTalkNotResponseCount= 0;
    /**
     * Heartbeat bookkeeping. requestTBCP and releaseTBCP stamp the send time;
     * notifyRtcpDataReceived stamps the receive time and zeroes the unanswered-request count.
     * isSesionInTrouble and isSessionHBComfirmed then compare these values.
     */
    private long mLastSendingRTCPTime   = 0;
    private long mLastReceiveRTCPTime   = 0;
    //client request time for TB
    private long mLastRequestTbcpTime   = 0;
    //ui time
    private long mConnectedTime         = 0;
    // last time updating session
    private long mLastSessionUpdateTime = 0;
    /**
     * Target URIs for makeOne2One. That method iterates and indexes this list, so it must be set
     * to a non-null list first.
     */
    private List<String> mAdhocList     = null;
    private Context mContext;
    /**
     * Creates a new PoC session
     *
     * @param sipStack
     * @param session
     * @param mediaType
     * @param state
     */
    protected NgnPocSession(NgnSipStack sipStack, CallSession session,
                            NgnMediaType mediaType, InviteState state) {
        // super.init runs only after the media type is stored, and the session timer and QoS
        // settings are pushed to mSession after the SigComp id is set.
        super(sipStack);
        // A null session means the call is outgoing, so a new native CallSession is created on the
        // same stack.
        mSession = (session != null) ? session : new CallSession(sipStack); // "session"
        // is null for outgoing sessions
        mMediaType = mediaType;
        mConfigurationService = NgnEngine.getInstance().getConfigurationService();
        
        // initialize outgoing/incoming session
        super.init();
        super.setSigCompId(sipStack.getSigCompId());
        
        // Sip session timers
        if (mConfigurationService.getBoolean(
                "QOS_USE_SESSION_TIMERS.NgnConfigurationEntry",
                false)) {
            // Session timers are applied only when enabled in configuration, using an interval of
            // 3600 and refresher "uac" when those entries are absent; update repeats this before
            // each refresh. The QoS type and strength that follow are always applied, parsed by
            // name from configuration strings with library defaults.
            mSession
                             .setSessionTimer(
                                     mConfigurationService
                                             .getInt("QOS_SIP_CALLS_TIMEOUT.NgnConfigurationEntry",
                                                     3600),
                                     mConfigurationService
                                             .getString("QOS_REFRESHER.NgnConfigurationEntry",
                                                     "uac"));
        }
        // QoS
        mSession.setQoS(tmedia_qos_stype_t
                                         .valueOf(mConfigurationService
                                                 .getString("QOS_PRECOND_TYPE.NgnConfigurationEntry",
                                                         NgnConfigurationEntry.DEFAULT_QOS_PRECOND_TYPE)),
                                 tmedia_qos_strength_t
                                         .valueOf(mConfigurationService
                                                 .getString(
                                                         "QOS_PRECOND_STRENGTH.NgnConfigurationEntry",
                                                         NgnConfigurationEntry.DEFAULT_QOS_PRECOND_STRENGTH)));
        
        // Only PoC media gets talk-burst defaults: no queuing, lock, granted flag or timestamp,
        // talk-burst priority 1 and session priority 0. These go through the setters, so they land
        // in the cached fields and also in the media manager if one already exists.
        if (mediaType == NgnMediaType.PoC) {
            setPocQueuing(false);
            setPocSessLock(false);
            setPocTBGranted(false);
            setPocTimeStamp(false);
            setPocTBPriority(1);
            setPocSessPriority(0);
        }
        // The text callback exists only for T140 media. The initial state is set last, after the
        // callback and defaults are in place, because the INCOMING and INPROGRESS branches of
        // setState look up the audio plugins.
        if (NgnMediaType.isT140Type(getMediaType())) {
            mT140Callback = new NgnT140Callback(this);
        } else {
            mT140Callback = null;
        }
        
        // set initial state
        setState(state);
    }
    
    /**
     * T140 text callback bound to its owning session. ondata only logs and returns 0, so received
     * text is not passed on to the session.
     */
    static class NgnT140Callback extends T140Callback {
        final NgnPocSession mPocSession;
        NgnT140Callback(NgnPocSession pocSession) {
            mPocSession = pocSession;
        }
        
        @Override
        public int ondata(T140CallbackData eventObj) {
            MLog.i("NgnT140Callback", "ondata");
            return 0;
        }
    }
    
    /**
     * Maps the session kind to the integer that callPoc expects: normal 0, one2one 1, adhoc 2,
     * prearranged 3 and chat 4. Any other value also yields 0.
     */
    private int SessionTypeToInt(PocSessionType sessionType) {
        switch (sessionType) {
            case one2one:
                return 1;
            case adhoc:
                return 2;
            case prearranged:
                return 3;
            case chat:
                return 4;
            case normal:
            default:
                return 0;
        }
    }
    
    /**
     * Guards network operations: true only when a stack is attached and in STARTED state. Accept,
     * hang up and TBCP requests return false otherwise.
     */
    private boolean checkStackStatus() {
        return (mSipStack != null && (mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED));
    }
    
    /**
     * Creates an outgoing PoC session
     *
     * @param sipStack
     * @param mediaType
     * @return
     */
    public static NgnPocSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        // The session is built and put into sSessions under its lock, keyed by getId(). It starts
        // in INPROGRESS, whose setState branch tries to attach the audio plugins. Its PoC identity
        // is still null here, so the logged identity is null; only the make* calls set it.
        synchronized (sSessions) {
            final NgnPocSession session = new NgnPocSession(sipStack, null,
                    mediaType, InviteState.INPROGRESS);
            long sessionid = session.getId();
            sSessions.put(sessionid, session);
            MLog.i("NgnpocSession", "createOutgoingSession :" + session.getPocIdentity());
            return session;
        }
    }
    
    /**
     * Deletes the native media manager held by the base class and clears the reference. setState
     * runs this when the call reaches TERMINATING or TERMINATED.
     */
    private void deInitializeMediaSession() {
        if (mMediaSessionMgr != null) {
            mMediaSessionMgr.delete();
            mMediaSessionMgr = null;
        }
    }
    
    /**
     * Returns the first session other than exceptId that is active and held neither locally nor
     * remotely, or null. The order follows the map's iteration.
     */
    public static IPocSession getFirstActiveCallAndNot(long exceptId) {
        Iterator<Map.Entry<Long, NgnInviteSession>> it = sSessions.entrySet()
                                                              .iterator();
        NgnInviteSession session;
        while (it.hasNext()) {
            session = it.next()
                        .getValue();
            if (session.getId() == exceptId) {
                continue;
            }
            // A session counts only if it is active and held on neither side. An active call on
            // local or remote hold is passed over.
            if (session.isActive() && !session.isLocalHeld()
                    && !session.isRemoteHeld()) {
                return session;
            }
        }
        return null;
    }
    
    /**
     * Builds a new list of the sessions in INCALL state under the lock, so callers can iterate it
     * without holding sSessions.
     */
    public static List<IPocSession> getInCallSessions() {
        synchronized (sSessions) {
            List<IPocSession> avSessions = new ArrayList<IPocSession>();
            for (NgnInviteSession session : sSessions.values()) {
                if (session.getState() == InviteState.INCALL) {
                    avSessions.add(session);
                }
            }
            return avSessions;
        }
    }
    
    public static int getSessionSize() {
        synchronized (sSessions) {
            return sSessions.size();
        }
    }
    
    /**
     * Pauses the audio consumer of every other PoC session so that only the session being resumed
     * plays. With one registered session there is nothing else to pause.
     */
    public static void handleDelayPausedAudio(long exceptsessionid) {
        synchronized (sSessions) {
            if (sSessions.size() == 1) {
                return;
            }
            
            for (NgnSipSession session : sSessions.values()) {
                // The exact-class test skips other session types and any subclass of this one.
                if (session.getId() != exceptsessionid && session.getClass() == NgnPocSession.class) {
                    NgnPocSession ngnSession = (NgnPocSession) session;
                    NgnProxyAudioConsumer audioConsumer = ngnSession.getAudioConsumer();
                    if (audioConsumer != null) {
                        audioConsumer.pauseAtOnce();
                    }
                }
            }
        }
        
    }
    
    /**
     * True as soon as any registered session reports isActive; false for an empty map.
     */
    public static boolean hasActiveSession() {
        synchronized (sSessions) {
            for (NgnInviteSession session : sSessions.values()) {
                if (session.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public static boolean hasSession(long id) {
        synchronized (sSessions) {
            return sSessions.containsKey(id);
        }
    }
    
    /**
     * Looks up the native audio consumer and producer proxies through the media manager and maps
     * them to their Java NgnProxyPlugin objects by id, tagging each with this session's id. It
     * returns false only when no media manager exists yet and leaves the flag unset, so a later
     * state change retries. Non-audio media types skip the lookup but still count as initialized.
     */
    private boolean initializeConsumersAndProducers() {
        if (!mConsumersAndProducersInitialzed) {
            MLog.i("ngnpocsession",
                    "initializeConsumersAndProducers " + getId());
            final MediaSessionMgr mediaSessionMgr = getMediaSessionMgr();
            if (mediaSessionMgr == null) {
                return false;
            }
            MLog.i("ngnpocsession", "initializeConsumersAndProducers 1111");
            if (NgnMediaType.isAudioType(mMediaType)) {
                MLog.i("ngnpocsession", "initializeConsumersAndProducers 222");
                final ProxyPlugin aConsumer = mediaSessionMgr
                        .findProxyPluginConsumer(twrap_media_type_t.twrap_media_audio);
                if (aConsumer != null) {
                    MLog.i("ngnpocsession",
                            "initializeConsumersAndProducers 333");
                    final NgnProxyPlugin plugin = NgnProxyPluginMgr
                            .findPlugin(aConsumer.getId());
                    if (plugin != null) {
                        MLog.i("ngnpocsession",
                                "initializeConsumersAndProducers 444");
                        // The plugin registered under the consumer's id is cast, so it must be an
                        // NgnProxyAudioConsumer; any other plugin type would throw
                        // ClassCastException.
                        mAudioConsumer = (NgnProxyAudioConsumer) plugin;
                        mAudioConsumer.setSipSessionId(super.getId());
                    }
                }
                
                final ProxyPlugin aProducer = mediaSessionMgr
                        .findProxyPluginProducer(twrap_media_type_t.twrap_media_audio);
                if (aProducer != null) {
                    MLog.i("ngnpocsession",
                            "initializeConsumersAndProducers 555");
                    final NgnProxyPlugin plugin = NgnProxyPluginMgr
                            .findPlugin(aProducer.getId());
                    if (plugin != null) {
                        MLog.i("ngnpocsession",
                                "initializeConsumersAndProducers 666");
                        mAudioProducer = (NgnProxyAudioProducer) plugin;
                        mAudioProducer.setSipSessionId(super.getId());
                        // The producer starts muted unless talking was already enabled, so no
                        // audio is sent before enableTalk(true).
                        mAudioProducer.setOnMute(!mCanTalk);
                    }
                }
            }
            
            mConsumersAndProducersInitialzed = true;
            return true;
        } else {
            MLog.i("ngnpocsession", "already init " + getId());
            return true;
        }
    }
    
    /**
     * Treats every message as a PoC message.
     *
     * @param message
     * @return
     */
    public static boolean isPoCMessage(final SipMessage message) {
        return true;
    }
    
    /**
     * Sends T.140 text only on a connected T.140 session; any failed check returns false. A null
     * or empty phrase sends just the type marker.
     */
    private boolean sendT140Data(tmedia_t140_data_type_t type, String phrase) {
        if (isConnected()) {
            if (NgnMediaType.isT140Type(getMediaType())) {
                if (NgnStringUtils.isNullOrEmpty(phrase)) {
                    return mSession.sendT140Data(type);
                } else {
                    try {
                        // Encodes the phrase as UTF-8 into a direct buffer sized in bytes rather
                        // than characters, so "héllo" gives 6 bytes. An encoding error falls
                        // through to false.
                        byte[] bytes = phrase.getBytes("UTF-8");
                        ByteBuffer buffer = ByteBuffer
                                .allocateDirect(bytes.length);
                        buffer.put(bytes);
                        return mSession.sendT140Data(type, buffer,
                                buffer.capacity());
                    } catch (UnsupportedEncodingException e) {
                    
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Copies the registered sessions under the lock, then shuts each one down outside it. This way
     * the lock is not held during each shutdown and the loop does not iterate the live map.
     */
    public static void shutdownAllSilently() {
        List<NgnInviteSession> sessions = new ArrayList<NgnInviteSession>();
        synchronized (sSessions) {
            sessions.addAll(sSessions.values());
        }
        for (NgnInviteSession session : sessions) {
            if (session != null) {
                if (session.getState() != InviteState.TERMINATED
                        || session.getState() != InviteState.TERMINATING) {
                    session.shutdownSilently();
                }
            }
        }
        sessions.clear();
    }
    
    /**
     * Takes an incoming PoC session (from network to stack)
     *
     * @param sipStack
     * @param session
     * @param sessionmediaType
     * @param message
     * @return
     */
    public static NgnPocSession takeIncomingSession(NgnSipStack sipStack,
                                                    CallSession session, twrap_media_type_t sessionmediaType,
                                                    final SipMessage message) {
        // An unsupported native media type converts to NgnMediaType.None. No session is created or
        // registered in that case, and the caller gets null.
        final NgnMediaType mediaType = NgnMediaType
                .ConvertFromNative(sessionmediaType);
        if (mediaType != NgnMediaType.None) {
            synchronized (sSessions) {
                final NgnPocSession ngnSession = new NgnPocSession(sipStack,
                        session, mediaType, InviteState.INCOMING);
                if (message != null) {
                    // "f" is the compact form of the From header in SIP, so the remote party
                    // becomes the caller.
                    ngnSession.setRemotePartyUri(message
                            .getSipHeaderValue("f"));
                }
                long sessionid = ngnSession.getId();
                sSessions.put(sessionid, ngnSession);
                return ngnSession;
            }
        } else {
            return null;
        }
    }
    
    /**
     * When adaptive echo tail is enabled (default true), derives the audio "echo-tail" value from
     * the recorder's minimum buffer: buffer bytes times 1000, divided by the sample rate, then
     * doubled and floored at 200. A 1280-byte buffer at 8000 Hz gives 160, doubled to 320; 640
     * bytes gives 80, doubled to 160, then raised to 200. A null codec, a non-positive rate, or a
     * channel count other than 1 or 2 leaves the value unchanged.
     */
    private void updateEchoTail() {
        if (mConfigurationService.getBoolean(
                "GENERAL_USE_ECHO_TAIL_ADAPTIVE.NgnConfigurationEntry",
                true)) {
            final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
            if (mediaMgr != null) {
                final Codec codec = mediaMgr
                        .producerGetCodec(twrap_media_type_t.twrap_media_audio);
                if (codec == null) {
                    return;
                }
                final int sampling_rate = codec.getAudioSamplingRate();
                final int channels = codec.getAudioChannels();
                if (sampling_rate <= 0) {
                    return;
                }
                if (channels != 1 && channels != 2) {
                    return;
                }
                // FIXME: Encode frame duration too
                int echo_tail = (1000 * AudioRecord.getMinBufferSize(sampling_rate,
                        (channels == 1) ? AudioFormat.CHANNEL_IN_MONO
                                : AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT))
                        / sampling_rate;
                // Doubling and the 200 floor also cover a negative error return from
                // getMinBufferSize, which ends up as 200.
                echo_tail <<= 1;
                if (echo_tail < 200) {
                    echo_tail = 200;
                }
                mediaMgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio,
                        "echo-tail", echo_tail);
            }
        }
    }
    
    /**
     * Copies the cached TBCP flags (as 0 or 1) and priorities into the call config. Values set
     * before any media manager exists thus reach the native call through the ActionConfig passed
     * to call or callPoc.
     */
    public void ApplyPocTbcpMediaParam(ActionConfig config) {
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "queuing", mIsPocQueuing ? 1 : 0);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "poc_lock", mIsPocSessLock ? 1 : 0);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "tb_granted", mIsPocTbGranted ? 1 : 0);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "timestamp", mIsPocTimeStamp ? 1 : 0);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "tb_priority", mPocTbPriority);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "poc_sess_priority", mPocSessPriority);
    }
    
    /**
     * Always reports true; setState calls it when the call connects.
     */
    public boolean QueryTBCPState() {
        return true;
    }
    
    public void StopProducerCallback() {
        if (mAudioProducer != null) {
            mAudioProducer.stopCallback();
        }
    }
    
    /**
     * Accepting needs a started stack and an active session; if either check fails, the native
     * accept is not attempted.
     */
    public boolean acceptCall() {
        if (checkStackStatus()) {
            return super.isActive() && mSession.accept();
        }
        return false;
    }
    
    public boolean acceptCallTransfer() {
        return super.isActive() && mSession.acceptTransfer();
    }
    
    /**
     * Queues one URI as NONE unless it is already CALLING, in which case the entry is left as it
     * is. A URI in CONNECTED or DISCONNECTED state is reset to NONE and will be invited again.
     */
    public void addInviteMembers(String uri) {
        PocCallState state = null;
        state = mInviteList.get(uri);
        if (null != state && state == PocCallState.CALLING) {
            return;
        }
        synchronized (mInviteList) {
            mInviteList.put(uri, PocCallState.NONE);
        }
    }
    
    /**
     * Does the same for each URI, but a CALLING entry ends the whole loop, so URIs after it in the
     * list are not queued. A null list is ignored.
     */
    public void addInviteMembers(List<String> uris) {
        if (null == uris) {
            return;
        }
        
        PocCallState state = null;
        for (String uri : uris) {
            state = mInviteList.get(uri);
            if (null != state && state == PocCallState.CALLING) {
                return;
            }
            synchronized (mInviteList) {
                mInviteList.put(uri, PocCallState.NONE);
            }
            
        }
    }
    
    /**
     * Sends one invite command covering every entry still in NONE and returns their URIs. It
     * returns null when the list is empty or nothing was pending. Entries are copied under the
     * lock, so building the body and sending happen without holding it.
     */
    public List<String> doInviteMembers() {
        List<String> invitees = null;
        Set<Map.Entry<String, PocCallState>> copyInvites;
        synchronized (mInviteList) {
            Set<Map.Entry<String, PocCallState>> participants = mInviteList
                    .entrySet();
            if (participants == null || participants.size() == 0) {
                copyInvites = null;
            } else {
                copyInvites = new HashSet<Map.Entry<String, PocCallState>>();
                copyInvites.addAll(participants);
            }
            if (copyInvites == null) {
                return invitees;
            }
        }
        // The body is JSON made of user names. Entries sip:100@h (NONE), sip:101@h (CALLING) and
        // sip:102@h (NONE) give {"ids":["100","102"]} in set order, and both sent entries become
        // CALLING. If nothing is pending, {"ids":[]} is still sent.
        if (copyInvites.size() > 0) {
            StringBuilder contentbody = new StringBuilder();
            contentbody.append("{\"ids\":[");
            String uri;
            int nbCalling = 0;
            PocCallState state;
            for (Map.Entry<String, PocCallState> entry : copyInvites) {
                uri = entry.getKey();
                state = entry.getValue();
                if (state != PocCallState.NONE) {
                    continue;
                }
                // A comma goes before every name except the first, using nbCalling as the counter.
                if (nbCalling++ > 0) {
                    contentbody.append(',');
                }
                // Only the user part of each URI goes into the body; the host is dropped.
                contentbody.append("\"" + new SipUri(uri).getUserName()
                        + "\"");
                state = PocCallState.CALLING;
                synchronized (mInviteList) {
                    mInviteList.put(uri, state);
                }
                if (invitees == null) {
                    invitees = new ArrayList<String>();
                }
                invitees.add(uri);
            }
            contentbody.append("]}");
            // The current cseq is sent and then incremented, so the next batch uses a new sequence
            // number.
            sendRtcpCommand(cseq++, RTCP_COMMAND_INVITE, contentbody.toString());
        }
        return invitees;
    }
    
    /**
     * Resuming playback needs an attached consumer, an INCALL session and another party holding
     * the floor (TAKEN); other sessions are paused first. Disabling always pauses. The flag is
     * stored either way, so setState can re-apply it once the consumer is attached.
     */
    @Override
    public void enableListen(boolean enable) {
        if (mAudioConsumer != null) {
            if (enable) {
                if (getState() == InviteState.INCALL && getPocTalkState() == PocTalkState.TAKEN) {
                    NgnPocSession.handleDelayPausedAudio(getId());
                    mAudioConsumer.resumeCallback();
                }
            } else {
                mAudioConsumer.pauseCallback();
            }
        }
        mCanListen = enable;
        if (enable) {
            sendSilentPacket();
        }
    }

    /**
     * Mutes the producer when talking is disabled. Without a producer only mCanTalk changes, and
     * setState re-applies it later.
     */
    @Override
    public void enableTalk(boolean enable) {
        setMicrophoneMute(!enable);
        mCanTalk = enable;
    }
    
    @Override
    public void exitAdHoc() {
    
    }
    
    /**
     * This IPocSession method returns null. The list stored by setAdhocList is read through
     * getAdhocList instead.
     */
    @Override
    public List<String> getAdHocList() {
        return null;
    }
    
    public List<String> getAdhocList() {
        return mAdhocList;
    }
    
    public NgnProxyAudioConsumer getAudioConsumer() {
        return mAudioConsumer;
    }
    
    public NgnProxyAudioProducer getAudioProducer() {
        return mAudioProducer;
    }
    
    @Override
    public long getConferenceInfoId() {
        return mSubscribeSessionId;
    }
    
    public int getConferenceInfoVersion() {
        return mConfInfoVersion;
    }
    
    public long getConnectedTime() {
        return mConnectedTime;
    }
    
    public Context getContext() {
        return mContext;
    }
    
    @Override
    public int getDenyReasonCode() {
        return mDenyReasonCode;
    }
    
    public boolean getIsFocus() {
        return mIsPocFocus;
    }
    
    public long getLastSessionUpdateTime() {
        return mLastSessionUpdateTime;
    }
    
    @Override
    public TBCPEventType getLastTBCPEvent() {
        return mLastTbcpEvent;
    }
    
    /**
     * Picks the media session id of the active direction: the consumer's while another party talks
     * (TAKEN), the producer's in GRANTED. It returns -1 in other states or when that plugin is
     * null.
     */
    public int getMediaSessionId() {
        MLog.i("getMediaSessionId",
                "NgnPocSession getMediaSessionId state =" + mPocTbcpState);
        if (PocTalkState.TAKEN.equals(mPocTbcpState)) {
            return mAudioConsumer != null ? mAudioConsumer.getMediaSessionId()
                    : -1;
        } else if (PocTalkState.GRANTED.equals(mPocTbcpState)) {
            return mAudioProducer != null ? mAudioProducer.getMediaSessionId()
                    : -1;
        } else {
            return -1;
        }
    }
    
    @Override
    public int getParticipantSize() {
        return mParticipants.size();
    }
    
    /**
     * Returns a copy made under the list's lock, so callers may keep or change it freely.
     */
    @Override
    public List<String> getParticipants() {
        List<String> copyParts = new ArrayList<String>();
        synchronized (mParticipants) {
            copyParts.addAll(mParticipants);
        }
        return copyParts;
    }
    
    @Override
    public String getPocIdentity() {
        return mPocIdentity;
    }
    
    public String getPocIdentityName() {
        return mPocIdentityName;
    }
    
    @Override
    public PocInviteState getPocInviteState() {
        return null;
    }
    
    public int getPocOwnerGroupMemberCount() {
        return mGroupMemberCount;
    }
    
    public String getPocOwnerGroupName() {
        return mPocOwnerGroupName;
    }
    
    public String getPocOwnerGroupType() {
        return mPocOwnerGroupType;
    }
    
    /**
     * Each TBCP getter reads its key from the media manager when one exists, and the cached field
     * otherwise. Boolean keys count as true only for exactly 1.
     */
    public boolean getPocQueuing() {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            return mIsPocQueuing;
        }
        return mediaMgr.sessionGetInt32(twrap_media_type_t.twrap_media_tbcp,
                "queuing") == 1;
    }
    
    public boolean getPocSessLock() {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            return mIsPocSessLock;
        }
        return mediaMgr.sessionGetInt32(twrap_media_type_t.twrap_media_tbcp,
                "poc_lock") == 1;
    }
    
    public int getPocSessPriority() {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            return mPocSessPriority;
        }
        return mediaMgr.sessionGetInt32(twrap_media_type_t.twrap_media_tbcp,
                "poc_sess_priority");
    }
    
    public boolean getPocTBGranted() {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            return mIsPocTbGranted;
        }
        return mediaMgr.sessionGetInt32(twrap_media_type_t.twrap_media_tbcp,
                "tb_granted") == 1;
    }
    
    @Override
    public int getPocTBPriority() {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            return mPocTbPriority;
        }
        return mediaMgr.sessionGetInt32(twrap_media_type_t.twrap_media_tbcp,
                "tb_priority");
    }
    
    @Override
    public String getPocTakenUid() {
        return getPocTakenUserName();  //user name
    }
    
    /**
     * Rebuilds the talker's URI as sip:user@host, dropping port and parameters. Returns null when
     * no valid contact is stored.
     */
    @Override
    public String getPocTakenUri() {
        return (mTakenContact != null && mTakenContact.isValid()) ? "sip:"
                + mTakenContact.getUserName() + "@" + mTakenContact.getHost()
                : null;
    }
    
    public SipUri getPocTakenUriObject() {
        return mTakenContact;
    }
    
    public String getPocTakenUserName() {
        return (mTakenContact != null && mTakenContact.isValid()) ? mTakenContact
                .getUserName() : null;
    }
    
    public PocTalkState getPocTalkLastState() {
        return mPocTbcpLastState;
    }
    
    @Override
    public PocTalkState getPocTalkState() {
        return mPocTbcpState;
    }
    
    public boolean getPocTimestamp() {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            return mIsPocTimeStamp;
        }
        return mediaMgr.sessionGetInt32(twrap_media_type_t.twrap_media_tbcp,
                "timestamp") == 1;
    }
    
    public String getPocTinyIdentity() {
        return NgnUriUtils.getUserName(mPocIdentity);
    }
    
    public String getReferredByUri() {
        return mReferredByUri;
    }

    /**
     * Returns 0 without a media manager; otherwise returns the integer the audio session stores
     * under remote-ip.
     */
    public int getRemoteIP() {
        final MediaSessionMgr mediaMgr = getMediaSessionMgr();
        if(mediaMgr == null){
            return 0;
        }
        return mediaMgr
                .sessionGetInt32(twrap_media_type_t.twrap_media_audio, "remote-ip");
    }
    
    public String getRemoteSessionId() {
        return mPocRemoteSessionId;
    }
    
    public long getRequestTBCPTime() {
        return mLastRequestTbcpTime;
    }
    
    public int getRequestTrytime() {
        return requestTrytime;
    }
    
    @Override
    public int getRevokeReasonCode() {
        return mRevokeReasonCode;
    }
    
    @Override
    protected SipSession getSession() {
        return mSession;
    }
    
    @Override
    public int getSessionLevel() {
        return 0;
    }
    
    @Override
    public PocSessionType getSessionType() {
        return mPocSessionType;
    }
    
    @Override
    public long getStartTime() {
        return mConnectedTime;
    }
    
    /**
     * An explicit display name set with the TAKEN state takes priority; otherwise the stored
     * contact's own display name is used.
     */
    public String getTakenDisplayName() {
        if (mTakenDisplayName == null) {
            return (mTakenContact != null && mTakenContact.isValid()) ? mTakenContact.getDisplayName()
                    : null;
        } else {
            return mTakenDisplayName;
        }
    }
    
    /**
     * Returns visualizer data only while listening to another talker (TAKEN) with a consumer
     * attached; otherwise null.
     */
    public byte[] getVisualizerBytes() {
            MLog.i("getVisualizerBytes",
                    "NgnPocSession getVisualizerBytes state =" + mPocTbcpState);
            if (PocTalkState.TAKEN.equals(mPocTbcpState)) {
                return mAudioConsumer != null ? mAudioConsumer
                        .getVisualizerBytes() : null;
            } else {
                return null;
            }
    }
    
    /**
     * Status code 1 marks the invitee CONNECTED and any other code marks it DISCONNECTED. A URI
     * not yet in the list is added with that state.
     */
    public PocCallState handleInviteStatus(String partAddr, int code) {
        PocCallState state;
        if (code != 1) {
            state = PocCallState.DISCONNECTED;
            synchronized (mInviteList) {
                mInviteList.put(partAddr, state);
            }
        } else {
            state = PocCallState.CONNECTED;
            synchronized (mInviteList) {
                mInviteList.put(partAddr, state);
            }
        }
        return state;
    }
    
    /**
     * First ends the conference-info subscription and drops the Accept-Contact header. It then
     * hangs up an established call or rejects one not yet connected. Without a started stack and
     * an active session it returns false.
     */
    @Override
    public boolean hangUpCall() {
        if (checkStackStatus()) {
            unSubscribeConferenceInfo();
            removeHeader("Accept-Contact");
            if (super.isActive()) {
                if (super.isConnected()) {
                    return mSession.hangup();
                } else {
                    return mSession.reject();
                }
            }
        }
        return false;
    }
    
    public boolean holdCall() {
        if (super.isActive()) {
            return mSession.hold();
        }
        return false;
    }
    
    @Override
    public void ibs() {
    
    }
    
    @Override
    public boolean isLocalHeld() {
        return super.isLocalHeld();
    }
    
    /**
     * Reads the producer's own mute state when one exists, otherwise the last value recorded in
     * mMuteOn.
     */
    public boolean isMicrophoneMute() {
        if (mAudioProducer == null) {
            return mMuteOn;
        }
        return mAudioProducer.isOnMute();
    }
    
    public boolean isOnMute() {
        return isMicrophoneMute();
    }
    
    @Override
    public boolean isParticipant(final String userid) {
        return mParticipants.contains(userid);
    }
    
    public boolean isPortChanged() {
        return mRtcpPortChanged;
    }
    
    @Override
    public boolean isRemoteHeld() {
        return super.isRemoteHeld();
    }
    
    /**
     * Reads srtp-enabled from the combined audio/video session; any non-zero value counts as
     * enabled. With no manager the result is false.
     */
    public boolean isSecure() {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr != null) {
            return mediaMgr.sessionGetInt32(
                    twrap_media_type_t.twrap_media_audiovideo, "srtp-enabled") != 0;
        }
        return false;
    }
    
    /**
     * Reports trouble in two cases. The first is more than 3 unanswered talk requests with nothing
     * received for 20 s, e.g. a count of 4, last receive at 0 ms and now at 21000 ms. The second
     * is a last send newer than the last receive with nothing received for 150 s. Each case resets
     * its own trigger, the count or the send time, so it is not reported again until new requests
     * or sends. Before any RTCP arrives the receive time is 0, so only the count matters in the
     * first case.
     */
    public boolean isSesionInTrouble() {
        final long currentTimeMillisec = System.currentTimeMillis();
        boolean isTroubled = false;
        if (mReqTalkNotResponseCount > 3
                && (mLastReceiveRTCPTime + 20 * DateUtils.SECOND_IN_MILLIS) < currentTimeMillisec) {// nothing received for 20s
            isTroubled = true;
            mReqTalkNotResponseCount = 0;
        } else if (mLastSendingRTCPTime > mLastReceiveRTCPTime
                && (mLastReceiveRTCPTime + 150 * DateUtils.SECOND_IN_MILLIS) < currentTimeMillisec) {// 150s
            isTroubled = true;
            mLastSendingRTCPTime = 0;
        }
        
        return isTroubled;
    }
    
    /**
     * True only when the last received RTCP is strictly later than the last one sent. Two zero
     * timestamps give false.
     */
    public boolean isSessionHBComfirmed() {
        return !(mLastReceiveRTCPTime <= mLastSendingRTCPTime);
    }
    
    @Override
    public boolean isSessionInTrouble() {
        return false;
    }
    
    /**
     * Calls the fixed "adhoc" URI and carries the target as a one-entry resource-list payload. The
     * call also includes the talk-burst Accept-Contact requirement, the TBCP parameters and the
     * configured bandwidth level. The target becomes both the remote party and the PoC identity.
     */
    @Override
    public boolean makeAdHoc(String uri) {
        mOutgoing = true;
        super.setRemotePartyUri(uri);
        setPocIdentity(uri);
        super.addHeader("Accept-Contact",
                "*;+g.poc.talkburst;require;explicit");
        super.addCaps("+g.poc.talkburst");
        final ActionConfig config = new ActionConfig();
        ApplyPocTbcpMediaParam(config);
        byte[] bytes = makeResourceList(uri).getBytes();
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length);
        byteBuffer.put(bytes);
        config.addPayload(byteBuffer, bytes.length);
        int bandwidthLevelTmp = mConfigurationService.getInt(
                "QOS_PRECOND_BANDWIDTH_LEVEL.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_QOS_PRECOND_BANDWIDTH_LEVEL);
        // The configured integer maps to a bandwidth enum and back to its value. swigToEnum throws
        // for an integer that matches no level.
        tmedia_bandwidth_level_t bl = tmedia_bandwidth_level_t
                .swigToEnum(bandwidthLevelTmp);
        config.setMediaInt(twrap_media_type_t.twrap_media_audiovideo,
                "bandwidth-level", bl.swigValue());
        
        return mSession.call(NgnUriUtils.makeValidSipUri("adhoc"),
                NgnMediaType.ConvertToNative(super.getMediaType()),
                config);
    }
    
    /**
     * Chat passes the URI straight to callPoc with session type 4 and no resource list. The config
     * is deleted after the call to release its native object.
     */
    @Override
    public boolean makeChat(String uri) {
        MLog.i("ngnpocsession", "makeChat:" + uri);
        mOutgoing = true;
        setSessionType(PocSessionType.chat);
        setPocIdentity(uri);
        super.addHeader("Accept-Contact",
                "*;+g.poc.talkburst;require;explicit");
        super.addCaps("+g.poc.talkburst");
        final ActionConfig config = new ActionConfig();
        ApplyPocTbcpMediaParam(config);
        int bandwidthLevelTmp = mConfigurationService.getInt(
                "QOS_PRECOND_BANDWIDTH_LEVEL.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_QOS_PRECOND_BANDWIDTH_LEVEL);
        tmedia_bandwidth_level_t bl = tmedia_bandwidth_level_t
                .swigToEnum(bandwidthLevelTmp);
        config.setMediaInt(twrap_media_type_t.twrap_media_audiovideo,
                "bandwidth-level", bl.swigValue());
        boolean result = mSession.callPoc(uri,
                SessionTypeToInt(PocSessionType.chat),
                NgnMediaType.ConvertToNative(super.getMediaType()),
                config);
        config.delete();
        return result;
    }
    
    /**
     * Builds two resource-list bodies for the same URIs. The first follows a Content-Type header
     * and the second a Content-ID header carrying cid; each URI becomes one entry element in both.
     */
    String makeCidResourceList(final List<String> aUris, final String cid) {
        final StringBuilder sb = new StringBuilder();
        sb.append(
                "Content-Type: application/resource-lists+xml\r\n\r\n")
          .append(
                  "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n")
          .append(
                  "<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\" xmlns:oma=\"urn:oma:params:ns:resource-list:oma-uriusage\" >\r\n")
          .append("<list>\r\n");
        for (final String uri : aUris) {
            sb.append("<entry ")
              .append("uri=\"")
              .append(uri)
              .append("\" />\r\n");
        }
        sb.append("</list>\r\n")
          .append("</resource-lists>");
        
        // The Content-ID line is appended right after the first closing tag, with no line break
        // before it.
        sb.append("Content-ID: " + cid + "\r\n\r\n");
        sb.append(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n")
          .append(
                  "<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\" xmlns.xsi=\"h\" >\r\n")
          .append("<list>\r\n");
        for (final String uri : aUris) {
            sb.append("<entry ")
              .append("uri=\"")
              .append(uri)
              .append("\" />\r\n");
        }
        sb.append("</list>\r\n")
          .append("</resource-lists>");
        
        return sb.toString();
    }
    
    /**
     * Builds a resource list from the list stored earlier with setAdhocList, then calls uri with
     * session type 2 (adhoc). The adhoc list must be non-null, because it is iterated and sized
     * here.
     */
    public boolean makeOne2One(String uri) {
        MLog.i("Nngnpocsession", "makeAdHoc");
        
        mOutgoing = true;
        super.addHeader("Accept-Contact",
                "*;+g.poc.talkburst;require;explicit");
        super.addCaps("+g.poc.talkburst");
        final ActionConfig config = new ActionConfig();
        
        int bandwidthLevelTmp = mConfigurationService.getInt(
                "QOS_PRECOND_BANDWIDTH_LEVEL.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_QOS_PRECOND_BANDWIDTH_LEVEL);
        tmedia_bandwidth_level_t bl = tmedia_bandwidth_level_t
                .swigToEnum(bandwidthLevelTmp);
        config.setMediaInt(twrap_media_type_t.twrap_media_audiovideo,
                "bandwidth-level", bl.swigValue());
        
        ApplyPocTbcpMediaParam(config);
        byte[] bytes = makeResourceList(getAdhocList()).getBytes();
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length);
        byteBuffer.put(bytes);
        config.addPayload(byteBuffer, bytes.length);
        
        setSessionType(PocSessionType.adhoc);
        // The first adhoc URI becomes the PoC identity; an empty list leaves the identity as it
        // was.
        if (getAdhocList().size() > 0) {
            setPocIdentity(getAdhocList().get(0));
        }
        
        boolean reveal = mSession
                .callPoc(NgnUriUtils.makeValidSipUri(uri),
                        SessionTypeToInt(PocSessionType.adhoc),
                        NgnMediaType.ConvertToNative(super.getMediaType()),
                        config);
        config.delete();
        
        return reveal;
    }
    
    public boolean makePreArranged(String uri) {
        mOutgoing = true;
        
        setSessionType(PocSessionType.prearranged);
        setPocIdentity(uri);
        super.addHeader("Accept-Contact",
                "*;+g.poc.talkburst;require;explicit");
        super.addCaps("+g.poc.talkburst");
        final ActionConfig config = new ActionConfig();
        ApplyPocTbcpMediaParam(config);
        int bandwidthLevelTmp = mConfigurationService.getInt(
                "QOS_PRECOND_BANDWIDTH_LEVEL.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_QOS_PRECOND_BANDWIDTH_LEVEL);
        tmedia_bandwidth_level_t bl = tmedia_bandwidth_level_t
                .swigToEnum(bandwidthLevelTmp);
        config.setMediaInt(twrap_media_type_t.twrap_media_audiovideo,
                "bandwidth-level", bl.swigValue());
        boolean result = mSession.callPoc(uri,
                SessionTypeToInt(PocSessionType.prearranged),
                NgnMediaType.ConvertToNative(super.getMediaType()),
                config);
        config.delete();
        return result;
    }
    
    /**
     * Wraps one URI in a resource-lists XML body preceded by its content-type line and a blank
     * line; sip:100@h gives a single entry with uri="sip:100@h". The URI is inserted as is,
     * without XML escaping.
     */
    String makeResourceList(final String aUri) {
        final StringBuilder sb = new StringBuilder();
        sb.append("content-type: application/resource-lists+xml\r\n\r\n");
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
          .append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\" xmlns:oma=\"urn:oma:params:ns:resource-list:oma-uriusage\">")
          .append("<list>");
        sb.append("<entry ")
          .append("uri=\"")
          .append(aUri)
          .append("\"/>");
        sb.append("</list>")
          .append("</resource-lists>");
        
        return sb.toString();
    }
    
    /**
     * Builds the same body with one entry per URI in list order. An empty list gives an empty list
     * element.
     */
    String makeResourceList(final List<String> aUris) {
        final StringBuilder sb = new StringBuilder();
        sb.append("content-type: application/resource-lists+xml\r\n\r\n");
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
          .append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\" xmlns:oma=\"urn:oma:params:ns:resource-list:oma-uriusage\">")
          .append("<list>");
        for (final String uri : aUris) {
            sb.append("<entry ")
              .append("uri=\"")
              .append(uri)
              .append("\"/>");
        }
        sb.append("</list>")
          .append("</resource-lists>");
        
        return sb.toString();
    }
    
    /**
     * Video sharing uses the plain callVideo path with an empty config and no TBCP parameters.
     */
    public boolean makeVideoSharingCall(String uri) {
        mOutgoing = true;
        final ActionConfig config = new ActionConfig();
        boolean result = mSession.callVideo(uri, config);
        config.delete();
        return result;
    }
    
    
    @Override
    public void notifyDataReceived() {
    }
    
    /**
     * Any received RTCP counts as the answer to pending talk requests and refreshes the receive
     * time used by the trouble checks.
     */
    public void notifyRtcpDataReceived() {
        mReqTalkNotResponseCount = 0;
        mLastReceiveRTCPTime = System.currentTimeMillis();
    }
    
    /**
     * Parses a Contact header written as a display name followed by <uri>. For example, "Group"
     * <sip:100@h;session=chat> gives name Group, remote session id sip:100@h;session=chat and type
     * chat; because chat uses the contact as identity, the identity becomes sip:100@h. A header
     * without a recognised session value leaves the type unchanged.
     */
    public void processHeaderContact(String headerValue) {
        String callContact = null;
        // raw uri of the contact, used as remote session id
        String callUri = null;
        String callDisplayName = null;
        String callSession = null;
        if (null != headerValue) {
            String str = headerValue;
            str = str.trim();
            int startDispName = 0;
            int endDispName = -1;
            //"display name"
            if (str.startsWith("\"")) {
                startDispName = 1;
                endDispName = str.indexOf("\"", startDispName);
                if (endDispName > 0) {
                    callDisplayName = str.substring(startDispName, endDispName);
                    str = str.substring(endDispName + 1).trim();
                }
            } else {//display name
                // An unquoted name is everything before '<', untrimmed. A header that starts with
                // '<' has no name.
                endDispName = str.indexOf("<");
                if (endDispName > 0) {
                    callDisplayName = str.substring(startDispName,
                            str.indexOf("<"));
                    str = str.substring(endDispName);
                }
            }
            //get the uri
            if (str.startsWith("<")) {
                int startQuotedURI = 1;
                int endQuotedURI = -1;
                endQuotedURI = str.indexOf(">");
                if (endQuotedURI > 0) {
                    String uriStr = str.substring(startQuotedURI, endQuotedURI);
                    SipUri sipUri = new SipUri(uriStr);
                    if (sipUri.isValid()) {
                        // The contact keeps only scheme, user and host, while the remote session
                        // id keeps the full bracketed URI with its parameters.
                        callContact = "sip:" + sipUri.getUserName() + "@" + sipUri.getHost();
                        callSession = sipUri.getParamValue("session");
                        callUri = uriStr;
                    }
                    str = str.substring(endQuotedURI + 1);
                    sipUri.delete();
                }
            }
            // Without brackets the whole remainder is tried as a URI. This sets the session id and
            // type but not the contact.
            if (null == callUri) {
                SipUri sipUri = new SipUri(str);
                if (sipUri.isValid()) {
                    callSession = sipUri.getParamValue("session");
                    callUri = str;
                }
                sipUri.delete();
            }
            
            //focus
            if (headerValue.contains("isfocus")) {
                // The focus flag comes from a plain substring search over the raw header, so
                // "isfocus" anywhere in it counts.
                setIsFocus(true);
            }
            //prearrange
            if (str.contains("+g.poc.talkburst")) {
            
            }
            // Name and remote session id are overwritten even when parsing found nothing, so a
            // header with no usable URI sets them to null.
            mPocIdentityName = callDisplayName;
            mPocRemoteSessionId = callUri;
            if (null != callSession) {
                if (callSession.equals("1-1")) {
                    mPocSessionType = PocSessionType.one2one;
                } else if (callSession.equals("adhoc")) {
                    mPocSessionType = PocSessionType.adhoc;
                } else if (callSession.equals("chat")) {
                    mPocSessionType = PocSessionType.chat;
                } else if (callSession.equals("prearranged")) {
                    mPocSessionType = PocSessionType.prearranged;
                }
            }
            
            // Only chat and prearranged sessions take the contact as their identity; one-to-one
            // and adhoc get theirs from processHeaderFrom.
            if ((mPocSessionType == PocSessionType.chat)
                    || (mPocSessionType == PocSessionType.prearranged)) {
                mPocIdentity = callContact;
            }
        }
    }
    
    /**
     * Parses a From header, possibly holding comma-separated URIs, and keeps the last sip: URI
     * seen as mFromName and mFromUri. A bracketed URI gets the configured realm as host, while a
     * bare one keeps its own host.
     */
    public void processHeaderFrom(String headerValue) {
        if (null != headerValue) {
            String str = headerValue;
            str = str.trim();
            int startDispName = 0;
            int endDispName = -1;
            String callDisplayName = null;
            if (str.startsWith("\"")) {
                startDispName = 1;
                endDispName = str.indexOf("\"", startDispName);
                if (endDispName > 0) {
                    callDisplayName = str.substring(startDispName, endDispName);
                    str = str.substring(endDispName + 1).trim();
                }
            } else {//display name
                endDispName = str.indexOf("<");
                if (endDispName > 0) {
                    callDisplayName = str.substring(startDispName, str.indexOf("<"));
                    str = str.substring(endDispName);
                }
            }
            
            //get the uri
            if (str.startsWith("\"")) {
                int startQuotedURI = 1;
                int endQuotedURI = -1;
                endQuotedURI = str.indexOf("\"", startQuotedURI);
                if (endQuotedURI > 1) {
                    String quotedURI = str.substring(startQuotedURI, endQuotedURI);
                    
                    str = str.substring(endQuotedURI + 1);
                }
            }
            // Splits on commas only, without trimming the pieces. ", <sip:...>" therefore starts
            // with a space and goes through the unbracketed branch.
            String[] uris = str.split(",");
            for (String uri : uris) {
                if (uri.startsWith("<")) {
                    int endQuotedURI = uri.indexOf(">");
                    if (endQuotedURI > 1) {
                        String uriStr = uri.substring(1, endQuotedURI);
                        SipUri aUri = new SipUri(uriStr);
                        if (aUri.isValid()) {
                            if (aUri.getScheme() != null) {
                                if (aUri.getScheme().equals("sip")) {
                                    mFromName = aUri.getUserName();
                                    mFromUri = "sip:" + aUri.getUserName()
                                            + "@" + Configuration.getInstance()
                                                                 .getRealm();
                                    String callSession = aUri
                                            .getParamValue("session");
                                }
                            }
                        }
                        aUri.delete();
                    }
                } else {
                    SipUri aUri = new SipUri(uri);
                    if (aUri.isValid()) {
                        if (aUri.getScheme() != null) {
                            if (aUri.getScheme().equals("sip")) {
                                mFromName = aUri.getUserName();
                                mFromUri = "sip:" + aUri.getUserName() + "@"
                                        + aUri.getHost();
                                String callSession = aUri
                                        .getParamValue("session");
                            }
                        }
                    }
                    aUri.delete();
                }
            }
            
            // The session type must already be one2one or adhoc here. For incoming calls it comes
            // from the session parameter read by processHeaderContact or processHeaderIdentity.
            if (null != mFromUri
                    && ((mPocSessionType == PocSessionType.one2one) || (mPocSessionType == PocSessionType.adhoc))) {
                mPocIdentity = mFromUri;
                mPocIdentityName = mFromName;
            }
        }
    }
    
    /**
     * Splits "name;info" at the first ';' and Base64-decodes the name part (NO_WRAP) into the
     * group name. It reads a member count when the info part contains count=. Invalid Base64 or a
     * non-numeric count throws.
     */
    public void processHeaderGroupName(String headerValue) {
        String groupName = headerValue;
        String groupInfo = null;
        if (null != headerValue) {
            //##TODO priority language
            if (headerValue.contains(";")) {
                int endGroupName = headerValue.indexOf(';');
                groupName = headerValue.substring(0, endGroupName);
                groupInfo = headerValue.substring(endGroupName + 1);
            }
            if (groupName != null) {
                groupName = new String(Base64.decode(groupName.getBytes(),
                        Base64.NO_WRAP));
                setPocOwnerGroupName(groupName);
            }
            if (groupInfo != null) {
                if (groupInfo.contains("count=")) {
                    // The count is taken after the first '=' of the remainder, so count must be
                    // the first parameter; "count=5" gives 5.
                    int startNum = groupInfo.indexOf('=');
                    String countNum = groupInfo.substring(startNum + 1);
                    int count = Integer.valueOf(countNum);
                    setPocOwnerGroupMemberCount(count);
                }
            }
        }
    }
    
    /**
     * Parses an identity header the same way as From, but only the session type and, for a bare
     * tel: URI, mPocIdentityTelNum are stored in fields. For sip: URIs, bracketed ones use their
     * own host and bare ones the configured realm, the reverse of processHeaderFrom.
     */
    public void processHeaderIdentity(String headerValue) {
        String callContact = null;
        String callSession = null;
        if (null != headerValue) {
            String str = headerValue;
            str = str.trim();
            int startDispName = 0;
            int endDispName = -1;
            String callDisplayName = null;
            if (str.startsWith("\"")) {
                startDispName = 1;
                endDispName = str.indexOf("\"", startDispName);
                if (endDispName > 0) {
                    callDisplayName = str.substring(startDispName, endDispName);
                    str = str.substring(endDispName + 1);
                }
            } else {//display name
                endDispName = str.indexOf("<");
                if (endDispName > 0) {
                    callDisplayName = str.substring(startDispName, str.indexOf("<"));
                    // Here the text after '<' is kept, so "Name <sip:100@h>" reaches the loop as
                    // "sip:100@h>" and is parsed by the unbracketed branch.
                    str = str.substring(endDispName + 1);
                }
            }
            
            //get the uri
            if (str.startsWith("\"")) {
                int startQuotedURI = 1;
                int endQuotedURI = -1;
                endQuotedURI = str.indexOf("\"", startQuotedURI);
                if (endQuotedURI > 1) {
                    String quotedURI = str.substring(startQuotedURI, endQuotedURI);
                    
                    str = str.substring(endQuotedURI + 1);
                }
            }
            String[] uris = str.split(",");
            for (String uri : uris) {
                if (uri.startsWith("<")) {
                    int endQuotedURI = uri.indexOf(">");
                    if (endQuotedURI > 1) {
                        String uriStr = uri.substring(1, endQuotedURI);
                        SipUri sipUri = new SipUri(uriStr);
                        if (sipUri.isValid()) {
                            if (null != sipUri.getScheme()) {
                                if (sipUri.getScheme().equals("sip")) {
                                    callContact = "sip:"
                                            + sipUri.getUserName() + "@"
                                            + sipUri.getHost();
                                    final String name = sipUri.getUserName();
                                    callSession = sipUri
                                            .getParamValue("session");
                                } else if (sipUri.getScheme().equals("tel")) {
                                    callContact = uri;
                                    String number = sipUri.getUserName()
                                                          .replace("-", "");
                                    if (number.startsWith("+")) {
                                        number = number.substring(1);
                                    }
                                    try {
                                        final long intlNumber = Long.parseLong(number);
                                        final boolean isCorporateCentrex = intlNumber >= 1000000000000L;
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                        }
                        sipUri.delete();
                    }
                } else {
                    SipUri sipUri = new SipUri(uri);
                    if (sipUri.isValid()) {
                        if (null != sipUri.getScheme()) {
                            if (sipUri.getScheme().equals("sip")) {
                                callContact = "sip:" + sipUri.getUserName()
                                        + "@" + Configuration.getInstance()
                                                             .getRealm();
                                final String name = sipUri.getUserName();
                                callSession = sipUri.getParamValue("session");
                            } else if (sipUri.getScheme().equals("tel")) {
                                mPocIdentityTelNum = uri;
                                String number = sipUri.getUserName()
                                                      .replace("-", "");
                                if (number.startsWith("+")) {
                                    number = number.substring(1);
                                }
                                try {
                                    final long intlNumber = Long.parseLong(number);
                                    final boolean isCorporateCentrex = intlNumber >= 1000000000000L;
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                    }
                    sipUri.delete();
                }
            }
            
            if (null != callSession) {
                if (callSession.equals("1-1")) {
                    mPocSessionType = PocSessionType.one2one;
                } else if (callSession.equals("adhoc")) {
                    mPocSessionType = PocSessionType.adhoc;
                } else if (callSession.equals("chat")) {
                    mPocSessionType = PocSessionType.chat;
                } else if (callSession.equals("prearranged")) {
                    mPocSessionType = PocSessionType.prearranged;
                }
            }
            
        }
    }
    
    public boolean rejectCallTransfer() {
        if (super.isActive()) {
            return mSession.rejectTransfer();
        }
        return false;
    }
    
    /**
     * Clears the participants and the subscription id without unsubscribing;
     * unSubscribeConferenceInfo is the call that ends the subscription itself.
     */
    public void releaseConferenceInfo() {
        if (mSubscribeSessionId > 0) {
        
        }
        synchronized (mParticipants) {
            mParticipants.clear();
        }
        mSubscribeSessionId = -1;
    }
    
    /**
     * Only an INCALL session on a started stack can release the floor. The send time is stamped so
     * the trouble check can see a release that gets no answer.
     */
    @Override
    public boolean releaseTBCP() {
        if (checkStackStatus()) {
            if (getState() != InviteState.INCALL) {
                return false;
            }
            mLastSendingRTCPTime = System.currentTimeMillis();
            return mSession.sendTbcpRelease();
        }
        return false;
    }
    
    public void reportAudioLost() {
    
    }
    
    /**
     * Requests the floor: stamps the request and send times, counts the unanswered request and the
     * total tries, and sends at the priority from getPocTBPriority (1 by default for PoC). Returns
     * false unless the session is INCALL on a started stack.
     */
    @Override
    public boolean requestTBCP() {
        if (checkStackStatus()) {
            if (getState() != InviteState.INCALL) {
                return false;
            }
            mLastRequestTbcpTime = mLastSendingRTCPTime = System.currentTimeMillis();
            mReqTalkNotResponseCount++;
            requestTrytime++;
            tmedia_tbcp_request_priority_type_t pt = tmedia_tbcp_request_priority_type_t
                    .swigToEnum(getPocTBPriority());
            return mSession.sendTbcpRequest(pt, false);
        }
        return false;
    }
    
    @Override
    public void respondToAdHoc(Short confirmed) {
    
    }
    
    public boolean resumeCall() {
        if (super.isActive()) {
            return mSession.resume();
        }
        return false;
    }
    
    public boolean sendDTMF(int key) {
        return mSession.sendDTMF(key);
    }
    
    /**
     * Sends an RTP and an RTCP heartbeat, the latter asking for a timestamp. It reports true
     * whatever the two sends return.
     */
    @Override
    public boolean sendHeartBeat() {
        sendRTPHeartPackageRequest();
        sendRTCPHeartPackageRequest(true);
        return true;
    }
    
    public boolean sendRTCPHeartPackageRequest(boolean requirestamp) {
        return mSession.sendRTCPHeartPackageRequest(requirestamp);
    }
    
    public boolean sendRTPHeartPackageRequest() {
        return mSession.sendRTPHeartPackageRequest();
    }
    
    /**
     * Both command senders require an active session and pass cseq unchanged, so the caller
     * numbers its own commands.
     */
    public boolean sendRtcpCommand(long cseq, int command, String text) {
        if (!super.isActive()) {
            return false;
        }
        return mSession.sendTBCPCommand(cseq, command, text);
    }
    
    public void sendSilentPacket() {
        NgnProxyAudioProducer producer = mAudioProducer;
    }
    
    public boolean sendT140Data(String phrase) {
        return sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_utf8, phrase);
    }
    
    public boolean sendT140Data(tmedia_t140_data_type_t type) {
        return sendT140Data(type, null);
    }
    
    /**
     * Acknowledges granted, idle and taken events with reason accept. Each returns false on an
     * inactive session.
     */
    public boolean sendTBCPAck_Granted() {
        if (!super.isActive()) {
            return false;
        }
        return mSession.sendTbcpAcknowledgement(tmedia_tbcp_event_type_t.tmedia_tbcp_event_type_granted, tmedia_tbcp_ack_reason_code_type_t
                .tmedia_tbcp_ack_reason_code_accept);
    }
    
    public boolean sendTBCPAck_Idle() {
        if (!super.isActive()) {
            return false;
        }
        return mSession.sendTbcpAcknowledgement(tmedia_tbcp_event_type_t.tmedia_tbcp_event_type_idle, tmedia_tbcp_ack_reason_code_type_t.tmedia_tbcp_ack_reason_code_accept);
    }
    
    public boolean sendTBCPAck_Taken() {
        if (!super.isActive()) {
            return false;
        }
        return mSession.sendTbcpAcknowledgement(tmedia_tbcp_event_type_t
                .tmedia_tbcp_event_type_taken_need_ack, tmedia_tbcp_ack_reason_code_type_t
                .tmedia_tbcp_ack_reason_code_accept);
    }
    
    public boolean sendTBCPCommand(long cseq, int command, String text) {
        if (!super.isActive()) {
            return false;
        }
        return mSession.sendTBCPCommand(cseq, command, text);
    }
    
    public boolean sendTBCPCommandAck(long mid, int statusCode) {
        if (!super.isActive()) {
            return false;
        }
        return mSession.sendTBCPCommandAck(mid, statusCode);
    }
    
    /**
     * Media tweaks like this write one key into the native manager and return false when no
     * manager exists. Nothing is stored for later in that case.
     */
    public boolean setAECEnabled(boolean enabled) {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr != null) {
            return mediaMgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio,
                    "echo-supp",
                    enabled ? 1 : 0);
        }
        return false;
    }
    
    public void setAdhocList(List<String> aUris) {
        mAdhocList = aUris;
    }
    
    public void setConferenceInfoVersion(int version) {
        mConfInfoVersion = version;
    }
    
    public boolean setConsumerFlipped(final boolean flipped) {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr != null) {
            return mediaMgr
                    .consumerSetInt32(twrap_media_type_t.twrap_media_video,
                            "flip", flipped ? 1 : 0);
        }
        return false;
    }
    
    public void setContext(Context context) {
        mContext = context;
    }
    
    @Override
    public void setDenyReasonCode(int deniecode) {
        mDenyReasonCode = deniecode;
    }
    
    @Override
    public void setEqualizer(int[] stocks) {
        if (mAudioConsumer != null) {
            mAudioConsumer.resetEqualize(stocks);
        }
    }
    
    @Override
    public void setEqualizerEnable(boolean enable) {
        if (mAudioConsumer != null) {
            mAudioConsumer.setAmplifierEnabled(enable);
        }
    }
    
    protected void setIsFocus(boolean isFocus) {
        mIsPocFocus = isFocus;
    }
    
    public void setLastSessionUpdateTime(long time) {
        mLastSessionUpdateTime = time;
    }
    
    @Override
    public void setLastTBCPEvent(TBCPEventType event) {
        mLastTbcpEvent = event;
    }
    
    /**
     * changed is computed before the base call updates mLocalHold. The producer pauses while
     * either side holds, and observers are told only on a real change.
     */
    @Override
    public void setLocalHold(boolean localHold) {
        boolean changed = (mLocalHold != localHold);
        super.setLocalHold(localHold);
        
        if (mAudioProducer != null) {
            mAudioProducer.setOnPause(mLocalHold || mRemoteHold);
        }
        
        if (changed) {
            super.setChangedAndNotifyObservers(this);
        }
    }
    
    /**
     * Without a producer nothing is stored, so mMuteOn keeps its earlier value. With one, mMuteOn
     * mirrors what the producer reports after the change.
     */
    public void setMicrophoneMute(boolean muted) {
        if (mAudioProducer != null) {
            mAudioProducer.setOnMute(muted);
            mMuteOn = mAudioProducer.isOnMute();
        }
    }
    
    public void setOnMute(boolean muted) {
        setMicrophoneMute(muted);
    }
    
    /**
     * Replaces the participant list and makes sure the local user's SIP URI is in it. A null list
     * leaves only that URI.
     */
    public void setParticipants(List<String> uris) {
        final String selfUri = NgnUriUtils.makeValidSipUri(NgnEngine
                .getInstance().getMyUsername());
        if (uris == null) {
            synchronized (mParticipants) {
                mParticipants.clear();
                mParticipants.add(selfUri);
            }
        } else {
            synchronized (mParticipants) {
                mParticipants.clear();
                mParticipants.addAll(uris);
                if (!mParticipants.contains(selfUri)) {
                    mParticipants.add(selfUri);
                }
            }
        }
    }
    
    @Override
    public void setPocIdentity(String identityUri) {
        mPocIdentity = identityUri;
    }
    
    public void setPocIdentityName(String identityName) {
        mPocIdentityName = identityName;
    }
    
    public void setPocOwnerGroupMemberCount(int count) {
        mGroupMemberCount = count;
    }
    
    public void setPocOwnerGroupName(String groupName) {
        mPocOwnerGroupName = groupName;
    }
    
    public void setPocOwnerGroupType(String groupType) {
        mPocOwnerGroupType = groupType;
    }
    
    /**
     * TBCP setters always update the cached field and return true when no media manager exists.
     * With a manager they also write the key and return its result.
     */
    public boolean setPocQueuing(boolean queuing) {
        
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            mIsPocQueuing = queuing;
            return true;
        }
        mIsPocQueuing = queuing;
        return mediaMgr.sessionSetInt32(twrap_media_type_t.twrap_media_tbcp,
                "queuing", queuing ? 1 : 0);
    }
    
    public boolean setPocSessLock(boolean locked) {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            mIsPocSessLock = locked;
            return true;
        }
        mIsPocSessLock = locked;
        return mediaMgr.sessionSetInt32(twrap_media_type_t.twrap_media_tbcp,
                "poc_lock", locked ? 1 : 0);
    }
    
    public boolean setPocSessPriority(int priority) {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            mPocSessPriority = priority;
            return true;
        }
        mPocSessPriority = priority;
        return mediaMgr.sessionSetInt32(twrap_media_type_t.twrap_media_tbcp,
                "poc_sess_priority", priority);
    }
    
    public boolean setPocTBGranted(boolean granted) {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            mIsPocTbGranted = granted;
            return true;
        }
        mIsPocTbGranted = granted;
        return mediaMgr.sessionSetInt32(twrap_media_type_t.twrap_media_tbcp,
                "tb_granted", granted ? 1 : 0);
    }
    
    @Override
    public boolean setPocTBPriority(int priority) {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            mPocTbPriority = priority;
            return true;
        }
        mPocTbPriority = priority;
        return mediaMgr.sessionSetInt32(twrap_media_type_t.twrap_media_tbcp,
                "tb_priority", priority);
    }
    
    public void setPocTakenUriObject(SipUri takenValue) {
        mTakenContact = takenValue;
    }
    
    @Override
    public void setPocTalkState(PocTalkState state) {
        setPocTalkState(state, null, null);
    }
    
    /**
     * Stores the new talk state after saving the old one. Only TAKEN records the talker's URI and
     * display name, so setPocTalkState(TAKEN) without them clears both.
     */
    public void setPocTalkState(PocTalkState state, SipUri takenValue, String takenDisplay) {
        mPocTbcpLastState = mPocTbcpState;
        mPocTbcpState = state;
        switch (state) {
            case TAKEN:
                setPocTakenUriObject(takenValue);
                setTakenDisplayName(takenDisplay);
                break;
            case GRANTED:
                break;
            case IDLE:
                break;
            default:
                break;
        }
        if (mAudioConsumer != null) {
            if (state != PocTalkState.TAKEN) {
                // The consumer is told someone is talking only in TAKEN, along with the talker's
                // URI; any other state clears it.
                mAudioConsumer.setTalking(false, null);
            } else {
                mAudioConsumer.setTalking(true, takenValue);
            }
        }
    }
    
    public boolean setPocTimeStamp(boolean timestamp) {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr == null) {
            mIsPocTimeStamp = timestamp;
            return true;
        }
        mIsPocTimeStamp = timestamp;
        return mediaMgr.sessionSetInt32(twrap_media_type_t.twrap_media_tbcp,
                "timestamp", timestamp ? 1 : 0);
    }
    
    public void setPortChanged(boolean isChanged) {
        mRtcpPortChanged = isChanged;
    }
    
    public boolean setProducerFlipped(boolean flipped) {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr != null) {
            return mediaMgr
                    .producerSetInt32(twrap_media_type_t.twrap_media_video,
                            "flip", flipped ? 1 : 0);
        }
        return false;
    }
    
    /**
     * Attaches the recorder to both audio plugins, first trying to find them if they are null. A
     * plugin that is still null is skipped.
     */
    @Override
    public void setRecord(Record recorder) {
        if (mAudioProducer == null) {
            initializeConsumersAndProducers();
        }
        if (mAudioProducer != null) {
            mAudioProducer.setRecord(recorder);
        }
        if (mAudioConsumer == null) {
            initializeConsumersAndProducers();
        }
        if (mAudioConsumer != null) {
            mAudioConsumer.setRecord(recorder);
        }
    }
    
    @Override
    public void setRemoteHold(boolean remoteHold) {
        boolean changed = (mRemoteHold != remoteHold);
        super.setRemoteHold(remoteHold);
        
        if (mAudioProducer != null) {
            mAudioProducer.setOnPause(mLocalHold || mRemoteHold);
        }
        
        if (changed) {
            super.setChangedAndNotifyObservers(this);
        }
    }
    
    public void setRequestTrytime(int times) {
        requestTrytime = times;
    }
    
    @Override
    public void setRevokeReasonCode(int revokecode) {
        mRevokeReasonCode = revokecode;
    }
    
    @Override
    public void setSessionLevel(int level) {
    
    }
    
    @Override
    public void setSessionType(PocSessionType sessionType) {
        mPocSessionType = sessionType;
    }
    
    /**
     * Runs only on a real state change. INCOMING and INPROGRESS attach the audio plugins;
     * EARLY_MEDIA and INCALL also set the echo tail and T140 callback and re-apply talk and
     * listen; TERMINATING and TERMINATED free the media. Observers are notified in every branch.
     */
    @Override
    public void setState(InviteState callstate) {
        if (mState != callstate) {
            super.setState(callstate);
            switch (callstate) {
                case INCOMING:
                    initializeConsumersAndProducers();
                    super.setChangedAndNotifyObservers(this);
                    break;
                case INPROGRESS:
                    initializeConsumersAndProducers();
                    super.setChangedAndNotifyObservers(this);
                    break;
                case EARLY_MEDIA:
                case INCALL:
                    // connection time and own participation only once the call is established
                    if (callstate == InviteState.INCALL) {
                        // Connection time and session update time start together, and the local
                        // user's bare name is added to the participants if absent.
                        mConnectedTime = System.currentTimeMillis();
                        mLastSessionUpdateTime = mConnectedTime;
                        if (!mParticipants.contains(NgnEngine.getInstance()
                                                             .getMyUsername())) {
                            synchronized (mParticipants) {
                                mParticipants.add(NgnEngine.getInstance()
                                                           .getMyUsername());
                            }
                        }
                    }
                    initializeConsumersAndProducers();
                    updateEchoTail();
                    mSession.setT140Callback(mT140Callback);
                    QueryTBCPState();
                    
                    // Re-applies the stored flags now that the producer and consumer may exist, so
                    // earlier talk and listen choices reach them.
                    enableTalk(mCanTalk);
                    enableListen(mCanListen);
                    super.setChangedAndNotifyObservers(this);
                    break;
                case TERMINATED:
                case TERMINATING:
                    // Frees the media and removes the text callback, so the native session stops
                    // calling into this object.
                    deInitializeMediaSession();
                    mSession.setT140Callback(null);
                    super.setChangedAndNotifyObservers(this);
                    break;
                default:
                    super.setChangedAndNotifyObservers(this);
                    break;
            }
        }
    }
    
    /**
     * Only stamps talk times: TAKEN and GRANTED set the start and IDLE sets the end. It does not
     * change mPocTbcpState.
     */
    public void setState(PocTalkState state) {
        switch (state) {
            case TAKEN:
                mTalkStartTime = System.currentTimeMillis();
                break;
            case GRANTED:
                mTalkStartTime = System.currentTimeMillis();
                break;
            case IDLE:
                mTalkEneTime = new Date().getTime();
                break;
            default:
                break;
        }
    }
    
    public void setTakenDisplayName(String takenName) {
        mTakenDisplayName = takenName;
    }
    
    
    /**
     * After the base shutdown, also clears the conference-info state.
     */
    @Override
    public void shutdownSilently() {
        super.shutdownSilently();
        releaseConferenceInfo();
    }
    
    @Override
    public void subscribe() {
    
    }
    
    /**
     * Reuses the current conference subscription if its id still resolves; otherwise it creates
     * one towards the remote session id taken from the Contact header. It then subscribes and
     * returns the subscription id, or -1 if none could be created.
     */
    public long subscribeConferenceInfo() {
        NgnSubscriptionSession confInfoSession = null;
        if (mSubscribeSessionId > 0) {
            confInfoSession = NgnSubscriptionSession
                    .getSession(mSubscribeSessionId);
        }
        if (confInfoSession == null) {
            confInfoSession = NgnSubscriptionSession.createOutgoingSession(
                    getStack(),
                    NgnUriUtils.makeValidSipUri(mPocRemoteSessionId),
                    NgnSubscriptionSession.EventPackageType.Conference);
        }
        if (confInfoSession != null) {
            mSubscribeSessionId = confInfoSession.getId();
            confInfoSession.subscribe();
            return mSubscribeSessionId;
        }
        return -1;
    }
    
    /**
     * Transfers only to a non-empty, valid SIP URI on an active session; otherwise returns false.
     */
    public boolean transferCall(String referUri) {
        return (!NgnStringUtils.isNullOrEmpty(referUri) && NgnUriUtils.isValidSipUri(referUri))
                ? super.isActive() && mSession.transfer(referUri) : false;
    }
    
    /**
     * Appends ;method=BYE (or ;method=INVITE below) to the target URI. In SIP this URI parameter
     * names the request the referred party should send.
     */
    public boolean transferCall_bye(String referUri) {
        return !NgnStringUtils.isNullOrEmpty(referUri)
                && NgnUriUtils.isValidSipUri(referUri) && super.isActive()
                && mSession.transfer(referUri + ";method=BYE");
    }
    
    public boolean transferCall_invite(String referUri) {
        return (!NgnStringUtils.isNullOrEmpty(referUri)
                && NgnUriUtils.isValidSipUri(referUri)) && super.isActive()
                && mSession.transfer(referUri + ";method=INVITE");
    }
    
    @Override
    public void unIbs() {
    
    }
    
    @Override
    public void unSubscribe() {
    
    }
    
    /**
     * Unsubscribes if the subscription still exists and clears the id either way. It returns the
     * previous id, which is -1 if none was held.
     */
    public long unSubscribeConferenceInfo() {
        NgnSubscriptionSession confInfoSession = null;
        long confSessionId = mSubscribeSessionId;
        if (mSubscribeSessionId > 0) {
            confInfoSession = NgnSubscriptionSession
                    .getSession(mSubscribeSessionId);
        }
        if (confInfoSession != null) {
            confInfoSession.unSubscribe();
        }
        mSubscribeSessionId = -1;
        return confSessionId;
    }
    
    /**
     * Stamps the update time even when the session is inactive and nothing is sent. Session timers
     * are re-applied from configuration before the update.
     */
    public boolean update() {
        boolean ret = false;
        mLastSessionUpdateTime = System.currentTimeMillis();
        if (mConfigurationService.getBoolean(
                "QOS_USE_SESSION_TIMERS.NgnConfigurationEntry",
                false)) {
            mSession
                             .setSessionTimer(
                                     mConfigurationService
                                             .getInt("QOS_SIP_CALLS_TIMEOUT.NgnConfigurationEntry",
                                                     3600),
                                     mConfigurationService
                                             .getString("QOS_REFRESHER.NgnConfigurationEntry",
                                                     "uac"));
        }
        if (super.isActive()) {
            ret = mSession.update();
        }
        return ret;
    }
    
    @Override
    public void updateAudioTrackStreamType() {
    
    }
    
    public void updateAudioTrackStreamType(final int streamType) {
        if (mAudioConsumer != null) {
            mAudioConsumer.updateAudioTrackStreamType(streamType);
        }
    }
    
    /**
     * Does the same lookup-or-create and subscribe as subscribeConferenceInfo, without returning
     * the id.
     */
    public void updateConferenceInfo() {
        
        NgnSubscriptionSession confInfoSession = null;
        if (mSubscribeSessionId > 0) {
            confInfoSession = NgnSubscriptionSession
                    .getSession(mSubscribeSessionId);
        }
        if (confInfoSession == null) {
            confInfoSession = NgnSubscriptionSession.createOutgoingSession(
                    getStack(),
                    NgnUriUtils.makeValidSipUri(mPocRemoteSessionId),
                    NgnSubscriptionSession.EventPackageType.Conference);
        }
        if (confInfoSession != null) {
            mSubscribeSessionId = confInfoSession.getId();
            confInfoSession.subscribe();
        }
    }
    
    /**
     * Writes 1 to the audio key denoise-update; without a manager nothing happens.
     */
    @Override
    public void updateDenoise() {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (mediaMgr != null) {
            mediaMgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio,
                    "denoise-update", 1);
        }
    }
    
}
