/*
 * Runs a dual-mode talk-burst call over a native CallSession that gets its own SIP stack, and
 * binds the session's audio proxy producer and consumer as the invite state changes.
 * createOutgoingSession builds and starts that stack from configuration and registers the session
 * in sSessions; takeIncomingSession wraps a native session the stack delivered.
 * setState(InviteState) drives the media lifecycle: early states bind plugins, INCALL and
 * EARLY_MEDIA also set echo tail, the T.140 callback and mute, and termination deletes the media
 * session manager. Talk-burst settings are cached in fields and mirrored into the native manager
 * once it exists, while header parsers fill identity, sender and group fields from raw SIP header
 * text.
 */
package org.fenvavia.ngn.sip;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.text.TextUtils;
import android.util.Base64;

import com.android.logger.MLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.media.NgnProxyAudioConsumer;
import org.fenvavia.ngn.media.NgnProxyAudioProducer;
import org.fenvavia.ngn.media.NgnProxyPlugin;
import org.fenvavia.ngn.media.NgnProxyPluginMgr;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.utils.MD5;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.call.PocInviteState;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.register.PocNetworkService;
import org.fenvavia.poc.talk.PocTalkState;
import org.fenvavia.poc.talk.Record;
import org.fenvavia.poc.talk.TBCPEventType;
import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.Codec;
import org.fenvavia.tinyWRAP.DDebugCallback;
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
import org.fenvavia.tinyWRAP.twrap_media_type_t;

public class NgnDualSession extends NgnInviteSession implements IPocSession {

    private final static String TAG = "NgnDualSession";
    /**
     * Native call session behind every call-control method here (accept, hangup, hold, transfer,
     * TBCP commands); the constructor creates one on the stack when none is supplied.
     */
    private CallSession mSession;
    /**
     * Created only for T.140 media types and stays null otherwise; setState attaches it on INCALL
     * or EARLY_MEDIA and detaches it on TERMINATING or TERMINATED.
     */
    private NgnT140Callback mT140Callback;
    private final INgnConfigurationService mConfigurationService;

    /**
     * Command ids passed as commandId to sendRtcpCommand; doInviteMembers sends
     * RTCP_COMMAND_INVITE with a JSON list of user names.
     */
    public static final int RTCP_COMMAND_INVITE = 101;
    public static final int RTCP_COMMAND_SUBSCRIBE_NOTIFY = 202;
    public static final int RTCP_COMMAND_INVITE_STATUS = 103;
    public static final int RTCP_COMMAND_COMMON_INFO = 301;

    /**
     * Remote identity of the session: makeChat sets it to the dialled URI list,
     * processHeaderContact to the focus contact for chat or prearranged sessions, and
     * processHeaderFrom to the sender for one2one or adhoc sessions.
     */
    protected String mPocIdentity;
    protected String mPocIdentityName;
    protected String mPocIdentityTelNum;
    /**
     * Holds the full contact address parsed by processHeaderContact, parameters included;
     * conference-info subscriptions use it, made into a valid SIP URI, as their target.
     */
    protected String mPocRemoteSessionId;
    protected boolean mIsPocFocus;
    /**
     * Cached talk-burst parameters: setters always store here and also push to the native media
     * session manager when one exists, and getters prefer the native value over these fields.
     */
    protected boolean mIsPocQueuing;
    protected boolean mIsPocSessLock;
    protected boolean mIsPocTbGranted;
    protected boolean mIsPocTimeStamp;
    protected int mPocTbPriority;
    protected int mPocSessPriority;
    /**
     * Starts as normal; processHeaderContact and processHeaderIdentity change it from the session
     * URI parameter, and createOutgoingSession and makeChat set dual.
     */
    protected PocSessionType mPocSessionType = PocSessionType.normal;


    /**
     * Current and previous talk-burst state; setPocTalkState copies the current value into
     * mPocTbcpLastState before replacing it.
     */
    protected PocTalkState mPocTbcpState = PocTalkState.NONE;
    protected PocTalkState mPocTbcpLastState = PocTalkState.NONE;
    protected TBCPEventType mLastTbcpEvent = TBCPEventType.INIT;
    /**
     * URI of the party that holds the floor, set only when the talk state becomes TAKEN and
     * otherwise kept from the last TAKEN transition.
     */
    protected SipUri mTakenContact;
    protected String mTakenDisplayName;
    protected int mDenyReasonCode;

    protected String mFromName;

    protected String mReferredByName;
    protected String mReferredByUri;

    protected int mRevokeReasonCode;

    protected String mPocOwnerGroupName;
    protected String mPocOwnerGroupType;
    protected int mGroupMemberCount;
    private int requestTrytime = 0;

    /**
     * Proxy audio plugins bound to this session by initializeConsumersAndProducers; they stay null
     * until the native media session manager exposes audio plugins, so every media method tests
     * them first.
     */
    private NgnProxyAudioProducer mAudioProducer;
    private NgnProxyAudioConsumer mAudioConsumer;
    private Context mContext;

    /**
     * Talk-burst timestamps in epoch milliseconds written by setState(PocTalkState): start on
     * TAKEN or GRANTED, end on IDLE.
     */
    protected long mTalkStartTime = 0;
    protected long mTalkEneTime = 0;
    /**
     * Mute state last read back from the producer; isMicrophoneMute returns it while no producer
     * is bound.
     */
    private boolean mMuteOn;
    private boolean mSpeakerOn;
    /**
     * Id of the conference-info subscription session; -1 means none, and lookups only happen for
     * values above zero.
     */
    private long mSubscribeSessionId = -1;

    /**
     * Participant URIs; writes and copies synchronize on the list itself, while size and contains
     * checks read it without the lock.
     */
    private List<String> mParticipants = new ArrayList<>();
    private int mConfInfoVersion = -1;

    /**
     * Heartbeat bookkeeping read by isSesionInTrouble and isSessionHBComfirmed;
     * notifyRtcpDataReceived resets the counter and stamps the receive time.
     */
    private int mReqTalkNotResponseCount = 0;
    private long mLastSendingRTCPTime = 0;
    private long mLastReceiveRTCPTime = 0;
    private long mLastRequestTbcpTime = 0;
    private long mConnectedTime = 0;
    private long mLastSessionUpdateTime = 0;

    /**
     * Signalling sequence for RTCP commands; doInviteMembers post-increments it, so the first
     * invite command goes out with 0.
     */
    private long cseq = 0;
    private boolean mRtcpPortChanged = false;

    /**
     * Last value passed to enableTalk; a producer bound later starts muted unless this is true, so
     * a fresh session starts muted by default.
     */
    private boolean mCanTalk;
    private boolean mCanListen;
    /**
     * Member URI to invite state: NONE means queued, CALLING means sent by doInviteMembers, then
     * handleInviteStatus records CONNECTED or DISCONNECTED; writes synchronize on the map.
     */
    private Map<String, PocCallState> mInviteList = new HashMap<>();
    /**
     * Set once binding has been attempted with a media session manager present; afterwards
     * initializeConsumersAndProducers returns at once without searching for plugins again.
     */
    private boolean mConsumersAndProducersInitialzed;
    private List<String> mAdhocList = null;
    private NgnSipStack sipStack;

    /**
     * Builds the session on the given stack, applies session timer and QoS preconditions from
     * configuration, seeds PoC talk-burst defaults, and finally enters the requested invite state.
     */
    protected NgnDualSession(NgnSipStack sipStack, CallSession session, NgnMediaType mediaType, InviteState state) {
        super(sipStack);
        this.sipStack = sipStack;
        // Incoming calls wrap the native session the stack created; outgoing calls pass null and
        // get a new CallSession on this stack.
        mSession = (session == null) ? new CallSession(sipStack) : session;
        mMediaType = mediaType;
        mConfigurationService = NgnEngine.getInstance().getConfigurationService();

        super.init();
        super.setSigCompId(sipStack.getSigCompId());
        // The session timer is applied only when enabled in configuration, with 3600 and "uac" as
        // the fallback timeout and refresher; update() applies the same settings again.
        if (mConfigurationService
                .getBoolean("QOS_USE_SESSION_TIMERS.NgnConfigurationEntry", false)) {
            mSession
                    .setSessionTimer(
                            mConfigurationService.getInt(
                                    "QOS_SIP_CALLS_TIMEOUT.NgnConfigurationEntry", 3600),
                            mConfigurationService.getString(
                                    "QOS_REFRESHER.NgnConfigurationEntry", "uac"));
        }
        // The precondition type and strength are stored as strings in configuration and turned
        // into native enum values by name.
        mSession
                .setQoS(tmedia_qos_stype_t.valueOf(mConfigurationService.getString(
                                "QOS_PRECOND_TYPE.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_QOS_PRECOND_TYPE)),
                        tmedia_qos_strength_t.valueOf(mConfigurationService.getString(
                                "QOS_PRECOND_STRENGTH.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_QOS_PRECOND_STRENGTH
                        )));

        // PoC sessions start with queuing, lock, grant and timestamp off, talk-burst priority 1
        // and session priority 0; the setters store these in the cached fields even before a media
        // manager exists.
        if (mMediaType == NgnMediaType.PoC) {
            setPocQueuing(false);
            setPocSessLock(false);
            setPocTBGranted(false);
            setPocTimeStamp(false);
            setPocTBPriority(1);
            setPocSessPriority(0);
        }

        // The T.140 callback is only created for text media, so setState passes null to
        // setT140Callback for audio-only sessions.
        if (NgnMediaType.isT140Type(getMediaType())) {
            mT140Callback = new NgnT140Callback(this);
        }
        // Runs last so the setState override sees every field initialised; for INCOMING or
        // INPROGRESS it also tries to bind the audio plugins and notifies observers.
        setState(state);
    }

    /**
     * Reports the stack as ready only in STARTED; a stack that is STARTING or absent makes
     * acceptCall and hangUpCall return false.
     */
    private boolean checkStackStatus() {
        if (mSipStack == null || mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
            return false;
        }
        return true;
    }

    /* Creates new outgoing POC session
	 */
    public static NgnDualSession createOutgoingSession(NgnMediaType mediaType) {
        long newId;
        // The whole stack build and start runs while holding sSessions, so other threads touching
        // the session registry wait until it finishes.
        synchronized (sSessions) {
            NgnSipStack sipStack = createSipStack();
            if (sipStack == null) {
                MLog.e(TAG, "createOutgoingSession: no sip stack");
                return null;
            }
            // The constructor already enters INPROGRESS and notifies observers, before the session
            // is put in sSessions and before its type becomes dual.
            NgnDualSession session = new NgnDualSession(sipStack, null, mediaType, InviteState.INPROGRESS);

            newId = session.getId();
            sSessions.put(newId, session);
            MLog.i(TAG, "createOutgoingSession :" + sSessions + ",put new session:" + newId);
            session.setSessionType(PocSessionType.dual);

            MLog.i(TAG, "createOutgoingSession :" + session + "," + newId);
            return session;
        }
    }

    /**
     * Builds a SIP stack from Configuration and the configuration service: credentials, AKA
     * values, STUN, proxy, discovery, early IMS, SigComp and TLS, then starts it. Each failed
     * check logs and returns null.
     */
    private static NgnSipStack createSipStack() {
        final String username = Configuration.getInstance().getUserName();
        final String realm = Configuration.getInstance().getRealm();
        MLog.d(TAG, "createSipStack " + username + ",realm:" + realm);

        final INgnSipService mSipService = NgnEngine.getInstance().getSipService();
        final INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();

        // Creates the sip stack
        final String impi = username;
        // The private identity is the bare user name, while the public identity is the same name
        // turned into a SIP URI by NgnUriUtils.
        final String impu = NgnUriUtils.makeValidSipUri(username);
        final NgnSipStack stack = new NgnSipStack(mSipService.getmSipCallback(), realm, impi, impu);
        stack.setDebugCallback(new DDebugCallback());
        // Sets the password
        try {
            try {
                String password = (Configuration.getInstance().getPassword());
                // An empty password is set as an empty string; otherwise the password is sent as
                // its MD5 hash unless SECURITY_PSW_USING_MD5 is configured false.
                if (TextUtils.isEmpty(password)) {
                    stack.setPassword("");
                } else if (!mConfigurationService.getBoolean(
                        "SECURITY_PSW_USING_MD5.NgnConfigurationEntry", true)) {
                    stack.setPassword(password);
                } else {
                    stack.setPassword(MD5.GetMD5Code(password));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // IMS/LTE parameters
        stack.setAMF(mConfigurationService.getString(
                "SECURITY_IMSAKA_AMF.NgnConfigurationEntry", "0x0000"));
        stack.setOperatorId(mConfigurationService.getString(
                        "SECURITY_IMSAKA_OPID.NgnConfigurationEntry",
                        "0x00000000000000000000000000000000"));

        // Validity is checked after identity, password and AKA values are set and before any
        // network settings are applied.
        if (!stack.isValid()) {
            MLog.e(TAG, "Trying to use invalid stack");
            return null;
        }

        // Sets STUN server parameters
        stack.setSTUNEnabled(mConfigurationService.getBoolean(
                "NATT_USE_STUN.NgnConfigurationEntry", false));
        // With discovery off, the STUN server and port come straight from configuration; with
        // discovery on, they come from a DNS SRV lookup on the realm.
        if (!mConfigurationService.getBoolean(
                "NATT_STUN_DISCO.NgnConfigurationEntry", false)) {
            final String stunServer = mConfigurationService.getString(
                    "NATT_STUN_SERVER.NgnConfigurationEntry", "numb.viagenie.ca");
            final int stunPort = mConfigurationService.getInt(
                    "NATT_STUN_PORT.NgnConfigurationEntry", 3478);
            MLog.d(TAG, String.format("STUN2 - server=%s and port=%d",
                    stunServer, stunPort));
            stack.setSTUNServer(stunServer, stunPort);
        } else {
            // Strips everything up to the first ':' of the realm
            final String realmNoPort = realm.substring(realm.indexOf(':') + 1);
            String key = String.format("_stun._udp.%s", realmNoPort);
            // One-element array used as an out-parameter: dnsSrv writes the discovered port into
            // port[0] and returns the address.
            int[] port = new int[1];
            String address = stack.dnsSrv(key, port);
            if (address == null) {
                MLog.e(TAG, "STUN discovery has failed");
            }
            MLog.d(TAG, String.format("STUN1 - server=%s and port=%d", address,
                    port[0]));
            stack.setSTUNServer(address, port[0]);
        }

        // Set proxy-CSCF parameters
        final String pcscfHost = mConfigurationService.getString(
                "NETWORK_PCSCF_HOST.NgnConfigurationEntry", "sip-proxy.example");
        final int pcscfPort = mConfigurationService.getInt(
                "NETWORK_PCSCF_PORT.NgnConfigurationEntry", 49300);
        final String transport = mConfigurationService.getString(
                "NETWORK_TRANSPORT.NgnConfigurationEntry", "udp");
        final String ipVersion = mConfigurationService.getString(
                "NETWORK_IP_VERSION.NgnConfigurationEntry", "ipv4");
        // The proxy address and port come from Configuration's dual-server accessors with their
        // built-in fallbacks, while transport and IP version come from the values read just above.
        if (!stack.setProxyCSCF(Configuration.getInstance().getDualServerIp("203.0.113.10"), Configuration.getInstance().getDualServerPort(5396), transport, ipVersion)) {
            MLog.e(TAG, "Failed to set Proxy-CSCF parameters");
            return null;
        }

        if (NgnStringUtils.equals(ipVersion, "ipv6", true)) {
        }

        // Without an available network the stack is never started and the caller receives null.
        if (!PocNetworkService.isNetowkrAvailable()) {
            MLog.i(TAG, "mNetworkService.acquire() failed");
            return null;
        }

        // DNS discovery is enabled only when the configured discovery mode matches "DNS
        // NAPTR+SRV"; the default "None" leaves it off.
        stack.setDnsDiscovery(NgnStringUtils
                .equals(mConfigurationService
                                .getString(
                                        "NETWORK_PCSCF_DISCOVERY.NgnConfigurationEntry",
                                        "None"),
                        "DNS NAPTR+SRV", true));

        // Enable/Disable 3GPP early IMS
        stack.setEarlyIMS(mConfigurationService.getBoolean(
                "NETWORK_USE_EARLY_IMS.NgnConfigurationEntry", true));

        // Enable/Disable SigComp
        if (!mConfigurationService.getBoolean(
                "NETWORK_USE_SIGCOMP.NgnConfigurationEntry", false)) {
            stack.setSigCompId(null);
        } else {
            stack.setSigCompId(String.format("urn:uuid:%s", UUID.randomUUID()
                    .toString()));
        }

        // Configure SSL certificates
        final String privKey = mConfigurationService.getString(
                "SECURITY_TLS_PRIVKEY_FILE_PATH.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PRIVKEY_FILE_PATH);
        final String pubKey = mConfigurationService
                .getString(
                        "SECURITY_TLS_PUBKEY_FILE_PATH.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PUBKEY_FILE_PATH);
        final String caKey = mConfigurationService.getString(
                "SECURITY_TLS_CA_FILE_PATH.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_SECURITY_TLS_CA_FILE_PATH);
        final boolean verifyCert = mConfigurationService.getBoolean(
                "SECURITY_TLS_VERIFY_CERTS.NgnConfigurationEntry", false);
        MLog.d(TAG,
                String.format(
                        "TLS - pvk='%s' pbk='%s' ca='%s' verify=%s",
                        privKey, pubKey, caKey, verifyCert));

        // TLS key, certificate and CA paths plus the verify flag are set before start; if the
        // stack rejects them no stack is returned.
        if (!stack.setSSLCertificates(privKey, pubKey, caKey, verifyCert)) {
            MLog.e(TAG, "Failed to set TLS certificates");
            return null;
        }

        // Starts the sip stack
        if (!stack.start()) {
            MLog.e(TAG, "Failed to start the SIP stack");
            return null;
        }
        return stack;
    }

    /**
     * Deletes the native media session manager held by the base class and clears the reference so
     * later getters see null and fall back to cached values.
     */
    private void deInitializeMediaSession() {
        if (mMediaSessionMgr != null) {
            mMediaSessionMgr.delete();
            mMediaSessionMgr = null;
        }
    }

    /**
     * When more than one session is registered, pauses the audio consumer of every other
     * NgnDualSession at once; with a single session nothing is paused.
     */
    public static void handleDelayPausedAudio(long sessionId) {
        synchronized (sSessions) {
            if (sSessions.size() != 1) {
                for (IPocSession session : sSessions.values()) {
                    if (session.getId() == sessionId) {
                        continue;
                    }
                    // The exact class is compared, so subclasses and other IPocSession kinds in
                    // sSessions are skipped.
                    if (session.getClass() == NgnDualSession.class) {
                        NgnProxyAudioConsumer consumer = ((NgnDualSession) session).getAudioConsumer();
                        if (consumer != null) {
                            consumer.pauseAtOnce();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the native audio proxy plugins to this session. Returns false only when no media
     * session manager exists yet; otherwise it records the attempt and returns true even if no
     * plugin or non-audio media was found.
     */
    private boolean initializeConsumersAndProducers() {
        if (mConsumersAndProducersInitialzed == false) {
            MLog.i(TAG, "initializeConsumersAndProducers " + getId());
            // initialize media plugins
            MediaSessionMgr mediaSessionMgr = super.getMediaSessionMgr();
            if (null == mediaSessionMgr) {
                return false;
            }
            MLog.i(TAG, "initializeConsumersAndProducers 1111");
            if (NgnMediaType.isAudioType(mMediaType)) {
                MLog.i(TAG, "initializeConsumersAndProducers 222");
                // The native plugin id is resolved through NgnProxyPluginMgr and the result is
                // cast to the audio consumer class, so the registry must hold an audio consumer
                // under that id.
                ProxyPlugin pluginAudioConsIface = mediaSessionMgr.findProxyPluginConsumer(twrap_media_type_t.twrap_media_audio);
                if (pluginAudioConsIface != null) {
                    MLog.i(TAG, "initializeConsumersAndProducers 333");
                    NgnProxyPlugin mNgn_consumer_audio_plugin =
                            NgnProxyPluginMgr.findPlugin(pluginAudioConsIface.getId());
                    if (mNgn_consumer_audio_plugin != null) {
                        MLog.i(TAG, "initializeConsumersAndProducers 444");
                        mAudioConsumer = (NgnProxyAudioConsumer) mNgn_consumer_audio_plugin;
                        mAudioConsumer.setSipSessionId(super.getId());
                        // Resumes the consumer's callbacks, the counterpart of the pause done in
                        // hangUpCall.
                        mAudioConsumer.resumeCallback();
                    }
                }

                ProxyPlugin pluginAudioProdIface = mediaSessionMgr.findProxyPluginProducer(twrap_media_type_t.twrap_media_audio);
                if (pluginAudioProdIface != null) {
                    MLog.i(TAG, "initializeConsumersAndProducers 555");
                    NgnProxyPlugin mNgn_producer_audio_plugin =
                            NgnProxyPluginMgr.findPlugin(pluginAudioProdIface.getId());
                    if (mNgn_producer_audio_plugin != null) {
                        MLog.i(TAG, "initializeConsumersAndProducers 666");
                        mAudioProducer = (NgnProxyAudioProducer) mNgn_producer_audio_plugin;
                        mAudioProducer.setSipSessionId(super.getId());
                        // The producer is muted unless talking was enabled earlier; setState later
                        // re-applies mCanTalk once the call is in INCALL or EARLY_MEDIA.
                        mAudioProducer.setOnMute(!mCanTalk);
                    }
                }
            }
            mConsumersAndProducersInitialzed = true;
            return true;
        } else {
            MLog.i(TAG, "already init " + getId());
            return true;
        }
    }

    /**
     * Sends T.140 text only on a connected session with T.140 media, returning false otherwise.
     * Empty or null text sends just the data type; other text goes as UTF-8 bytes, so "hé" becomes
     * a 3-byte buffer. An encoding failure returns false.
     */
    private boolean sendT140Data(tmedia_t140_data_type_t dataType, String text) {
        if (!isConnected()) {
            return false;
        }
        if (!NgnMediaType.isT140Type(this.getMediaType())) {
            return false;
        }

        if (NgnStringUtils.isNullOrEmpty(text)) {
            return mSession.sendT140Data(dataType);
        } else {
            try {
                byte[] data = text.getBytes("UTF-8");
                // The buffer capacity equals the byte count and is passed as the length.
                ByteBuffer bb = ByteBuffer.allocateDirect(data.length);
                bb.put(data);
                return mSession.sendT140Data(dataType, bb, bb.capacity());
            } catch (UnsupportedEncodingException e) {
            }
        }
        return false;
    }

    /**
     * Stops this session's own stack only when it is STARTED or STARTING. The stop runs on a new
     * thread, so true means the stop was launched, not that it finished.
     */
    private boolean stopStack() {
        if (mSipStack == null) {
            return false;
        }

        final NgnSipStack.STACK_STATE state = mSipStack.getState();
        MLog.d(TAG, "------------StopStack mSipStack.getState():" + state);
        if (state == NgnSipStack.STACK_STATE.STARTED
                || state == NgnSipStack.STACK_STATE.STARTING) {
            MLog.d(TAG, "------------StopStack thread run");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // State is checked again inside the thread because it may have changed between
                    // launching and running; the stack is marked STOPPING before stop() and
                    // STOPPED after it.
                    if (mSipStack != null) {
                        if (mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED
                                || mSipStack.getState() == NgnSipStack.STACK_STATE.STARTING) {
                            mSipStack.setState(NgnSipStack.STACK_STATE.STOPPING);
                            mSipStack.stop();
                            if (mSipStack != null) {
                                mSipStack.setState(NgnSipStack.STACK_STATE.STOPPED);
                            }
                            MLog.d(TAG, "------------StopStack thread end, Stack state is stopped.");
                        }
                    }
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * Wraps a native incoming call in a new session in the INCOMING state and registers it;
     * returns null without registering when the media type converts to None.
     */
    public static NgnDualSession takeIncomingSession(NgnSipStack sipStack, CallSession session,
            twrap_media_type_t mediaType, SipMessage message) {
        final NgnMediaType mediaType2 = NgnMediaType.ConvertFromNative(mediaType);
        if (mediaType2 == NgnMediaType.None) {
            return null;
        }
        synchronized (sSessions) {
            NgnDualSession session2 = new NgnDualSession(sipStack, session, mediaType2, InviteState.INCOMING);
            if (message != null) {
                // "f" is the compact form of the SIP From header, so the remote party is the
                // caller's From value.
                session2.setRemotePartyUri(message.getSipHeaderValue("f"));
            }
            long newId = session2.getId();
            sSessions.put(newId, session2);
            return session2;
        }
    }

    /**
     * Sets the audio echo tail to twice the recorder's minimum buffer length in milliseconds, at
     * least 200. Nothing is set when disabled, without a manager or codec, or for a sampling rate
     * of zero or below, or a channel count other than 1 or 2.
     */
    private void updateEchoTail() {
        if (mConfigurationService.getBoolean("GENERAL_USE_ECHO_TAIL_ADAPTIVE.NgnConfigurationEntry", true)) {
            MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
            if (null == mMediaSessionMgr) {
                return;
            }
            final Codec productorCodec = mMediaSessionMgr.producerGetCodec(twrap_media_type_t.twrap_media_audio);
            if (productorCodec == null) {
                return;
            }
            final int samplingRate = productorCodec.getAudioSamplingRate();
            final int channels = productorCodec.getAudioChannels();
            if (samplingRate <= 0) {
                return;
            }
            if (channels != 1 /* mono */ && channels != 2 /* stereo */) {
                return;
            }

            // getMinBufferSize gives bytes; times 1000 divided by the rate, then doubled by the
            // shift. For 16000 Hz with a 4096-byte minimum: 4096000/16000 = 256, doubled to 512
            // ms. For 8000 Hz and 640 bytes: 80, doubled to 160, raised to 200.
            final int buffSizeMs = ((AudioRecord.getMinBufferSize(samplingRate,
                    (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT) * 1000) / (samplingRate)) << 1; // x2
            // A negative error value from getMinBufferSize also yields a result below 200, so the
            // floor applies.
            final int echoTail = (buffSizeMs < 200) ? 200 : buffSizeMs;

            mMediaSessionMgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio, "echo-tail", echoTail);
        }
    }

    //--from PocSession--
    public void ApplyPocTbcpMediaParam(ActionConfig config) {
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "queuing", mIsPocQueuing ? 1 : 0);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "poc_lock", mIsPocSessLock ? 1 : 0);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "tb_granted", mIsPocTbGranted ? 1 : 0);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "timestamp", mIsPocTimeStamp ? 1 : 0);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "tb_priority", mPocTbPriority);
        config.setMediaInt(twrap_media_type_t.twrap_media_tbcp, "poc_sess_priority", mPocSessPriority);
    }

    public boolean QueryTBCPState() {
        return true;
    }

    public void StopProducerCallback() {
        if (mAudioProducer != null) {
            mAudioProducer.stopCallback();
        }
    }

    /**
     * Accepts only when the stack is STARTED and the session is active; either failing check
     * returns false without touching the native session.
     */
    public boolean acceptCall() {
        if (checkStackStatus()) {
            if (super.isActive()) {
                return mSession.accept();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike acceptCall, this does not check the stack state, only that the session is active.
     */
    public boolean acceptCallTransfer() {

        if (super.isActive()) {
            return mSession.acceptTransfer();
        }
        return false;
    }

    /**
     * Queues a member for the next doInviteMembers; a member already CALLING is left alone, while
     * any other state, CONNECTED and DISCONNECTED included, is reset to NONE so it is invited
     * again.
     */
    public void addInviteMembers(String memberUri) {
        PocCallState lastState = mInviteList.get(memberUri);
        if (lastState == null || lastState != PocCallState.CALLING) {
            synchronized (mInviteList) {
                mInviteList.put(memberUri, PocCallState.NONE);
            }
        }
    }

    /**
     * Same rule as the single-member overload for each URI; a null list is ignored. The current
     * state is read outside the lock and the write happens inside it.
     */
    public void addInviteMembers(List<String> memberUris) {
        if (memberUris == null) {
            return;
        }
        for (String member : memberUris) {
            PocCallState lastState = mInviteList.get(member);

            if (lastState != null) {
                if (lastState == PocCallState.CALLING) {
                    continue;
                }
            }
            synchronized (mInviteList) {
                mInviteList.put(member, PocCallState.NONE);
            }
        }
    }

    /**
     * Only launches the asynchronous stop of this session's stack; the session itself stays in
     * sSessions.
     */
    public void destory() {
        stopStack();
    }

    public List<String> doInviteMembers() {
        String content = "";
        List<String> callingList = null;
        Set<Map.Entry<String, PocCallState>> entrys;
        synchronized (mInviteList) {
            Set<Map.Entry<String, PocCallState>> entrySet = mInviteList.entrySet();
            // An empty invite map returns null without sending anything.
            if (entrySet == null || entrySet.size() == 0) {
                return null;
            }
            entrys = new HashSet<>();
            entrys.addAll(entrySet);
        }
        // The copy is a HashSet, so user names appear in no fixed order in the JSON.
        if (entrys.size() > 0) {
            StringBuilder ids = new StringBuilder();
            ids.append("{\"ids\"").append(":[");
            int index = 0;
            for (Map.Entry<String, PocCallState> entry : entrys) {
                String uri = entry.getKey();
                PocCallState state = entry.getValue();

                if (state == PocCallState.NONE) {
                    if (index > 0) {
                        ids.append(',');
                    }
                    SipUri address = new SipUri(uri);
                    ids.append("\"" + address.getUserName() + "\"");
                    index++;

                    state = PocCallState.CALLING;
                    synchronized (mInviteList) {
                        mInviteList.put(uri, state);
                    }

                    if (callingList == null) {
                        callingList = new ArrayList<>();
                    }
                    callingList.add(uri);
                }
            }
            ids.append("]}");
            content = ids.toString();

            // The command is sent even when no entry was NONE, as {"ids":[]}, and the method then
            // returns null; entries are marked CALLING before sending, whatever sendRtcpCommand
            // returns.
            sendRtcpCommand(cseq++, NgnDualSession.RTCP_COMMAND_INVITE, content);
            return callingList;
        }
        return null;
    }

    @Override
    public void enableListen(boolean listen) {
        MLog.i(TAG, "enableListen:" + listen);
    }

    /**
     * Mutes the producer when talking is disabled; the flag is also kept so that a producer bound
     * later starts with the matching mute state.
     */
    @Override
    public void enableTalk(boolean talk) {
        setMicrophoneMute(!talk);
        mCanTalk = talk;
    }

    @Override
    public void exitAdHoc() {

    }

    /**
     * The interface method returns null; the list stored by setAdhocList is only reachable through
     * getAdhocList.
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
     * Picks the consumer's media session id while another party holds the floor (TAKEN) and the
     * producer's while this side is GRANTED; -1 in any other state or when that plugin is absent.
     */
    public int getMediaSessionId() {
        MLog.i("getMediaSessionId", "NgnPocSession getMediaSessionId state =" + mPocTbcpState);
        if (PocTalkState.TAKEN.equals(mPocTbcpState)) {
            return mAudioConsumer != null ? mAudioConsumer.getMediaSessionId() : -1;
        } else if (PocTalkState.GRANTED.equals(mPocTbcpState)) {
            return mAudioProducer != null ? mAudioProducer.getMediaSessionId() : -1;
        }
        return -1;
    }

    @Override
    public int getParticipantSize() {
        return mParticipants.size();
    }

    /**
     * Returns a copy made under the list lock, so callers can iterate while participants change.
     */
    @Override
    public List<String> getParticipants() {
        List<String> list = new ArrayList<>();
        synchronized (mParticipants) {
            list.addAll(mParticipants);
            return list;
        }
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
     * Reads the live native talk-burst value when a media session manager exists and the cached
     * field otherwise; the other talk-burst getters below follow the same rule, booleans being
     * native value 1.
     */
    public boolean getPocQueuing() {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return mIsPocQueuing;
        }
        return mMediaSessionMgr.sessionGetInt32(
                twrap_media_type_t.twrap_media_tbcp, "queuing") == 1;
    }

    public boolean getPocSessLock() {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return mIsPocSessLock;
        }
        return mMediaSessionMgr.sessionGetInt32(
                twrap_media_type_t.twrap_media_tbcp, "poc_lock") == 1;
    }

    /**
     * Priorities are returned as the raw native integer when a manager exists.
     */
    public int getPocSessPriority() {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return mPocSessPriority;
        }
        return mMediaSessionMgr.sessionGetInt32(
                twrap_media_type_t.twrap_media_tbcp, "poc_sess_priority");
    }

    public boolean getPocTBGranted() {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return mIsPocTbGranted;
        }
        return mMediaSessionMgr.sessionGetInt32(
                twrap_media_type_t.twrap_media_tbcp, "tb_granted") == 1;
    }

    @Override
    public int getPocTBPriority() {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return mPocTbPriority;
        }
        return mMediaSessionMgr.sessionGetInt32(
                twrap_media_type_t.twrap_media_tbcp, "tb_priority");
    }

    @Override
    public String getPocTakenUid() {
        String uri = getPocTakenUserName();
        return uri;
    }

    /**
     * Rebuilds the floor holder's URI as sip:user@host, dropping display name and parameters; null
     * when no contact is stored or it is invalid.
     */
    @Override
    public String getPocTakenUri() {
        return (mTakenContact == null || !mTakenContact.isValid()) ? null :
                "sip:" + mTakenContact.getUserName()
                        + "@" + mTakenContact.getHost();
    }

    public SipUri getPocTakenUriObject() {
        return mTakenContact;
    }

    public String getPocTakenUserName() {
        String uri = (mTakenContact == null || !mTakenContact.isValid()) ? null :
                mTakenContact.getUserName();
        return uri;
    }

    public PocTalkState getPocTalkLastState() {
        return mPocTbcpLastState;
    }

    @Override
    public PocTalkState getPocTalkState() {
        return mPocTbcpState;
    }

    public boolean getPocTimestamp() {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return mIsPocTimeStamp;
        }
        return mMediaSessionMgr.sessionGetInt32(
                twrap_media_type_t.twrap_media_tbcp, "timestamp") == 1;
    }

    public String getPocTinyIdentity() {
        return NgnUriUtils.getUserName(mPocIdentity);
    }

    public String getReferredByUri() {
        return mReferredByUri;
    }

    /**
     * Returns the native "remote-ip" value as an int, or 0 when there is no media session manager.
     */
    public int getRemoteIP() {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return 0;
        }
        return mMediaSessionMgr.sessionGetInt32(
                twrap_media_type_t.twrap_media_audio, "remote-ip");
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
     * A display name stored by setTakenDisplayName wins; otherwise the display name of the stored
     * taken contact is used, or null.
     */
    public String getTakenDisplayName() {
        if (mTakenDisplayName == null) {
            return (mTakenContact == null || !mTakenContact.isValid())
                    ? null : mTakenContact.getDisplayName();
        } else {
            return mTakenDisplayName;
        }
    }

    /**
     * Visualizer data comes only from the consumer and only while another party holds the floor;
     * any other state gives null.
     */
    public byte[] getVisualizerBytes() {
        MLog.i("getVisualizerBytes", "NgnPocSession getVisualizerBytes state =" + mPocTbcpState);
        if (PocTalkState.TAKEN.equals(mPocTbcpState)) {
            return mAudioConsumer != null ? mAudioConsumer.getVisualizerBytes() : null;
        }
        return null;
    }

    /**
     * Records a member's invite result: status 1 means CONNECTED, any other value DISCONNECTED.
     * The URI is added to the map even if it was never queued, and the new state is returned.
     */
    public PocCallState handleInviteStatus(String memberUri, int status) {
        PocCallState state;
        if (status == 1) {
            state = PocCallState.CONNECTED;
            synchronized (mInviteList) {
                mInviteList.put(memberUri, state);
            }
            return state;
        } else {
            state = PocCallState.DISCONNECTED;
            synchronized (mInviteList) {
                mInviteList.put(memberUri, state);
            }
            return state;
        }
    }

    /**
     * Ends the call: pauses playback, drops the conference subscription and the Accept-Contact
     * header added by makeChat, then rejects a call that is not yet connected or hangs up a
     * connected one. Returns false when the stack is not STARTED or the session is inactive.
     */
    @Override
    public boolean hangUpCall() {
        if (checkStackStatus()) {
            if (getAudioConsumer() != null) {
                getAudioConsumer().pauseCallback();
            }
            // The subscription is dropped even when the session later turns out inactive and
            // nothing is sent on the call.
            unSubscribeConferenceInfo();
            removeHeader("Accept-Contact");
            if (super.isActive()) {
                if (!super.isConnected()) {
                    return mSession.reject();
                } else {
                    return mSession.hangup();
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
     * The producer is the source of truth; mMuteOn only answers while no producer is bound.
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
    public boolean isParticipant(String uri) {
        return mParticipants.contains(uri);
    }

    public boolean isPortChanged() {
        return mRtcpPortChanged;
    }

    @Override
    public boolean isRemoteHeld() {
        return super.isRemoteHeld();
    }

    /**
     * Any nonzero "srtp-enabled" value on the audio-video session counts as secure; no manager
     * means false.
     */
    public boolean isSecure() {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return false;
        }
        return mMediaSessionMgr.sessionGetInt32(
                twrap_media_type_t.twrap_media_audiovideo, "srtp-enabled") != 0;
    }

    /**
     * Decides whether the session looks dead from RTCP timing. More than 3 unanswered talk
     * requests with nothing received for 20 s gives true and clears the counter; anything received
     * within 20 s gives false; otherwise true when the last send is newer than the last receive
     * and nothing arrived for 150 s.
     */
    public boolean isSesionInTrouble() {
        boolean trouble = true;
        long now = System.currentTimeMillis();
        if (mReqTalkNotResponseCount > 3 && mLastReceiveRTCPTime + 1000 * 20 < now) {
            mReqTalkNotResponseCount = 0;
            return trouble;
        }

        if (mLastReceiveRTCPTime + 1000 * 20 >= now) {
            return !trouble;
        }

        // Example with now 200000, last receive 0, last send 100000: the 20 s checks fail, 100000
        // > 0 and 150000 < 200000, so true; the send time is then cleared, so the next call
        // returns false until another send is stamped.
        trouble = mLastSendingRTCPTime > mLastReceiveRTCPTime
                && mLastReceiveRTCPTime + 1000 * 150 < now;

        if (trouble) {
            mLastSendingRTCPTime = 0L;
        }
        return trouble;
    }

    /**
     * True only when the last receive is strictly later than the last send; with both still 0 it
     * is false.
     */
    public boolean isSessionHBComfirmed() {
        boolean confirmed = true;
        confirmed = mLastReceiveRTCPTime > mLastSendingRTCPTime;
        return confirmed;
    }

    @Override
    public boolean isSessionInTrouble() {
        return false;
    }

    @Override
    public boolean makeAdHoc(String uriList) {
        return true;
    }

    /**
     * Places an outgoing talk-burst call to the given URI list. It marks the session outgoing and
     * dual, stores the list as the identity, requires the talk-burst feature through
     * Accept-Contact and capabilities, then calls with chat type, the talk-burst parameters and
     * the configured bandwidth level.
     */
    @Override
    public boolean makeChat(String uriList) {
        MLog.i(TAG, "makeChat:" + uriList);

        mOutgoing = true;
        this.setSessionType(PocSessionType.dual);
        this.setPocIdentity(uriList);
        super.addHeader("Accept-Contact",
                "*;+g.poc.talkburst;require;explicit");
        super.addCaps("+g.poc.talkburst");

        // Apply global talkburst params
        final ActionConfig config = new ActionConfig();

        ApplyPocTbcpMediaParam(config);
        // Voice/Video Bandwidth level
        final tmedia_bandwidth_level_t bl = tmedia_bandwidth_level_t.swigToEnum(mConfigurationService
                .getInt("QOS_PRECOND_BANDWIDTH_LEVEL.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_QOS_PRECOND_BANDWIDTH_LEVEL));
        // The bandwidth level is read as an integer, converted to the native enum and written back
        // as its value for both audio and video.
        config.setMediaInt(twrap_media_type_t.twrap_media_audiovideo,
                "bandwidth-level", bl.swigValue());

        // make the call
        boolean r = mSession
                .callPoc(uriList,
                        PocSessionType.convert2Int(PocSessionType.chat),
                        NgnMediaType.ConvertToNative(super.getMediaType()),
                        config);

        // ActionConfig wraps a native object, so it is deleted once callPoc has returned, whatever
        // the result.
        config.delete();
        return r;
    }

    /**
     * Builds two resource-list parts for the same URIs: the first after a Content-Type line, the
     * second after a Content-ID line carrying cid. Each URI is written verbatim into an entry
     * element.
     */
    String makeCidResourceList(List<String> urisList, String cid) {
        final StringBuilder builder = new StringBuilder();

        builder.append("Content-Type: application/resource-lists+xml\r\n\r\n");

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n")
                .append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\" ")
                .append("xmlns:oma=\"urn:oma:params:ns:resource-list:oma-uriusage\" ")
                .append(">\r\n")
                .append("<list>\r\n");
        for (String uri : urisList) {
            builder.append("<entry ").append("uri=\"").append(uri).append("\" />\r\n");
        }
        builder.append("</list>\r\n")
                .append("</resource-lists>");

        builder.append("Content-ID: " + cid + "\r\n\r\n");

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n")
                .append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\" ")
                .append("xmlns.xsi=\"h\" ")
                .append(">\r\n")
                .append("<list>\r\n");
        for (String uri : urisList) {
            builder.append("<entry ").append("uri=\"").append(uri).append("\" />\r\n");
        }
        builder.append("</list>\r\n")
                .append("</resource-lists>");

        return builder.toString();
    }

    String makeResourceList(String uri) {
        final StringBuilder builder = new StringBuilder();

        builder.append("content-type: application/resource-lists+xml\r\n\r\n");

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
                .append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\" ")
                .append("xmlns:oma=\"urn:oma:params:ns:resource-list:oma-uriusage\">")
                .append("<list>");

        builder.append("<entry ").append("uri=\"").append(uri).append("\"/>");
        builder.append("</list>")
                .append("</resource-lists>");

        return builder.toString();
    }

    /**
     * Same layout as the single-URI overload with one entry per URI in list order; an empty list
     * gives an empty list element, and a null list throws NullPointerException in the loop.
     */
    String makeResourceList(List<String> urisList) {
        final StringBuilder builder = new StringBuilder();

        builder.append("content-type: application/resource-lists+xml\r\n\r\n");

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
                .append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\" ")
                .append("xmlns:oma=\"urn:oma:params:ns:resource-list:oma-uriusage\">")
                .append("<list>");
        for (String uri : urisList) {
            builder.append("<entry ").append("uri=\"").append(uri).append("\"/>");
        }
        builder.append("</list>")
                .append("</resource-lists>");

        return builder.toString();
    }

    @Override
    public void notifyDataReceived() {
    }

    /**
     * Called when RTCP data arrives; the new receive time and cleared counter make
     * isSesionInTrouble report false for the next 20 s.
     */
    public void notifyRtcpDataReceived() {
        mReqTalkNotResponseCount = 0;
        mLastReceiveRTCPTime = System.currentTimeMillis();
    }

    public void processHeaderContact(String contactString) {
        String pocSessionId = "";
        String contact = null;
        String contactAddr = null;
        String name = null;
        String temp;
        if (contactString == null) {
            return;
        }
        final String fullContact = contactString;
        contactString = contactString.trim();
        if (contactString.startsWith("\"")) {
            // if sip name is quoted
            int start = 1;
            int end = contactString.indexOf("\"", start);
            // With no closing quote indexOf returns -1, so the name stays null and the string
            // keeps its opening quote; it then fails the '<' test and is parsed whole as a bare
            // URI.
            if (end > 0) {
                name = contactString.substring(start, end);
                start = end + 1;
                contactString = contactString.substring(start).trim();
            }
        } else {
            // if sip name is not quoted
            int pos = contactString.indexOf("<");
            // A name is taken only when text precedes '<'; it keeps its trailing spaces, so "Bob
            // <sip:b@h>" yields "Bob ".
            if (pos > 0) {
                name = contactString.substring(0, contactString.indexOf("<"));
                temp = contactString.substring(pos);
                contactString = temp;
            }

        }

        if (contactString.startsWith("<")) {
            // search for closing char
            int start = 1;
            int end = contactString.indexOf(">");
            if (end > 0) {
                contactAddr = contactString.substring(start, end);

                // SipUri wraps a native object, so delete() is called on both the valid and
                // invalid paths.
                SipUri uri = new SipUri(contactAddr);
                if (uri.isValid() == false) {
                    contactAddr = null;
                } else {
                    contact = "sip:" + uri.getUserName() + "@" + uri.getHost();
                    pocSessionId = uri.getParamValue("session");
                }
                uri.delete();
                start = end + 1;
                contactString = contactString.substring(start);
            }

        }

        // Used when there were no angle brackets or the bracketed address was invalid; only here
        // the whole remaining text is kept as the address.
        if (contactAddr == null) {
            SipUri uri = new SipUri(contactString);
            if (uri.isValid()) {
                contactAddr = contactString;
                pocSessionId = uri.getParamValue("session");
            }
            uri.delete();
        }

        // "isfocus" is matched anywhere in the untrimmed header, and focus is only ever switched
        // on here, never off.
        boolean isFocus = fullContact.contains("isfocus");
        if (isFocus) {
            this.setIsFocus(true);
        }
        boolean isPocParty = contactString.contains("+g.poc.talkburst");
        if (isPocParty) {
        }

        // Both fields are overwritten on every call, with null when no name or no valid address
        // was found.
        this.mPocIdentityName = name;
        this.mPocRemoteSessionId = contactAddr;

        // Only the four known session values change the type; any other value, or none, keeps the
        // previous type.
        if (pocSessionId != null) {
            if (pocSessionId.equals("1-1")) {
                mPocSessionType = PocSessionType.one2one;
            } else if (pocSessionId.equals("adhoc")) {
                mPocSessionType = PocSessionType.adhoc;
            } else if (pocSessionId.equals("chat")) {
                mPocSessionType = PocSessionType.chat;
            } else if (pocSessionId.equals("prearranged")) {
                mPocSessionType = PocSessionType.prearranged;
            }
        }

        // The identity is set only for chat and prearranged sessions and only from the bracketed
        // form; a bare URI leaves contact null, which is then stored.
        if (mPocSessionType == PocSessionType.chat
                || mPocSessionType == PocSessionType.prearranged) {
            this.mPocIdentity = contact;
        }
    }

    /**
     * Parses a From header, which may list several comma-separated addresses, into mFromName and
     * mFromUri; each sip-scheme part overwrites the previous, so the last valid one wins and
     * others are ignored.
     */
    public void processHeaderFrom(String fromString) {

        String name = "";
        String from = "";
        String pocSessionId = "";
        String temp;

        if (fromString == null)
            return;
        fromString = fromString.trim();
        if (fromString.startsWith("\"")) {
            // if sip name is quoted
            int start = 1;
            int end = fromString.indexOf("\"", start);
            if (end > 0) {
                name = fromString.substring(start, end);
                start = end + 1;
                fromString = fromString.substring(start).trim();
            }
        } else // if sip name is not quoted
        {
            int pos = fromString.indexOf("<");
            if (pos > 0) {
                name = fromString.substring(0, fromString.indexOf("<"));
                temp = fromString.substring(pos);
                fromString = temp;
            }

        }

        // A second quoted-name check; end > 1 requires at least one character between the quotes.
        if (fromString.startsWith("\"")) {
            // search for closing char
            int start = 1;
            int end = fromString.indexOf("\"", 1);
            if (end > 1) {
                name = fromString.substring(start, end);
                start = end + 1;
                fromString = fromString.substring(start);
            }
        }

        String[] fromContacts = fromString.split(",");

        for (String contact : fromContacts) {

            if (contact.startsWith("<")) {
                int start = 1;
                int end = contact.indexOf(">");
                if (end > 1) {
                    contact = contact.substring(start, end);
                    SipUri uri = new SipUri(contact);
                    if (uri.isValid()) {
                        if ((uri.getScheme() != null) && uri.getScheme().equals("sip")) {
                            mFromName = uri.getUserName();
                            mFromUri = "sip:" + uri.getUserName() + "@" + Configuration.getInstance().getRealm();
                            pocSessionId = uri.getParamValue("session");
                        }
                    }
                    uri.delete();
                    uri = null;
                    contact = null;
                }

            } else {
                SipUri uri = new SipUri(contact);
                if (uri.isValid()) {
                    if ((uri.getScheme() != null) && uri.getScheme().equals("sip")) {
                        mFromName = uri.getUserName();
                        mFromUri = "sip:" + uri.getUserName() + "@" + uri.getHost();
                        pocSessionId = uri.getParamValue("session");
                    }
                }
                uri.delete();
                uri = null;
                contact = null;
            }

        }

        // The sender becomes the identity only for one2one or adhoc sessions, and this method does
        // not set the type itself, so header parsing that sets it must run first; mFromUri may
        // also still hold a value from an earlier call.
        if (mFromUri != null) {
            if ((mPocSessionType == PocSessionType.one2one || mPocSessionType == PocSessionType.adhoc)) {
                mPocIdentity = mFromUri;
                mPocIdentityName = mFromName;
            }
        }

    }

    /**
     * Parses "<base64 name>;count=<n>" into the owner group name and member count;
     * "VGVhbQ==;count=12" gives name "Team" and count 12, and a value without ';' only sets the
     * name.
     */
    public void processHeaderGroupName(String paramString) {
        String grpType = "";
        String grpMemberCount = "";
        String temp;
        if (paramString == null) {
            return;
        }
        if (paramString.contains(";") == true) {
            int end = paramString.indexOf(';');
            grpType = paramString.substring(0, end);
            temp = paramString.substring(end + 1);
            grpMemberCount = temp;

        } else {
            grpType = paramString;
            grpMemberCount = null;
        }

        if (grpType != null) {
            // The name is Base64-decoded without line wrapping and built with the platform default
            // charset; malformed Base64 makes Base64.decode throw IllegalArgumentException.
            String s = new String(Base64.decode(grpType.getBytes(), Base64.NO_WRAP));
            setPocOwnerGroupName(s);
        }

        if (grpMemberCount != null) {
            // The number is everything after the first '=' of the remainder; a non-numeric or
            // empty value makes Integer.valueOf throw NumberFormatException.
            if (grpMemberCount.contains("count=")) {
                int end = grpMemberCount.indexOf('=');
                temp = grpMemberCount.substring(end + 1);
                int memberCount = Integer.valueOf(temp);
                setPocOwnerGroupMemberCount(memberCount);
            }
        }

    }

    /**
     * Parses a comma-separated identity header into a session type. Bracketed sip addresses keep
     * their own host, while bare sip addresses use the configured realm; a bare tel address is
     * stored whole in mPocIdentityTelNum.
     */
    public void processHeaderIdentity(String identityString) {

        String identitySip = "";
        String name = "";
        String nameSip = "";
        String nameTel = "";
        String pocSessionId = "";
        String temp;
        if (identityString == null) {
            return;
        }
        identityString = identityString.trim();
        if (identityString.startsWith("\"")) {
            // if sip name is quoted
            int start = 1;
            int end = identityString.indexOf("\"", start);
            if (end > 0) {
                name = identityString.substring(start, end);
                start = end + 1;
                identityString = identityString.substring(start);
            }
        } else // if sip name is not quoted
        {
            int pos = identityString.indexOf("<");
            if (pos > 0) {
                name = identityString.substring(0, identityString.indexOf("<"));
                // Unlike the other header parsers, this skips the '<' itself, so the rest is no
                // longer bracketed and goes through the bare-address branch below.
                temp = identityString.substring(pos + 1);
                identityString = temp;
            }

        }

        if (identityString.startsWith("\"")) {
            // search for closing char
            int start = 1;
            int end = identityString.indexOf("\"", 1);
            if (end > 1) {
                name = identityString.substring(start, end);
                start = end + 1;
                identityString = identityString.substring(start);
            }
        }

        nameSip = name;
        nameTel = name;

        // Each sip-scheme part replaces the session value, so the last sip part that carries one
        // decides the type.
        String[] identity_id = identityString.split(",");

        for (String id : identity_id) {
            if (id.startsWith("<")) {
                int start = 1;
                int end = id.indexOf(">");
                if (end > 1) {
                    id = id.substring(start, end);
                    SipUri uri = new SipUri(id);

                    if (uri.isValid()) {
                        if (uri.getScheme() == null) {
                        } else if (uri.getScheme().equals("sip")) {
                            identitySip = "sip:" + uri.getUserName() + "@" + uri.getHost();
                            nameSip = uri.getUserName();
                            pocSessionId = uri.getParamValue("session");
                        } else if (uri.getScheme().equals("tel")) {
                            String userName = uri.getUserName();
                            userName = userName.replace("-", "");
                            if (userName.startsWith("+")) {
                                userName = userName.substring(1);
                            }
                            try {
                                boolean tinyNumber = Long.parseLong(userName) < 1000000000000l;
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    uri.delete();
                    uri = null;
                    id = null;
                }

            } else {
                SipUri uri = new SipUri(id);
                if (uri.isValid()) {
                    if (uri.getScheme() == null) {
                    } else if (uri.getScheme().equals("sip")) {
                        identitySip = "sip:" + uri.getUserName() + "@" + Configuration.getInstance().getRealm();
                        nameSip = uri.getUserName();
                        pocSessionId = uri.getParamValue("session");
                    } else if (uri.getScheme().equals("tel")) {
                        mPocIdentityTelNum = id;
                        String userName = uri.getUserName();
                        userName = userName.replace("-", "");
                        if (userName.startsWith("+")) {
                            userName = userName.substring(1);
                        }
                        try {
                            boolean tinyNumber = Long.parseLong(userName) < 1000000000000l;
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                uri.delete();
                uri = null;
                id = null;

            }

        }

        // Same mapping as processHeaderContact: only "1-1", "adhoc", "chat" and "prearranged"
        // change the type.
        if (pocSessionId != null) {
            if (pocSessionId.equals("1-1")) {
                mPocSessionType = PocSessionType.one2one;
            } else if (pocSessionId.equals("adhoc")) {
                mPocSessionType = PocSessionType.adhoc;
            } else if (pocSessionId.equals("chat")) {
                mPocSessionType = PocSessionType.chat;
            } else if (pocSessionId.equals("prearranged")) {
                mPocSessionType = PocSessionType.prearranged;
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
     * Clears participants and forgets the subscription id without contacting the subscription
     * session; unSubscribeConferenceInfo is the path that actually unsubscribes.
     */
    public void releaseConferenceInfo() {
        if (mSubscribeSessionId > 0) {
        }
        synchronized (mParticipants) {
            mParticipants.clear();
        }
        mSubscribeSessionId = -1;
    }

    @Override
    public boolean releaseTBCP() {
        return true;
    }

    public void reportAudioLost() {
    }

    @Override
    public boolean requestTBCP() {
        return true;
    }

    @Override
    public void respondToAdHoc(Short response) {

    }

    public boolean resumeCall() {
        if (super.isActive()) {
            return mSession.resume();
        }
        return false;
    }

    public boolean sendDTMF(int digit) {
        return mSession.sendDTMF(digit);
    }

    /**
     * Keeps the media path alive by having the producer send empty audio; returns true whether or
     * not a producer is bound.
     */
    @Override
    public boolean sendHeartBeat() {
        if (mAudioProducer != null) {
            mAudioProducer.sendEmptyAudio();
        }
        return true;
    }

    public boolean sendRTCPHeartPackageRequest(boolean isGPRS) {
        return mSession.sendRTCPHeartPackageRequest(isGPRS);
    }

    public boolean sendRTPHeartPackageRequest() {
        return mSession.sendRTPHeartPackageRequest();
    }

    /**
     * Sends a talk-burst control command through the native session; an inactive session returns
     * false without sending.
     */
    public boolean sendRtcpCommand(long signalingId, int commandId, String commandText) {
        if (!super.isActive()) {
            return false;
        }
        return mSession.sendTBCPCommand(signalingId, commandId, commandText);
    }

    public void sendSilentPacket() {
        NgnProxyAudioProducer mProducer = mAudioProducer;
    }

    public boolean sendT140Data(String string) {
        return this.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_utf8, string);
    }

    public boolean sendT140Data(tmedia_t140_data_type_t type) {
        return this.sendT140Data(type, null);
    }

    public boolean sendTBCPAck_Granted() {
        return true;
    }

    public boolean sendTBCPAck_Idle() {
        return true;
    }

    public boolean sendTBCPAck_Taken() {
        return true;
    }

    public boolean sendTBCPCommand(long tbcp_ref, int message_type, String message_text) {
        return true;
    }

    public boolean sendTBCPCommandAck(long tbcp_ref, int message_type) {
        return true;
    }

    /**
     * Switches native echo suppression on the audio session; false when no media session manager
     * exists yet.
     */
    public boolean setAECEnabled(boolean enable) {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return false;
        }
        return mMediaSessionMgr.sessionSetInt32(
                twrap_media_type_t.twrap_media_audio, "echo-supp", enable ? 1 : 0);

    }

    public void setAdhocList(List<String> memberList) {
        mAdhocList = memberList;
    }

    public void setConferenceInfoVersion(int version) {
        mConfInfoVersion = version;
    }

    /**
     * Sets the native "flip" option on the video consumer; setProducerFlipped does the same for
     * the video producer.
     */
    public boolean setConsumerFlipped(boolean flipped) {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return false;
        }
        return mMediaSessionMgr.consumerSetInt32(
                twrap_media_type_t.twrap_media_video, "flip", flipped ? 1 : 0);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setDenyReasonCode(int code) {
        mDenyReasonCode = code;
    }

    @Override
    public void setEqualizer(int[] gain) {
        if (mAudioConsumer != null) {
            mAudioConsumer.resetEqualize(gain);
        }
    }

    @Override
    public void setEqualizerEnable(boolean enable) {
        if (mAudioConsumer != null) {
            mAudioConsumer.setAmplifierEnabled(enable);
        }
    }

    protected void setIsFocus(boolean isfocus) {
        this.mIsPocFocus = isfocus;
    }

    public void setLastSessionUpdateTime(long time) {
        mLastSessionUpdateTime = time;
    }

    @Override
    public void setLastTBCPEvent(TBCPEventType LastEvent) {
        mLastTbcpEvent = LastEvent;
    }

    /**
     * The flag is compared before the base class stores the new value; the producer is paused
     * while either side holds, and observers are notified only on a real change.
     */
    @Override
    public void setLocalHold(boolean localHold) {
        boolean stateChanged = (this.mLocalHold != localHold);
        super.setLocalHold(localHold);
        //hold the media producer
        if (mAudioProducer != null /* audio support */) {
            mAudioProducer.setOnPause(mLocalHold || mRemoteHold);
        }
        if (stateChanged) {
            super.setChangedAndNotifyObservers(this);
        }
    }

    /**
     * Without a producer nothing changes, not even mMuteOn; with one, mMuteOn takes the state the
     * producer reports after the change.
     */
    public void setMicrophoneMute(boolean mute) {
        if (mAudioProducer != null) {
            mAudioProducer.setOnMute(mute);
            mMuteOn = mAudioProducer.isOnMute();
        }
    }

    public void setOnMute(boolean mute) {
        setMicrophoneMute(mute);
    }

    /**
     * Replaces the participant list and makes sure the own SIP URI is in it exactly once; a null
     * list leaves only the own URI.
     */
    public void setParticipants(List<String> participants) {
        String self = NgnUriUtils.makeValidSipUri(NgnEngine.getInstance().getMyUsername());
        if (participants == null) {
            synchronized (mParticipants) {
                mParticipants.clear();
                mParticipants.add(self);
            }
        } else {
            synchronized (mParticipants) {
                mParticipants.clear();
                mParticipants.addAll(participants);
                if (!mParticipants.contains(self)) {
                    mParticipants.add(self);
                }
            }
        }
    }

    @Override
    public void setPocIdentity(String mPocIdentity) {
        this.mPocIdentity = mPocIdentity;
    }

    public void setPocIdentityName(String mPocIdentityName) {
        this.mPocIdentityName = mPocIdentityName;
    }

    public void setPocOwnerGroupMemberCount(int memberCount) {

        this.mGroupMemberCount = memberCount;

    }

    public void setPocOwnerGroupName(String name) {
        this.mPocOwnerGroupName = name;

    }

    public void setPocOwnerGroupType(String type) {
        this.mPocOwnerGroupType = type;
    }

    /**
     * Always updates the cached field; returns true when there is no media session manager and
     * otherwise the native setter's result. The other talk-burst setters below follow the same
     * pattern.
     */
    public boolean setPocQueuing(boolean queuing) {

        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            mIsPocQueuing = queuing;
            return true;
        }
        mIsPocQueuing = queuing;
        return mMediaSessionMgr.sessionSetInt32(
                twrap_media_type_t.twrap_media_tbcp, "queuing",
                queuing ? 1 : 0);
    }

    public boolean setPocSessLock(boolean lock) {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            mIsPocSessLock = lock;
            return true;
        }
        mIsPocSessLock = lock;
        return mMediaSessionMgr.sessionSetInt32(
                twrap_media_type_t.twrap_media_tbcp, "poc_lock",
                lock ? 1 : 0);
    }

    public boolean setPocSessPriority(int priority) {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            mPocSessPriority = priority;
            return true;
        }
        mPocSessPriority = priority;
        return mMediaSessionMgr.sessionSetInt32(
                twrap_media_type_t.twrap_media_tbcp, "poc_sess_priority", priority);
    }

    public boolean setPocTBGranted(boolean granted) {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            mIsPocTbGranted = granted;
            return true;
        }
        mIsPocTbGranted = granted;
        return mMediaSessionMgr.sessionSetInt32(
                twrap_media_type_t.twrap_media_tbcp, "tb_granted",
                mIsPocTbGranted ? 1 : 0);
    }

    @Override
    public boolean setPocTBPriority(int priority) {

        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            mPocTbPriority = priority;
            return true;
        }
        mPocTbPriority = priority;
        return mMediaSessionMgr.sessionSetInt32(
                twrap_media_type_t.twrap_media_tbcp, "tb_priority", priority);

    }

    public void setPocTakenUriObject(SipUri contact) {
        mTakenContact = contact;

    }

    @Override
    public void setPocTalkState(PocTalkState stateTalk) {
        setPocTalkState(stateTalk, null, null);
    }

    /**
     * Shifts the current talk state into the last state, stores the floor holder only on TAKEN,
     * and tells the consumer who is talking; any other state clears talking on the consumer but
     * keeps the stored holder.
     */
    public void setPocTalkState(PocTalkState stateTalk, SipUri takenParty, String takenName) {
        mPocTbcpLastState = mPocTbcpState;
        mPocTbcpState = stateTalk;
        if (stateTalk != PocTalkState.TAKEN) {

        } else {
            setPocTakenUriObject(takenParty);
            setTakenDisplayName(takenName);
        }

        if (mAudioConsumer != null) {
            if (stateTalk != PocTalkState.TAKEN) {
                mAudioConsumer.setTalking(false, null);
            } else {
                mAudioConsumer.setTalking(true, takenParty);
            }
        }

    }

    public boolean setPocTimeStamp(boolean timeStamp) {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            mIsPocTimeStamp = timeStamp;
            return true;
        }
        mIsPocTimeStamp = timeStamp;
        return mMediaSessionMgr.sessionSetInt32(
                twrap_media_type_t.twrap_media_tbcp, "timestamp",
                timeStamp ? 1 : 0);
    }

    public void setPortChanged(boolean portchanged) {
        mRtcpPortChanged = portchanged;
    }

    public boolean setProducerFlipped(boolean flipped) {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr == null) {
            return false;
        }
        return mMediaSessionMgr.producerSetInt32(
                twrap_media_type_t.twrap_media_video, "flip", flipped ? 1 : 0);
    }

    /**
     * Hands the recorder to both audio plugins, trying to bind them first when absent; binding is
     * not retried after an earlier attempt, so a plugin that is still null is skipped.
     */
    @Override
    public void setRecord(Record record) {
        if (mAudioProducer == null) {
            initializeConsumersAndProducers();
        }
        if (mAudioProducer != null) {
            mAudioProducer.setRecord(record);
        }
        if (mAudioConsumer == null) {
            initializeConsumersAndProducers();
        }
        if (mAudioConsumer != null) {
            mAudioConsumer.setRecord(record);
        }
    }

    /**
     * Mirrors setLocalHold: the flag is compared before the base class stores it, the producer
     * pauses while either side holds, and observers hear only real changes.
     */
    @Override
    public void setRemoteHold(boolean remoteHold) {
        final boolean stateChanged = (this.mRemoteHold != remoteHold);
        super.setRemoteHold(remoteHold);
        //hold the media producer
        if (mAudioProducer != null /* audio support */) {
            mAudioProducer.setOnPause(mLocalHold || mRemoteHold);
        }
        if (stateChanged) {
            super.setChangedAndNotifyObservers(this);
        }
    }

    public void setRequestTrytime(int timeout) {
        this.requestTrytime = timeout;
    }

    @Override
    public void setRevokeReasonCode(int code) {
        mRevokeReasonCode = code;
    }

    @Override
    public void setSessionLevel(int sessionLevel) {

    }

    @Override
    public void setSessionType(PocSessionType type) {
        mPocSessionType = type;
    }

    /**
     * Repeated states are ignored. The base class stores the state first, then each branch sets up
     * or tears down media and notifies observers; Java matches the cases by value, so placing
     * default first changes nothing.
     */
    @Override
    public void setState(InviteState state) {
        if (mState == state) {
            return;
        }
        super.setState(state);
        switch (state) {
            default:
                super.setChangedAndNotifyObservers(this);
                break;
            case INCOMING:
                initializeConsumersAndProducers();
                super.setChangedAndNotifyObservers(this);
                break;
            case INPROGRESS:
                initializeConsumersAndProducers();
                super.setChangedAndNotifyObservers(this);
                break;
            case INCALL:
                // Connecting stamps the connected and last-update times and adds the own user name
                // to the participants before the shared early-media setup.
                mConnectedTime = System.currentTimeMillis();
                mLastSessionUpdateTime = mConnectedTime;
                if (!mParticipants.contains(NgnEngine.getInstance().getMyUsername())) {
                    synchronized (mParticipants) {
                        mParticipants.add(NgnEngine.getInstance().getMyUsername());
                    }
                }
                // fall through: an established call also needs the media setup below
            case EARLY_MEDIA:
                // Binds plugins, tunes echo tail, attaches the T.140 callback, then re-applies
                // mCanTalk so a producer bound only now gets the right mute state.
                initializeConsumersAndProducers();
                updateEchoTail();
                mSession.setT140Callback(mT140Callback);
                QueryTBCPState();
                enableTalk(mCanTalk);
                enableListen(mCanListen);
                super.setChangedAndNotifyObservers(this);
                break;
            case TERMINATED:
            case TERMINATING:
                // Deleting the media manager makes the talk-burst getters fall back to their
                // cached fields from here on.
                deInitializeMediaSession();
                mSession.setT140Callback(null);
                super.setChangedAndNotifyObservers(this);
                break;
        }
    }

    /**
     * Only stamps talk timing: IDLE sets the end time, TAKEN and GRANTED set the start time; other
     * states change nothing. Both clocks give epoch milliseconds.
     */
    public void setState(PocTalkState state) {
        switch (state) {
            case IDLE:
                mTalkEneTime = new Date().getTime();
                break;
            case TAKEN:
                mTalkStartTime = System.currentTimeMillis();
                break;
            case GRANTED:
                mTalkStartTime = System.currentTimeMillis();
                break;
            default:
                break;
        }
    }

    public void setTakenDisplayName(String takenDisplayName) {
        mTakenDisplayName = takenDisplayName;

    }

    /**
     * Runs the base shutdown, then forgets participants and the subscription id locally.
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
     * Reuses the stored subscription session when its id is positive and it still exists;
     * otherwise creates a conference subscription to the remote session address. Returns the id
     * after subscribing, or -1 when no session could be made.
     */
    public long subscribeConferenceInfo() {
        NgnSubscriptionSession session = null;
        if (mSubscribeSessionId > 0) {
            session = NgnSubscriptionSession.getSession(mSubscribeSessionId);
        }
        if (session == null) {
            session = NgnSubscriptionSession.createOutgoingSession(getStack(),
                    NgnUriUtils.makeValidSipUri(mPocRemoteSessionId),
                    NgnSubscriptionSession.EventPackageType.Conference);
        }

        if (session != null) {
            mSubscribeSessionId = session.getId();
            session.subscribe();
            return mSubscribeSessionId;
        }
        return -1;

    }

    /**
     * Transfers only an active session to a non-empty, valid SIP URI; the _bye and _invite
     * variants append ";method=BYE" or ";method=INVITE" to the URI before the same call.
     */
    public boolean transferCall(String destinationuri) {
        if (NgnStringUtils.isNullOrEmpty(destinationuri) || !NgnUriUtils.isValidSipUri(destinationuri)) {
            return false;
        }
        if (super.isActive()) {
            return mSession.transfer(destinationuri);
        }
        return false;
    }

    public boolean transferCall_bye(String destinationuri) {
        if (NgnStringUtils.isNullOrEmpty(destinationuri) || !NgnUriUtils.isValidSipUri(destinationuri)) {
            return false;
        }
        if (super.isActive()) {
            return mSession.transfer(destinationuri + ";method=BYE");
        }
        return false;
    }

    public boolean transferCall_invite(String destinationuri) {
        if (NgnStringUtils.isNullOrEmpty(destinationuri) || !NgnUriUtils.isValidSipUri(destinationuri)) {
            return false;
        }
        if (super.isActive()) {
            return mSession.transfer(destinationuri + ";method=INVITE");
        }
        return false;
    }

    @Override
    public void unIbs() {
    }

    @Override
    public void unSubscribe() {

    }

    /**
     * Unsubscribes if the stored session still exists and always clears the id; returns the
     * previous id, -1 when none was stored.
     */
    public long unSubscribeConferenceInfo() {
        long subscribeSessionId = mSubscribeSessionId;
        NgnSubscriptionSession session = null;
        if (mSubscribeSessionId > 0) {
            session = NgnSubscriptionSession.getSession(mSubscribeSessionId);
        }

        if (session != null) {
            session.unSubscribe();
        }
        mSubscribeSessionId = -1;
        return subscribeSessionId;
    }

    /**
     * Stamps the update time before anything else, so it moves even when the session is inactive
     * and false is returned; the session timer is re-applied as in the constructor.
     */
    public boolean update() {
        mLastSessionUpdateTime = System.currentTimeMillis();
        if (mConfigurationService.getBoolean(
                "QOS_USE_SESSION_TIMERS.NgnConfigurationEntry", false)) {
            mSession
                    .setSessionTimer(
                            mConfigurationService.getInt(
                                    "QOS_SIP_CALLS_TIMEOUT.NgnConfigurationEntry", 3600),
                            mConfigurationService.getString(
                                    "QOS_REFRESHER.NgnConfigurationEntry", "uac"));
        }
        if (super.isActive()) {
            return mSession.update();
        }
        return false;
    }

    @Override
    public void updateAudioTrackStreamType() {

    }

    public void updateAudioTrackStreamType(int streamType) {
        if (mAudioConsumer != null) {
            mAudioConsumer.updateAudioTrackStreamType(streamType);
        }
    }

    /**
     * Same lookup-or-create and subscribe as subscribeConferenceInfo, without returning the id.
     */
    public void updateConferenceInfo() {
        NgnSubscriptionSession session = null;
        if (mSubscribeSessionId > 0) {
            session = NgnSubscriptionSession.getSession(mSubscribeSessionId);
        }

        if (session == null) {
            session = NgnSubscriptionSession.createOutgoingSession(getStack(),
                    NgnUriUtils.makeValidSipUri(mPocRemoteSessionId),
                    NgnSubscriptionSession.EventPackageType.Conference);
        }

        if (session != null) {
            mSubscribeSessionId = session.getId();
            session.subscribe();
        }

    }

    /**
     * Asks the native audio session to refresh noise suppression by writing 1 to "denoise-update";
     * does nothing without a media session manager.
     */
    @Override
    public void updateDenoise() {
        MediaSessionMgr mMediaSessionMgr = super.getMediaSessionMgr();
        if (mMediaSessionMgr != null) {
            mMediaSessionMgr.sessionSetInt32(
                    twrap_media_type_t.twrap_media_audio, "denoise-update", 1);
        }
    }

    /**
     * T.140 callback tied to its session; incoming text is only logged, and ondata returns 0.
     */
    static class NgnT140Callback extends T140Callback {
        final NgnDualSession mPocSession;

        NgnT140Callback(NgnDualSession session) {
            mPocSession = session;
        }

        @Override
        public int ondata(T140CallbackData data) {
            MLog.i("NgnT140Callback", "ondata");
            return 0;
        }
    }
}
