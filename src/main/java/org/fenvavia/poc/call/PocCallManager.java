/*
 * Tracks push-to-talk call sessions and tells registered observers each time a session's call
 * state changes. Outgoing calls go through makeCall: it records the id as calling, then queues an
 * invite message and timeout messages on a private handler thread. Session events arrive as
 * broadcasts and move ids between the calling, incoming, active and releasing maps, which are
 * guarded by `lock`. Hang-ups put the id into the releasing map, and a repeating check message
 * frees the session once it has terminated or timed out. Default chat groups are attached by
 * another repeating handler message, and received RTCP commands are acknowledged and filtered for
 * duplicates through a timed cache. start() registers the receiver, while the handler thread is
 * started by the constructor.
 */
package org.fenvavia.poc.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.logger.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;
import org.fenvavia.ngn.events.NgnPoCEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocNsqMainManagerService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.NgnDualSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.sip.NgnPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.nsq.NsqOne2OneSession;
import org.fenvavia.nsq.NsqSession;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SipUri;
import org.fenvavia.tinyWRAP.TbcpEvent;
import org.fenvavia.tinyWRAP.sip_tbcp_type_t;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PocCallManager implements IPocCallService {
	private static final String TAG = "PocCallManager";
	/**
	 * Polling period in milliseconds for the releasing-session check; the default-group attach
	 * pass uses twice this value (2000 ms).
	 */
	private static final int DEFAULT_CHECKING_INTERVAL = 1000;

	/**
	 * After 10 s in mReleasingSessions an entry is removed and its session freed, whatever its
	 * invite state.
	 */
	private static final int DEFAULT_HANGUP_COMPLETE_TIMEOUT = 10000;
	/**
	 * Delay before the first releasing check after a hang-up or timeout; from this age on,
	 * sessions of any type except normal are freed while their entry is kept.
	 */
	private static final int DEFAULT_HANGUP_RESPONSE_TIMEOUT = 3000;
	private static final int DEFAULT_REJOIN_TIMEOUT = 10000;
	/**
	 * Time allowed after RINGING before observers get REMOTE_RINGING_TIMEOUT; the call is not hung
	 * up when this fires.
	 */
	private static final int DEFAULT_REMOTE_RINGING_TIMEOUT = 30 * 1000;
	/**
	 * Time allowed after INVITED before the local ringing timeout is handled.
	 */
	private static final int DEFAULT_LOCAL_RINGING_TIMEOUT = 30 * 1000;
	/**
	 * Ad hoc and one-to-one calls get this long before the no-answer check runs, plus any
	 * requested delay.
	 */
	private static final int DEFAULT_CALLING_NO_ANSWER_TIEMOUT = 60 * 1000;
	/**
	 * Per-unit invite timeout for types other than adhoc and one2one; makeCall multiplies it by
	 * the configured SIP size, e.g. a size of 3 gives 15 s. INPROGRESS also re-arms the invite
	 * timeout with this value.
	 */
	private static final int DEFAULT_CALLING_2_RINGING_TIEMOUT = 5 * 1000;
	/**
	 * Invite timeout for ad hoc and one-to-one calls, counted from the delayed EVENT_INVITE time.
	 */
	private static final int DEFAULT_CALLING_2_RINGING_TIEMOUT_4GPOC = 30 * 1000;
	/**
	 * What-codes for the private handler; the invite-timeout messages carry the session id as a
	 * String, and the others carry a boxed Long or the session object.
	 */
	private static final int EVENT_INVITE = 1001;
	private static final int EVENT_HANGUP = 1002;
	private static final int EVENT_REFER = 1003;
	private static final int EVENT_UPDATE = 1004;
	private static final int EVENT_INVITE_TIMEOUT = 1005;
	private static final int EVENT_CHECK_RELEASING_SESSIONS = 1006;
	private static final int EVENT_REMOTE_RINGING_TIMEOUT = 1007;
	private static final int EVENT_LOCAL_RINGING_TIMEOUT = 1008;
	private static final int EVENT_RESTORE_SESSIONS = 1009;
	private static final int EVENT_ATTACH_CHAT_SESSIONS = 1010;
	private static final int EVENT_REJOIN_TIMEOUT = 1011;
	private static final int EVENT_CHECK_COMMAND_AND_ACK = 1012;
	private static final int EVENT_CLEAR_DESTROYED_SESSIONS = 1014;
	private static final int EVENT_REFUSE_TO_ANSWER = 1015;
	private static final int EVENT_NO_ANSWER_TIMEOUT =1016;
	private static final int EVENT_INVITE_AFTER_TIME = 1017;

	/**
	 * The role values are distinct powers of two: 1, 2 and 4.
	 */
	public static final int MEMBER_ROLE_OWNER = 1;
	public static final int MEMBER_ROLE_ADMIN = 2;
	public static final int MEMBER_ROLE_ORIGINATOR = 4;

	/**
	 * Single shared instance created lazily by getInstance.
	 */
	protected static PocCallManager sInstance = null;

	/**
	 * Keyed by a session's conference info id; entries are dropped as releasing sessions finish,
	 * and the whole map is cleared by stop().
	 */
	private Map<Long, Long> mConferenceInfoMap = new HashMap<Long, Long>();
	// <sessionId, start time in milliseconds>
	private Map<Long, Long> mCallingSession = new HashMap<Long, Long>();
	/**
	 * The same value layout as mCallingSession. INVITED adds an id here, and SESSIONIN, SESSIONOUT
	 * and the hang-up paths remove it.
	 */
	private Map<Long, Long> mIncomingSession = new HashMap<Long, Long>();
	/**
	 * Filled by SESSIONIN. hangUpCall, hangUpAdHocCall, SESSIONOUT and teardown paths remove ids
	 * from it.
	 */
	private Map<Long, Long> mActiveSessions = new HashMap<Long, Long>();
	/**
	 * Ids waiting for the stack to finish a hang-up, each with the time it entered;
	 * EVENT_CHECK_RELEASING_SESSIONS drains it.
	 */
	private Map<Long, Long> mReleasingSessions = new HashMap<Long, Long>();
	/**
	 * Ids whose session objects are freed by EVENT_CLEAR_DESTROYED_SESSIONS about 100 ms after
	 * being added. While an id is here, makeCall returns -1 for a duplicate target.
	 */
	private HashSet<Long> mDestoryedSessions = new HashSet<Long>();

	/**
	 * Observer lists keyed by session id. Key -1 receives every session's events, and key -256
	 * receives the NONE callback when an admin creates an ad hoc call.
	 */
	private Map<Long, List<PocCallObserver>> mObservers = new ConcurrentHashMap<Long, List<PocCallObserver>>();
	/**
	 * Observer lists keyed by a session's PoC identity; they are notified in addition to the
	 * id-keyed lists.
	 */
	private Map<String, List<PocCallObserver>> mIdentityObservers = new HashMap<String, List<PocCallObserver>>();

	/**
	 * READY becomes ATTACHING when a chat call is issued. ATTACHING becomes FORBIDDEN when the
	 * next pass still finds no session, and a state becomes ATTACHED once the chat session reports
	 * CONNECTED.
	 */
	enum AttachState{
		READY, FORBIDDEN, ATTACHING, ATTACHED, PENDING
	}
	/**
	 * Room URI to attach state. resetDefaultGroups rebuilds it and EVENT_ATTACH_CHAT_SESSIONS
	 * walks it, both while holding this map's monitor.
	 */
	private Map<String, AttachState> mDefaultChatSessions = new HashMap<String, AttachState>();
	
	/**
	 * Disconnect reason per session: the SESSIONOUT phrase or "no answer" from the invite timeout.
	 * SESSIONIN clears it.
	 */
	private ConcurrentMap<Long, String> mDisconnectedSession = new ConcurrentHashMap<Long, String>();
	/**
	 * One canonical Long per session, used as the token for remote ringing timeout messages.
	 */
	private ConcurrentMap<Long, Long> mRingingTimeoutKeys = new ConcurrentHashMap<Long, Long>();
	/**
	 * Last state passed through fireSessionEvent. getCallState falls back to it when the id is in
	 * none of the four maps.
	 */
	private Map<Long, PocCallState> sessionCallState = new HashMap<Long, PocCallState>();
	/**
	 * Guards the calling, incoming, active and releasing maps plus mConferenceInfoMap. The
	 * broadcast receiver runs on the main thread and the timers run on the handler thread, so both
	 * sides take this monitor.
	 */
	private Object lock = new Object();

	/**
	 * When true, creating an ad hoc call also calls the -256 observers with state NONE.
	 */
	public static boolean isCallingAdmin = false; //Group Management
	/**
	 * Together with mStartAttachTime this gates attachDefaultGroups: it proceeds when no attach is
	 * running, or when the last start was at most 20 s ago.
	 */
	private boolean mAttaching = false;
	/**
	 * Looked up once, when the singleton is constructed.
	 */
	private IPocNsqMainManagerService mIpocNsqMainMangerService = NgnEngine.getInstance().getmNsqMainManagerService();
	//for meeting invite state
	PocInviteState mState = PocInviteState.NONE;
	private long mStartAttachTime = 0;

	private BroadcastReceiver mBroadcastReceiver = null;
	private Handler mHandle = null;
	/**
	 * Read from configuration in the constructor; when true, each session is subscribed on
	 * SESSIONIN.
	 */
	private boolean mSessionPresenceEnalbed = true;
	
	/**
	 * Lazily creates the instance; constructing it starts the handler thread.
	 */
	public static synchronized PocCallManager getInstance(){
		if (sInstance == null) {
			synchronized (PocCallManager.class) {
				if (sInstance == null) {
					sInstance = new PocCallManager();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Default group URIs in insertion order, without duplicates; resetDefaultGroups turns them
	 * into attach entries.
	 */
	private ArrayList<String> mRoomIdUriList = new ArrayList<String>();
	/**
	 * Outgoing RTCP commands keyed "sessionId&cseq". The command-check message resends each one up
	 * to 3 times, at least 2 s apart, and drops it once acknowledged or exhausted.
	 */
	private Map<String, RtcpCommand> mRtcpComandList = new LinkedHashMap<String, RtcpCommand>();
	/**
	 * Keys of received commands mapped to their arrival time. A repeated key within 10 s is not
	 * parsed again, and entries older than that are purged.
	 */
	private Map<String, Long> mRtcpComandAckList = new LinkedHashMap<String, Long>();

	/**
	 * Returns "" for null or empty input; otherwise parses the text as a SIP URI and returns its
	 * user part.
	 */
	public static String getUserName(String sipUri) {
		if (TextUtils.isEmpty(sipUri)) {
			return "";
		}
		final SipUri uri = new SipUri(sipUri);
		String userName = uri.getUserName();
		return userName;
	}

	/**
	 * Starts the handler thread before reading configuration; the broadcast receiver is not
	 * registered until start().
	 */
	public PocCallManager(){
		startHandler();
		mSessionPresenceEnalbed = Configuration.getInstance().getConfInfoEnabled();
	}

	/**
	 * Marks one group READY and schedules an attach pass 1 s later, cancelling any pass already
	 * queued.
	 */
	private void attachDefaultGroup(String groupUri) {
		synchronized (mDefaultChatSessions) {
			mDefaultChatSessions.put(groupUri, AttachState.READY);
		}
		mStartAttachTime = System.currentTimeMillis();
		mAttaching = true;
		mHandle.removeMessages(EVENT_ATTACH_CHAT_SESSIONS);
		mHandle.sendEmptyMessageDelayed(EVENT_ATTACH_CHAT_SESSIONS,DEFAULT_CHECKING_INTERVAL);
	}

	/**
	 * Builds the cache key for a command, e.g. session 123456789 with cseq "7" gives
	 * "123456789&7".
	 */
	private String getSessionHashKey(long sessionId, String cseq) {
		return sessionId + "&" + cseq;
	}

	/**
	 * putIfAbsent returns the instance already stored, so every RINGING for a session posts with
	 * the same Long object. Handler.removeMessages(what, obj) matches obj by identity, so removal
	 * only works when it is given that same object.
	 */
	private Long getRingingTimeoutKey(long sessionId) {
		Long key = Long.valueOf(sessionId);
		Long existing = mRingingTimeoutKeys.putIfAbsent(key, key);
		return existing != null ? existing : key;
	}

	/** The remote ringing timeout is queued under the session's key, so it is removed by that key. */
	private void removeRemoteRingingTimeout(long sessionId) {
		// When no key was ever handed out, there is no key to remove by, so the handler call is
		// skipped.
		Long key = mRingingTimeoutKeys.remove(sessionId);
		if (key != null) {
			mHandle.removeMessages(EVENT_REMOTE_RINGING_TIMEOUT, key);
		}
	}

	/**
	 * Builds the receiver that turns stack session events into map moves, timer changes and
	 * observer notifications.
	 */
	private void initReceiver(){
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// Only the session-event action registered in startReceiver is handled.
				if ("NgnPoCEventArgs.ACTION_POC_SESSION_EVENT.SG".equals(action)) {
					final Parcelable parcelable = intent.getParcelableExtra("EXTRA_NgnEventArgs");
					if (parcelable == null) {
						MLog.d(TAG, "Invalid event args");
						return;
					}
					final NgnPoCEventArgs args = (NgnPoCEventArgs) parcelable;
					final long sessionId = args.getSessionId();
					MLog.d(TAG, "ACTION_POC_SESSION_EVENT sessionId = " + sessionId + " eventType = "
							+ args.getEventType());
					switch (args.getEventType()) {
						// Records the incoming call with its time and arms the 30 s local ringing
						// timeout with the boxed id as its token.
						case INVITED:
							// add to the incoming sessions
							synchronized (lock) {
								mIncomingSession.put(sessionId, System.currentTimeMillis());
							}
							if(mHandle != null) mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_LOCAL_RINGING_TIMEOUT, sessionId), DEFAULT_LOCAL_RINGING_TIMEOUT);
							fireSessionEvent(sessionId, PocCallState.INCOMING);
							break;
						// Re-arms the invite timeout to 5 s from now, so a call that has reached
						// progress must ring or connect within that window.
						case INPROGRESS:{
							if(mHandle != null) {
								mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));

								MLog.i(TAG, "INPROGRESS EVENT_INVITE_TIMEOUT message 1 = " + mHandle.hasMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId)));
								
								if(mHandle.hasMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId))) {
									mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
									
									MLog.i(TAG, "INPROGRESS EVENT_INVITE_TIMEOUT message 2 = " + mHandle.hasMessages(EVENT_INVITE_TIMEOUT));
								}
								mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_INVITE_TIMEOUT, Long.toString(sessionId)), DEFAULT_CALLING_2_RINGING_TIEMOUT);
								
								MLog.i(TAG, "INPROGRESS EVENT_INVITE_TIMEOUT message 3 = " + mHandle.hasMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId)));
							}

							break;
						}
						// Ringing cancels the invite timeout, reports REMOTE_RINGING and arms the
						// 30 s remote ringing timeout under the canonical key.
						case RINGING:{
							if (mHandle != null) {
								if(mHandle.hasMessages(EVENT_INVITE_TIMEOUT)) {
									MLog.i(TAG, "remove EVENT_INVITE_TIMEOUT when ringing is coming");
									mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
									
									MLog.i(TAG, "RINGING EVENT_INVITE_TIMEOUT message = " + mHandle.hasMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId)));
								
									if(mHandle.hasMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId))) {
										mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
										
										MLog.i(TAG, "RINGING EVENT_INVITE_TIMEOUT message 2 = " + mHandle.hasMessages(EVENT_INVITE_TIMEOUT));
									}
								}
								fireSessionEvent(sessionId, PocCallState.REMOTE_RINGING);
								mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_REMOTE_RINGING_TIMEOUT, getRingingTimeoutKey(sessionId)), DEFAULT_REMOTE_RINGING_TIMEOUT);
							}
							break;
						}
						// Forwards the stack's timeout to the handler so it is processed on that
						// thread by the same handler code.
						case REMOTE_RINGING_TIMEOUT:
							mHandle.sendMessage(mHandle.obtainMessage(EVENT_REMOTE_RINGING_TIMEOUT, sessionId));
							break;
						case REFUSE_TO_ANSWER:
							mHandle.sendMessage(mHandle.obtainMessage(EVENT_REFUSE_TO_ANSWER, sessionId));
							break;
						// Connection moves the id into mActiveSessions, clears any old disconnect
						// reason and cancels every pending timer for it.
						case SESSIONIN:
							MLog.d(TAG, "SESSIONIN Id: " + sessionId);
							synchronized (lock) {
								mIncomingSession.remove(sessionId);
								mCallingSession.remove(sessionId);
								mActiveSessions.put(sessionId, System.currentTimeMillis());
								mDisconnectedSession.remove(sessionId);
							}
							
							if (mHandle != null) {
								mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
								mHandle.removeMessages(EVENT_LOCAL_RINGING_TIMEOUT, sessionId);
								removeRemoteRingingTimeout(sessionId);
								mHandle.removeMessages(EVENT_REJOIN_TIMEOUT, sessionId);
							}
							
							// An id already in mReleasingSessions had a hang-up requested while
							// connecting. It is not reported as connected; it is unsubscribed and
							// hung up again.
							if (!mReleasingSessions.containsKey(sessionId)) {
								fireSessionEvent(sessionId, PocCallState.CONNECTED);
								IPocSession session = getSession(sessionId);
								if (session != null) {
									// Dual sessions start sending heartbeats. Chat sessions have
									// their identity added to the default groups so later attach
									// passes include them.
									if (session.getSessionType() != PocSessionType.chat) {
										if (PocSessionType.dual.equals(session.getSessionType()))
											session.sendHeartBeat();
									}else {
										addDefaultGroup(session.getPocIdentity());
									}
									if (mSessionPresenceEnalbed) {
										MLog.i(TAG, "onReceive: is sub " + sessionId);
										session.subscribe();
									}
								}
							} else {
								final IPocSession session = getSession(sessionId);
								if(session != null) {
									session.unSubscribe();
									session.hangUpCall();
								}
								return ;
							}
							break;
						// Disconnection removes the id from all four maps and cancels its timers.
						// It stores the stack's phrase as the reason and queues the session object
						// to be freed 100 ms later.
						case SESSIONOUT:
							MLog.d(TAG, "SESSIONOUT sessionId " + sessionId);
							synchronized (lock) {
								mActiveSessions.remove(sessionId);
								mReleasingSessions.remove(sessionId);
								mIncomingSession.remove(sessionId);
								mCallingSession.remove(sessionId);
							}
							
							if (mHandle != null) {
								mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
								mHandle.removeMessages(EVENT_LOCAL_RINGING_TIMEOUT, sessionId);
								removeRemoteRingingTimeout(sessionId);
								mHandle.removeMessages(EVENT_REJOIN_TIMEOUT, sessionId);
							}

							if (args.getPhrase() != null) {
								mDisconnectedSession.put(sessionId, new String(args.getPhrase()));
							}

							fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
							IPocSession session = getSession(sessionId);
							if(session != null) {
								synchronized (mDestoryedSessions) {
									mDestoryedSessions.add(session.getId());
								}
								mHandle.sendEmptyMessageDelayed(EVENT_CLEAR_DESTROYED_SESSIONS, 100);
							}
							break;
						case ONHOLD:
							fireSessionEvent(sessionId, PocCallState.ONHOLD);
							break;
						case OFFHOLD:
							fireSessionEvent(sessionId, PocCallState.OFFHOLD);
							break;
						// Cancels the no-answer check, which makeCall queued with the session
						// object as its token, using the object found here.
						case ACCESS_TO_ANSWER:
							MLog.d(TAG, "ACCESS_TO_ANSWER sessionId " + sessionId);
							final IPocSession irs = getSession(sessionId);
							if (mHandle != null) {
								mHandle.removeMessages(EVENT_NO_ANSWER_TIMEOUT,irs);
							}
							break;
						default:
							break;
					}
				}
			}
		};
	}

	/**
	 * Returns the id of an existing calling or active session for the same target. It returns -1
	 * when that session is being released, or when no session object can be created. Otherwise it
	 * records the new id as calling and posts EVENT_INVITE after `delay` ms, plus timeouts. For
	 * example, adhoc with delay 0 gives an invite timeout at 30 s and a no-answer check at 60 s.
	 */
	private long makeCall(String target, List<String> userIdList, PocSessionType sessionType, long delay){
		IPocSession session = null;
		IPocSession duplicateSession = null;
		MLog.i(TAG, "makeCall PocCoreState = " + NgnEngine.getInstance().getPocCoreState());

		MLog.i(TAG, "makeCall target = " + target + " sessionType = " + sessionType + " userIdList = " + userIdList);
		// if the session already exists, return it when calling/running,
		// or -1 when it is being released
		if ((sessionType != PocSessionType.adhoc)) {
			// Duplicates of dual calls are looked up among invite sessions, after the target is
			// normalized into a SIP URI that is also used for the invite. Other types are looked
			// up through the NSQ service, and adhoc skips the check, so each ad hoc call creates a
			// new session.
			if (PocSessionType.dual != sessionType)
				duplicateSession = mIpocNsqMainMangerService.getPocSession(target, sessionType);
			else {
				target=NgnUriUtils.makeValidSipUri(target);
				duplicateSession = NgnInviteSession.getPocSession(target, sessionType);
			}
			MLog.i(TAG, "makeCall duplicateSession =" + duplicateSession);
			// A duplicate found in neither group, e.g. an incoming one, does not stop a new
			// session from being created.
			if (duplicateSession != null) {
				if (mCallingSession.containsKey(duplicateSession.getId())
						|| mActiveSessions.containsKey(duplicateSession.getId())) {
					return duplicateSession.getId();
				} else if (mReleasingSessions.containsKey(duplicateSession.getId())
						|| mDestoryedSessions.contains(duplicateSession.getId())) {
					return -1;
				}
			}
		}

		// Only chat, adhoc and dual create a session object here. For any other type session stays
		// null and the method returns -1.
		if (PocSessionType.chat != sessionType) {
			if (PocSessionType.one2one != sessionType) {
				if (PocSessionType.adhoc.equals(sessionType)) {
					session = mIpocNsqMainMangerService.createNsqSession(target, "" + Configuration.getInstance().getUserID());
					((NsqSession) session).setAdHocList(userIdList);
					session.setSessionType(PocSessionType.adhoc);
					mState = PocInviteState.INCALL;
					if (isCallingAdmin) {
						synchronized (mObservers) {
							if (mObservers.size() > 0) {
								// -256 is the key for observers of admin-created ad hoc calls;
								// they get NONE before the call is placed.
								final List<PocCallObserver> everySet = mObservers.get(-256L);
								if (everySet != null) {
									for (int i = 0; i < everySet.size(); i++) {
										everySet.get(i).handleCall(session.getId(), PocCallState.NONE);
									}
								}
							}
						}
					}
				}else if (PocSessionType.dual.equals(sessionType)){
					session=NgnDualSession.createOutgoingSession(NgnMediaType.Audio);
				}
			}
		} else {
			session = mIpocNsqMainMangerService.createNsqSession(target, "" + Configuration.getInstance().getUserID());
			session.setSessionType(sessionType);
		}
		if (session == null) {
			return -1;
		}
		final long sessionId = session.getId();
		// The id is recorded before EVENT_INVITE runs, so getCallState reports CALLING at once and
		// a repeated makeCall returns this id.
		synchronized (lock) {
			mCallingSession.put(sessionId, System.currentTimeMillis());
		}
		

		if(PocSessionType.adhoc.equals(sessionType) || PocSessionType.one2one.equals(sessionType)){  
				mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_INVITE_TIMEOUT, Long.toString(sessionId)), delay + DEFAULT_CALLING_2_RINGING_TIEMOUT_4GPOC);
				mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_NO_ANSWER_TIMEOUT, session), delay + DEFAULT_CALLING_NO_ANSWER_TIEMOUT);
		}else{
			mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_INVITE_TIMEOUT, Long.toString(sessionId)), delay + Configuration.getInstance().getSipSize()*DEFAULT_CALLING_2_RINGING_TIEMOUT);
		}
		// The id travels as an int in arg1 and the type as its int code in arg2, so ids must fit
		// in an int to come back unchanged in EVENT_INVITE.
		mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_INVITE, (int)sessionId, PocSessionType.convert2Int(sessionType) , target), delay);
		MLog.i(TAG, "makeCall: launch EVENT_INVITE");
		return session.getId();
	}

	/**
	 * Dispatches a received command body by its numeric type to the matching parser. Bodies that
	 * are not valid JSON are logged and ignored, and other types are ignored.
	 */
	private void parseCommand(NgnPocSession session, int type, String body) {
		MLog.d(TAG, "parseCommand " + type);
		try {
			switch (type) {
				case 103:
					parseInviteStatus(session, new JSONObject(body));
					break;
				case 202:
					parseConfInfoBody(session, new JSONObject(body));
					break;
				case 301:
					parseCommonInfo(session, new JSONObject(body));
					break;
				default:
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseCommonInfo(NgnPocSession session, JSONObject json) {
	}

	/**
	 * Reads the "cis" array, where s=1 (the default) marks an id as present and s=0 as gone. It
	 * updates the session's participant list and reports the differences. For participants [a,b]
	 * and cis [{id:b,s:0},{id:c,s:1}], b is removed and c is added, giving items (b,false) and
	 * (c,true).
	 */
	private void parseConfInfoBody(NgnPocSession session, JSONObject json) {
		int tp = 1;
		try {
			tp = json.getInt("tp");
		} catch (JSONException e) {
			MLog.d(TAG, "get tp exception " + e.toString());
		}
		MLog.d(TAG, "tp is " + tp);
		// Ids are normalized to SIP URIs before comparison, so bare ids and full URIs compare
		// equal when normalization maps them to the same text.
		List<String> curUnionames = null, isUnionames = null;

		try {
			JSONArray jsonCtx = json.getJSONArray("cis");
			if (jsonCtx != null) {
				for (int i = 0; i < jsonCtx.length(); i++) {
					JSONObject obj = jsonCtx.getJSONObject(i);
					if (obj != null) {
						String uname = obj.getString("id");
						int s = 1;
						try {
							s = obj.getInt("s");
						} catch (JSONException e) {
							MLog.d(TAG, "get s exception " + e.toString());
						}
						if (s == 1) {
							if (isUnionames == null)
								isUnionames = new ArrayList<String>();
							isUnionames.add(NgnUriUtils.makeValidSipUri(uname));
						}
						if (s == 0) {
							if (curUnionames == null)
								curUnionames = new ArrayList<String>();
							curUnionames.add(NgnUriUtils.makeValidSipUri(uname));
						}

					}
				}
			}
		} catch (JSONException e) {
			MLog.d(TAG, "get cis exception " + e.toString());
		}
		List<ConferenceInfoItem> cinfoItems = new ArrayList<ConferenceInfoItem>();
		List<String> toleave = new ArrayList<String>();
		List<String> toInvites = new ArrayList<String>();
		List<String> current_participants = session.getParticipants();
		if (curUnionames != null) {
			for (String un : curUnionames) {
				current_participants.remove(un);
				if (!toleave.contains(un))
					toleave.add(un);
			}
		}

		if (isUnionames != null) {
			for (String un : isUnionames) {
				if (!current_participants.contains(un)) {
					current_participants.add(un);
				}
				// An id listed as leaving and then as present cancels out and is reported in
				// neither list.
				if (toleave.contains(un))
					toleave.remove(un);
				else
					toInvites.add(un);
			}
		}

		for (String un : toleave) {
			cinfoItems.add(new ConferenceInfoItem(un, false));
		}
		for (String un : toInvites) {
			cinfoItems.add(new ConferenceInfoItem(un, true));
		}
		session.setParticipants(current_participants);
		// Observers hear nothing when the update changes no one's state.
		if (cinfoItems.size() > 0)
			notifyConferenceInfo(session.getId(), cinfoItems);
	}

	private void parseInviteStatus(NgnPocSession session, JSONObject json) {
	}

	/**
	 * Rebuilds the attach map from mRoomIdUriList. Groups with no chat session, or with one whose
	 * start time is 0 (that one is freed first), become READY. Groups whose session has started
	 * are left out, so no attach pass touches them.
	 */
	private void resetDefaultGroups() {
		MLog.i(TAG, "resetDefaultGroups list = " + mRoomIdUriList);
		if (mRoomIdUriList != null) {
			synchronized (mDefaultChatSessions) {
				mDefaultChatSessions.clear();
				for (String roomIdUri : mRoomIdUriList) {
					final IPocSession session = mIpocNsqMainMangerService.getPocSession(roomIdUri, PocSessionType.chat);
					MLog.i(TAG, " resetDefaultChatGroup roomIdUri = " + roomIdUri+",session = "+session);
					if(session != null){
						if (session.getStartTime() == 0) {
							mIpocNsqMainMangerService.releaseSession(session.getId());
							mDefaultChatSessions.put(roomIdUri, AttachState.READY);
						}
					} else {
						mDefaultChatSessions.put(roomIdUri, AttachState.READY);
					}
				}
			}
		}
	}


	/**
	 * Runs a dedicated thread with its own Looper that processes every timer and deferred action.
	 * mHandle is assigned on that thread, so shortly after construction it can still be null,
	 * which is why some callers check it.
	 */
	private void startHandler() {
		if (mHandle == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					mHandle = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
								// Places the call recorded by makeCall. A missing type or target
								// clears the id from every map and reports DISCONNECTED. Otherwise
								// the signalling call that fits the type is issued; if it fails,
								// the invite timeout is cancelled and DISCONNECTED is reported,
								// and if it succeeds CALLING is reported.
								case EVENT_INVITE: {
									long sessionId = msg.arg1;
									PocSessionType type = PocSessionType.valueOf(msg.arg2);
									String sipUri = (String) msg.obj;
									MLog.d(TAG, "EVENT_INVITE sessionId is " + sessionId + ", type = "+type + ", sipUri = "+ sipUri );
									if(type == null || sipUri == null) {
										mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
										synchronized (lock) {
											mActiveSessions.remove(sessionId);
											mReleasingSessions.remove(sessionId);
											mIncomingSession.remove(sessionId);
											mCallingSession.remove(sessionId);
										}
										fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
										MLog.i(TAG, "handleMessage: return");
										return ;
									}
									IPocSession session = getSession(sessionId);
									MLog.i(TAG, "handleMessage: " + session);
									if (session != null) {
										switch (type) {
											case one2one:
												MLog.i(TAG, "handleMessage: callee" + sipUri );
												if (sipUri != null) {
													// One-to-one sessions must be NsqOne2OneSession
													// instances here, otherwise the cast throws.
													if (((NsqOne2OneSession) session).makeOne2One(sipUri) == false) {
														mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
														fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
														return ;
													}
												} else {
													mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
													synchronized (lock) {
														mActiveSessions.remove(sessionId);
														mReleasingSessions.remove(sessionId);
														mIncomingSession.remove(sessionId);
														mCallingSession.remove(sessionId);
													}
													fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
													return ;
												}
												break;
											case adhoc:
												if (sipUri != null) {
													if (session.makeAdHoc(sipUri) == false) {
														mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
														fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
														return ;
													}
												} else {
													mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
													synchronized (lock) {
														mActiveSessions.remove(sessionId);
														mReleasingSessions.remove(sessionId);
														mIncomingSession.remove(sessionId);
														mCallingSession.remove(sessionId);
													}
													fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
													return ;
												}
												break;
											case chat:
												MLog.i(TAG, "handleMessage:  roomId = " + sipUri );
											if (sipUri != null) {
												if (session.makeChat(sipUri) == false) {
													MLog.i(TAG, "handleMessage: makeChat failed ");
													mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
													fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
													return;
												}
											} else {
												mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
												synchronized (lock) {
													mActiveSessions.remove(sessionId);
													mReleasingSessions.remove(sessionId);
													mIncomingSession.remove(sessionId);
													mCallingSession.remove(sessionId);
												}
												fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
												return ;
											}
											break;
											// Prearranged calls only have their target checked
											// here; no signalling call is made before CALLING is
											// reported.
											case prearranged:
												if (sipUri == null) {
													mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
													synchronized (lock) {
														mActiveSessions.remove(sessionId);
														mReleasingSessions.remove(sessionId);
														mIncomingSession.remove(sessionId);
														mCallingSession.remove(sessionId);
													}
													fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
													return ;
												}
												break;
										// Dual calls use the normalized SIP URI of the target; a
										// target that cannot be normalized to a non-null URI is
										// torn down like the other null cases.
										case dual:
											final String calleeSipUri=NgnUriUtils.makeValidSipUri(sipUri);
											if(calleeSipUri!=null){
												if (session.makeChat(calleeSipUri) == false) {
													mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
													fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
													return;
												}
											}else {
												mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
												synchronized (lock) {
													mActiveSessions.remove(sessionId);
													mReleasingSessions.remove(sessionId);
													mIncomingSession.remove(sessionId);
													mCallingSession.remove(sessionId);
												}
												fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
												return ;
											}
											break;
											default:
												break;
										}
										fireSessionEvent(sessionId, PocCallState.CALLING);
									} else {
										mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
										fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
									}
									break;
								}
								// Carries out a hang-up requested by hangUpCall or
								// hangUpAdHocCall, which already moved the id into
								// mReleasingSessions. It cancels pending timers, then unsubscribes
								// and hangs up. When the session object is already gone, the id is
								// cleared from every map instead.
								case EVENT_HANGUP: {
									long sessionId = (Long) msg.obj;
									MLog.d(TAG, "EVENT_HANGUP sessionId is " + sessionId);
									IPocSession session = getSession(sessionId);
									
									mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(sessionId));
									mHandle.removeMessages(EVENT_LOCAL_RINGING_TIMEOUT, sessionId);
									removeRemoteRingingTimeout(sessionId);
								
									if (session != null) {
										MLog.i(TAG, "handleMessage: unSubscribe");
										
										session.unSubscribe();
										session.hangUpCall();
										fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
									} else {
										synchronized (lock) {
											mActiveSessions.remove(sessionId);
											mReleasingSessions.remove(sessionId);
											mIncomingSession.remove(sessionId);
											mCallingSession.remove(sessionId);
										}
										fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
									}
									break;
								}
								case EVENT_UPDATE: {
									long sessionId = (Long)msg.obj;
									// chat sessions are re-joined after a delay, ad hoc sessions are relaunched
									try {
										IPocSession session = getSession(sessionId);
										if (session != null) {
											// Exact class comparisons mean subclasses of
											// NsqSession or NgnPocSession fall through without
											// being updated.
											if (session.getClass() == NsqSession.class) {
												NsqSession session2 = (NsqSession) session;
												if (session2 != null) {

													if (session2.getSessionType() == PocSessionType.chat) {
														session2.hangUpCall();
														MLog.i(TAG, "EVENT_UPDATE:   makeChatByRoomId===="
																+ ((NsqSession) session2).getTopic() + "sessionID==="
																+ ((NsqSession) session2).getId());
														// The chat is re-joined 5 s later by topic through
														// EVENT_INVITE_AFTER_TIME, which starts a new chat
														// call for the room.
														sendMessageDelayed(obtainMessage(EVENT_INVITE_AFTER_TIME,((NsqSession) session2).getTopic()), 5000);
													} else if (session2.getSessionType() == PocSessionType.adhoc) {
														MLog.i(TAG, "EVENT_UPDATE:   adhoc====" + session2.getTopic()
																+ "sessionID===" + session2.getId());
														if (session2.getTopic() != null) {
															Configuration.getInstance().setUserID(Configuration.getInstance().getUserID());
															session2.setAdHocGroupId(session2.getTopic());
															try {
																session2.launchAdHoc(session2.getAdHocList());
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}
	
												}
											} else if (session.getClass() == NgnPocSession.class) {
												NgnPocSession poc = (NgnPocSession) session;
												if (poc != null) {
													poc.update();
												}
											}
										}
										
									} catch (ClassCastException e){
										e.printStackTrace();
									}
									break;
								}
								case EVENT_INVITE_AFTER_TIME:{
									MLog.d(TAG, "EVENT_INVITE_AFTER_TIME sessionId topic: "+msg.obj);
									if(msg.obj!=null){
										makeChatByRoomId((String)msg.obj);
									}
									break;
								}
								// Fires when a call has neither rung nor connected in time.
								// Sessions already INCALL or REMOTE_RINGING are left alone.
								// Otherwise an id still in mCallingSession is hung up with reason
								// "no answer" and moved to releasing, and a releasing check is
								// scheduled 3 s later.
								case EVENT_INVITE_TIMEOUT: {
									long sessionId;
									sessionId = Long.parseLong((String) msg.obj);
									MLog.d(TAG, "EVENT_INVITE_TIMEOUT sessionId is " + sessionId);
									IPocSession session = getSession(sessionId);
									if (session != null && (session.getPocInviteState() == PocInviteState.INCALL
											|| session.getPocInviteState() == PocInviteState.REMOTE_RINGING)) {
										MLog.i(TAG, "EVENT_INVITE_TIMEOUT session state =  " + session.getPocInviteState() + ", so it can't be hangup");
										return ;
									}
									if (mCallingSession.containsKey(sessionId)) {
										if (session != null) {
											session.hangUpCall();
											mDisconnectedSession.put(sessionId, "no answer");
											synchronized (lock) {
												mReleasingSessions.put(sessionId, System.currentTimeMillis());
												mCallingSession.remove(sessionId);
											}
											mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_CHECK_RELEASING_SESSIONS), DEFAULT_HANGUP_RESPONSE_TIMEOUT);
											fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
										} else {
											mActiveSessions.remove(sessionId);
											mReleasingSessions.remove(sessionId);
											mIncomingSession.remove(sessionId);
											mCallingSession.remove(sessionId);
											fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
										}
									}
									break;
								}
								// Finishes pending hang-ups. Example for an entry added at t=0
								// that never reaches TERMINATED: checks from 3 s free a non-normal
								// session while keeping the entry. At 10 s or later the entry is
								// removed, DISCONNECTED is reported and the session is freed. Each
								// pass handles at most one finished entry, then re-queues itself
								// immediately; if none finishes, it re-polls after 1 s.
								case EVENT_CHECK_RELEASING_SESSIONS: {
									MLog.d(TAG,
											"EVENT_CHECK_RELEASING_SESSIONS 1" + String.valueOf(mReleasingSessions));
									long currentTime = System.currentTimeMillis();
									long sessionId, timer;
									if (mReleasingSessions == null || mReleasingSessions.size() == 0) {
										return;
									} else {
										// The loop runs over a copy of the entries so that entries
										// can be removed from the live map during the loop.
										Set<Entry<Long, Long>> everySet = null;
										synchronized (lock) {
											everySet = mReleasingSessions.entrySet();
											
											if(everySet != null && everySet.size() != 0) {
												everySet = new HashSet<Entry<Long, Long>>();
												everySet.addAll(mReleasingSessions.entrySet());
											}
										}
										if(everySet != null) {
											for (Entry<Long, Long> session : everySet) {
												sessionId = session.getKey();
												timer = session.getValue();
												IPocSession mySession = getSession(sessionId);
												MLog.d(TAG, "EVENT_CHECK_RELEASING_SESSIONS 2:" + mySession);
												if (mySession != null) {
													// A terminated session is finished at once, whatever
													// its age.
													if (mySession.getPocInviteState() == PocInviteState.TERMINATED) {
														MLog.d(TAG, "EVENT_CHECK_RELEASING_SESSIONS 3:");

														synchronized (lock) {
															mConferenceInfoMap.remove(mySession.getConferenceInfoId());
															mReleasingSessions.remove(sessionId);
														}
														mHandle.sendEmptyMessage(EVENT_CHECK_RELEASING_SESSIONS);
														fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
														mIpocNsqMainMangerService.releaseSession(mySession);
														mHandle.sendEmptyMessage(EVENT_CHECK_RELEASING_SESSIONS);
														return ;
													} else {
														if ((currentTime - timer) >= DEFAULT_HANGUP_RESPONSE_TIMEOUT
																&& mySession.getSessionType() != PocSessionType.normal) {
															MLog.d(TAG, "DEFAULT_HANGUP_RESPONSE_TIMEOUT 4 ");
															synchronized (lock) {
																mConferenceInfoMap.remove(mySession.getConferenceInfoId());
															}
															if(!PocSessionType.dual.equals(mySession.getSessionType()))
																mIpocNsqMainMangerService.releaseSession(mySession);
															else NgnDualSession.releaseSession(mySession);
														}
														if ((currentTime - timer) >= DEFAULT_HANGUP_COMPLETE_TIMEOUT) {
															MLog.d(TAG, "DEFAULT_HANGUP_RESPONSE_TIMEOUT 5 ");
															synchronized (lock) {
																mConferenceInfoMap.remove(mySession.getConferenceInfoId());
																mReleasingSessions.remove(sessionId);
															}
															mHandle.sendEmptyMessage(EVENT_CHECK_RELEASING_SESSIONS);
															if (mySession.getSessionType() != PocSessionType.normal)
																fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
															if(!PocSessionType.dual.equals(mySession.getSessionType()))
																mIpocNsqMainMangerService.releaseSession(mySession);
															else NgnDualSession.releaseSession(mySession);
															return ;
														}
													}
												} else {
													fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
													synchronized (lock) {
														mActiveSessions.remove(sessionId);
														mReleasingSessions.remove(sessionId);
														mIncomingSession.remove(sessionId);
														mCallingSession.remove(sessionId);
													}
													mHandle.sendEmptyMessage(EVENT_CHECK_RELEASING_SESSIONS);
													return ;
												}
											}
										}
										mHandle.sendEmptyMessageDelayed(EVENT_CHECK_RELEASING_SESSIONS, DEFAULT_CHECKING_INTERVAL);
									}

									break;
								}
								// Only notifies observers that the remote side rang too long; the
								// call itself is not ended here. An id whose session is gone is
								// cleared and reported DISCONNECTED.
								case EVENT_REMOTE_RINGING_TIMEOUT:
									long sessionId = (Long) msg.obj;
									MLog.d(TAG, "EVENT_REMOTE_RINGING_TIMEOUT sessionId is " + sessionId);
									IPocSession session = getSession(sessionId);
									if (session != null) {
										fireSessionEvent(sessionId, PocCallState.REMOTE_RINGING_TIMEOUT);
									} else {
										synchronized (lock) {
											mActiveSessions.remove(sessionId);
											mReleasingSessions.remove(sessionId);
											mIncomingSession.remove(sessionId);
											mCallingSession.remove(sessionId);
										}
										fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
										return ;
									}
									break;
								// Acts only while the id is still in mCallingSession. It then
								// moves the id to releasing, reports LOCAL_RINGING_TIMEOUT, hangs
								// up and reports DISCONNECTED, and schedules a releasing check 3 s
								// later.
								case EVENT_LOCAL_RINGING_TIMEOUT:
									long localId = (Long) msg.obj;
									MLog.d(TAG, "EVENT_LOCAL_RINGING_TIMEOUT sessionId is " + localId);
									IPocSession pocSession = getSession(localId);
									if (mCallingSession.containsKey(localId)) {
										if(pocSession != null) {
											synchronized (lock) {
												mReleasingSessions.put(localId, System.currentTimeMillis());
												mCallingSession.remove(localId);
											}
											mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_CHECK_RELEASING_SESSIONS), DEFAULT_HANGUP_RESPONSE_TIMEOUT);
											fireSessionEvent(localId, PocCallState.LOCAL_RINGING_TIMEOUT);
											pocSession.hangUpCall();
											fireSessionEvent(localId, PocCallState.DISCONNECTED);
										} else {
											synchronized (lock) {
												mActiveSessions.remove(localId);
												mReleasingSessions.remove(localId);
												mIncomingSession.remove(localId);
												mCallingSession.remove(localId);
											}
											fireSessionEvent(localId, PocCallState.DISCONNECTED);
											return ;
										}
									}
									break;
								// Hangs up a session that is still calling and not INCALL, and
								// marks it releasing. This case does not schedule a releasing
								// check itself.
								case EVENT_REJOIN_TIMEOUT:
									long toSessionId = (Long) msg.obj;
									MLog.d(TAG, "EVENT_LOCAL_RINGING_TIMEOUT sessionId is " + toSessionId);
									IPocSession toSession = getSession(toSessionId);
									if (toSession != null) {
										if (toSession != null && mCallingSession.containsKey(toSessionId)
												&& toSession.getPocInviteState() != PocInviteState.INCALL) {
											synchronized (lock) {
												mCallingSession.remove(toSessionId);
											}
											toSession.hangUpCall();
											synchronized (lock) {
												mReleasingSessions.put(toSessionId, System.currentTimeMillis());
											}
										}
									} else {
										synchronized (lock) {
											mActiveSessions.remove(toSessionId);
											mReleasingSessions.remove(toSessionId);
											mIncomingSession.remove(toSessionId);
											mCallingSession.remove(toSessionId);
										}
										return ;
									}
									break;
								// Runs only while the core is ONLINE. A READY group with no chat
								// session becomes ATTACHING and a chat call is placed for it. If
								// the next pass still finds no session, it becomes FORBIDDEN. A
								// group whose session reports CONNECTED becomes ATTACHED, and the
								// pass restarts at once. While any group is READY or ATTACHING,
								// the pass repeats every 2 s.
								case EVENT_ATTACH_CHAT_SESSIONS: {
									MLog.d(TAG, "EVENT_ATTACH_CHAT_SESSIONS size = " + mDefaultChatSessions.size());
									if (NgnEngine.getInstance().getPocCoreState() == PocCoreState.ONLINE) {
										mAttaching = false;
										synchronized (mDefaultChatSessions) {
											Set<Entry<String, AttachState>> everySet = mDefaultChatSessions.entrySet();
											if (everySet != null) {
												boolean needRepeat = false;
												for (Entry<String, AttachState> every : everySet) {
													String roomIdUri = every.getKey();
													AttachState attachState = every.getValue();
													if (attachState == AttachState.READY || attachState == AttachState.ATTACHING) {
														MLog.d(TAG, "attach " + roomIdUri);
														needRepeat = true;
														IPocSession chatSession = mIpocNsqMainMangerService.getPocSession(roomIdUri, PocSessionType.chat);
														if (chatSession == null) {
															if (attachState == AttachState.READY) {
																mDefaultChatSessions.put(roomIdUri, AttachState.ATTACHING);
																MLog.i(TAG,"handleMessage: roomIdUri = " + roomIdUri );
																// The chat call is started with the user part of the
																// room URI as its target.
																makeChat(NgnUriUtils.getUserName(roomIdUri));
															} else {
																mDefaultChatSessions.put(roomIdUri, AttachState.FORBIDDEN);
															}
														} else {
															PocCallState state = getCallState(chatSession.getId());
															MLog.d(TAG, "callState is " + state);
															if (state == PocCallState.CONNECTED) {
																mDefaultChatSessions.put(roomIdUri, AttachState.ATTACHED);
																// Returning right after re-queueing ends this pass;
																// the rest of the groups are handled by the
																// immediate next pass.
																mHandle.removeMessages(EVENT_ATTACH_CHAT_SESSIONS);
																mHandle.sendEmptyMessage(EVENT_ATTACH_CHAT_SESSIONS);
																return ;
															}
														}
													}
												}
												if (needRepeat) {
													mHandle.removeMessages(EVENT_ATTACH_CHAT_SESSIONS);
													mHandle.sendEmptyMessageDelayed(EVENT_ATTACH_CHAT_SESSIONS, DEFAULT_CHECKING_INTERVAL * 2);
												}
											}
										}
									} else {
										MLog.d(TAG, "not registered");
										mAttaching = false;
									}
									break;
								}
								// Example of the resend rule: a command with lastSendTime 0 is
								// sent now and its retry becomes 1. It is resent once more than 2
								// s have passed, and when retry reaches 3 it is marked destroyed
								// and dropped. Ack cache entries older than 10 s are purged, and
								// the check repeats every 2 s until both maps are empty.
								case EVENT_CHECK_COMMAND_AND_ACK: {
									MLog.d(TAG, "EVENT_CHECK_COMMAND_AND_ACK");
									long now = System.currentTimeMillis();
									List<String> keys = new ArrayList<String>();
									synchronized (mRtcpComandList) {
										for (Entry<String, RtcpCommand> cmd : mRtcpComandList.entrySet()) {
											String key = cmd.getKey();
											RtcpCommand rtcpCmd = cmd.getValue();
											if (rtcpCmd != null) {
												if (rtcpCmd.isDestroy)
													keys.add(key);
												else {
													if (rtcpCmd.lastSendTime == 0
															|| ((now - rtcpCmd.lastSendTime) > 2 * 1000
															&& rtcpCmd.retry < 3)) {
														// Commands are resent only through invite sessions
														// that are exactly NgnPocSession; if the session is
														// missing or of another class, the command is
														// dropped.
														IPocSession destroyedSession = NgnInviteSession
																.getSession(rtcpCmd.sessionId);
														if (destroyedSession != null
																&& destroyedSession.getClass() == NgnPocSession.class) {
															rtcpCmd.retry++;
															rtcpCmd.lastSendTime = now;
															((NgnPocSession) destroyedSession).sendRtcpCommand(rtcpCmd.cseq,
																	rtcpCmd.type, rtcpCmd.body);
															MLog.d(TAG, "send command for sessionId " + rtcpCmd.sessionId
																	+ " cseq " + rtcpCmd.cseq + " retry is "
																	+ rtcpCmd.retry);
														} else {
															rtcpCmd.isDestroy = true;
															keys.add(key);
														}
													}
													if (rtcpCmd.retry >= 3) {
														rtcpCmd.isDestroy = true;
														keys.add(key);
													}

												}
											}
										}
										// Keys are removed after the loop because removing entries
										// from a LinkedHashMap while iterating its entry set
										// throws ConcurrentModificationException.
										for (String key : keys) {
											mRtcpComandList.remove(key);
										}
									}

									keys.clear();

									synchronized (mRtcpComandAckList) {
										for (Entry<String, Long> ack : mRtcpComandAckList.entrySet()) {
											String key = ack.getKey();
											Long timestamp = ack.getValue();
											if (timestamp == null || (now - timestamp) > 10 * 1000) {
												keys.add(key);
											}
										}
										for (String key : keys) {
											mRtcpComandAckList.remove(key);
										}
									}

									if (mRtcpComandList.size() == 0 && mRtcpComandAckList.size() == 0) {
										MLog.d(TAG, "no more comand list or comand ack list");
									} else
										mHandle.sendEmptyMessageDelayed(EVENT_CHECK_COMMAND_AND_ACK, 2 * 1000);
									break;
								}
								// Frees sessions queued by SESSIONOUT or the no-answer check. It
								// works on a snapshot, frees each session through the manager that
								// owns its class, and then forgets the id even when the session
								// was already gone.
								case EVENT_CLEAR_DESTROYED_SESSIONS:{
									List<Long> mDestoryedList = null;
									synchronized (mDestoryedSessions) {
										MLog.d(TAG, "EVENT_CLEAR_DESTROYED_SESSIONS sessionId is " + String.valueOf(mDestoryedSessions));
										if(mDestoryedSessions.size()>0){
											mDestoryedList = new ArrayList<Long>();
											mDestoryedList.addAll(mDestoryedSessions);
										}
									}
									if(mDestoryedList != null){
										for(Long sid:mDestoryedList){
											IPocSession sessioned = getSession(sid);
											if (sessioned != null) {
												if (!(sessioned instanceof NgnInviteSession)) {
													mIpocNsqMainMangerService.releaseSession(sessioned);
												} else {
													NgnInviteSession.releaseSession(sessioned);
												}
											}
											synchronized (mDestoryedSessions) {
												mDestoryedSessions.remove(sid);
											}
										}
									}
									break;
								}
								// Only reports REFUSE_TO_ANSWER; no map or session changes unless
								// the session object is already gone.
								case EVENT_REFUSE_TO_ANSWER:{
									final long rsessionId = (Long) msg.obj;
									MLog.i(TAG,"EVENT_REFUSE_TO_ANSWER: sessionId = " + rsessionId );
									IPocSession irs = getSession(rsessionId);
									if(irs != null){
										fireSessionEvent(rsessionId, PocCallState.REFUSE_TO_ANSWER);
									}else {
										synchronized (lock) {
											mActiveSessions.remove(rsessionId);
											mReleasingSessions.remove(rsessionId);
											mIncomingSession.remove(rsessionId);
											mCallingSession.remove(rsessionId);
										}
										fireSessionEvent(rsessionId, PocCallState.DISCONNECTED);
									}
									break;
								}
								// The message object is the session queued by makeCall. Only ad
								// hoc calls with fewer than 2 participants are torn down: their
								// maps are cleared, their timers are cancelled, DISCONNECTED is
								// reported and the session is queued for freeing. Other sessions
								// are left as they are.
								case EVENT_NO_ANSWER_TIMEOUT:{
									final IPocSession irs = (IPocSession) msg.obj;
									final long noAnswerSessionId = irs.getId();
									MLog.d(TAG, "EVENT_NO_ANSWER_TIMEOUT sessionId is " + noAnswerSessionId);
	
									if(irs != null && irs.getSessionType()==PocSessionType.adhoc && irs.getParticipantSize() <2) {
										MLog.i(TAG, "EVENT_NO_ANSWER_TIMEOUT session("+noAnswerSessionId+") no answer, so hangup!");
	
										synchronized (lock) {
											mActiveSessions.remove(noAnswerSessionId);
											mReleasingSessions.remove(noAnswerSessionId);
											mIncomingSession.remove(noAnswerSessionId);
											mCallingSession.remove(noAnswerSessionId);
										}
	
										if(mHandle != null) {
											mHandle.removeMessages(EVENT_INVITE_TIMEOUT, Long.toString(noAnswerSessionId));
											mHandle.removeMessages(EVENT_LOCAL_RINGING_TIMEOUT, noAnswerSessionId);
											removeRemoteRingingTimeout(noAnswerSessionId);
											mHandle.removeMessages(EVENT_REJOIN_TIMEOUT, noAnswerSessionId);
										}
	
										fireSessionEvent(noAnswerSessionId, PocCallState.DISCONNECTED);
	
										if (irs != null) {
											synchronized (mDestoryedSessions) {
												mDestoryedSessions.add(irs.getId());
											}
											mHandle.sendEmptyMessageDelayed(EVENT_CLEAR_DESTROYED_SESSIONS, 100);
										}
									}
									break;
								}
								default:
									break;
							}
						}
					};
					// Blocks this thread, dispatching queued messages to mHandle.
					Looper.loop();
				}
			}).start();
		}
	}
	/**
	 * start receiver to received the event of session
	 */
	private void startReceiver() {
		// Builds the receiver on first use. Until this registration, session broadcasts are not
		// seen and none of the map transitions from stack events take place.
		if (mBroadcastReceiver == null)
			initReceiver();
		MLog.i(TAG, "startReceiver");
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("NgnPoCEventArgs.ACTION_POC_SESSION_EVENT.SG");
		NgnEngine.getInstance();
		NgnEngine.getContext().registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * stop receiver and remove all of the observer
	 */
	private void stopReceiver() {
		// The receiver is created if needed so that the unregister call below has an object to
		// pass.
		if (mBroadcastReceiver == null)
			initReceiver();
		MLog.i(TAG, "stopReceiver");
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("NgnPoCEventArgs.ACTION_POC_SESSION_EVENT.SG");
		NgnEngine.getInstance();
		NgnEngine.getContext().unregisterReceiver(mBroadcastReceiver);
		// Each id-keyed list is emptied before the map is cleared. Observers registered by
		// identity are kept.
		for (List<PocCallObserver> observers : mObservers.values()) {
			if (observers != null)
				observers.clear();
		}
		mObservers.clear();
	}

	/**
	 * Rejects -1 and any id up to 100000000; for example, 99999999 returns false. Otherwise it
	 * answers with respond type 0 and reports ACCEPTING, and the move to mActiveSessions happens
	 * when SESSIONIN arrives.
	 */
	@Override
	public boolean acceptCall(long sessionId) {
		MLog.i(TAG, "acceptCall: sessionId = " + sessionId);
		if (sessionId == -1 || sessionId <= 100000000l)
			return false;

		final IPocSession session = getSession(sessionId);
		if (session != null) {
			session.respondToAdHoc((short) 0);
			fireSessionEvent(sessionId, PocCallState.ACCEPTING);
			return true;
		} else {
			fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
			return false;
		}
	}

	/**
	 * Only records the URI, ignoring duplicates; the group is attached by the next
	 * attachDefaultGroups call.
	 */
	@Override
	public void addDefaultGroup(String roomIdUri) {
		MLog.i(TAG, "addDefaultGroup groupUri : "+roomIdUri);
		if(!mRoomIdUriList.contains(roomIdUri)){
			mRoomIdUriList.add(roomIdUri);
		}
	}

	/**
	 * Returns true only when the core is ONLINE, the attach gate passes and at least one group is
	 * READY after the reset. The first attach pass is then queued 100 ms later. For example, when
	 * every group already has a started session, the rebuilt map is empty and false is returned.
	 */
	@Override
	public boolean attachDefaultGroups() {
		MLog.d(TAG, "attachDefaultChatSessions mAttaching = " + mAttaching);
		if (NgnEngine.getInstance().getPocCoreState() == PocCoreState.ONLINE) {
			long now = System.currentTimeMillis();
			if (!mAttaching || (mStartAttachTime + 20000) >= now) {
				resetDefaultGroups();
				if(mDefaultChatSessions.size() > 0){
					mStartAttachTime = now;
					mAttaching = true;
					mHandle.removeMessages(EVENT_ATTACH_CHAT_SESSIONS);
					mHandle.sendEmptyMessageDelayed(EVENT_ATTACH_CHAT_SESSIONS, 100);
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * Drops CALLING after CONNECTED, which occurs when EVENT_INVITE finishes after SESSIONIN, and
	 * DISCONNECTING after DISCONNECTED. Otherwise it stores the state and calls the -1 observers,
	 * then this id's observers, then observers of the session's identity. The calls run
	 * synchronously on the caller's thread while this object's monitor is held.
	 */
	protected synchronized void fireSessionEvent(long sessionId, PocCallState state){
		MLog.i(TAG, "fireSessionEvent sessionId = " + sessionId + " state = "+state);
		PocCallState oldState = sessionCallState.get(sessionId);
		MLog.i(TAG, "fireSessionEvent: oldState = " + oldState);
		if (oldState != null) {
			if (oldState == PocCallState.CONNECTED && state == PocCallState.CALLING) {
				return ;
			} else if (oldState == PocCallState.DISCONNECTED && state == PocCallState.DISCONNECTING) {
				return ;
			}
		}
		sessionCallState.put(sessionId, state);
		synchronized(mObservers){
			if(mObservers.size() > 0){
				final List<PocCallObserver> everySet = mObservers.get(-1L);
				MLog.i(TAG, "fireSessionEvent for INVALIDID: observerLIst = " + everySet);
				if(everySet != null){
					for( PocCallObserver call : everySet ){
						call.handleCall(sessionId, state);
					}
				}
				final List<PocCallObserver> sameset = mObservers.get(sessionId);
				MLog.i(TAG, "fireSessionEvent for sessionId: observerLIst = " + sameset);
				if(sameset != null){
					synchronized (sameset) {
						for(PocCallObserver s: sameset){
							s.handleCall(sessionId, state);
						}
					}
				}
			}
		}

		IPocSession session = getSession(sessionId);
		if (session != null){
			String sessionIdentity = session.getPocIdentity();
			synchronized (mIdentityObservers) {
				List<PocCallObserver> observers = mIdentityObservers.get(sessionIdentity);
				if (observers != null) {
					for (PocCallObserver observer : observers) {
						observer.handleCall(sessionId, state);
						MLog.i(TAG, "fireSessionEvent: observer is got by identity");
					}
				}
			}
		}
	}

	/**
	 * NSQ-managed sessions are listed first, followed by invite sessions.
	 */
	@Override
	public List<IPocSession> getAllSessions() {
		List<IPocSession> sList = new ArrayList<IPocSession>();
		final List<IPocSession> nsqlist = mIpocNsqMainMangerService.getAllSessions();
		if (nsqlist != null && nsqlist.size() > 0) {
			sList.addAll(nsqlist);
		}
		final List<IPocSession> inviteList = NgnInviteSession.getAllSessions();
		if (inviteList != null && inviteList.size() > 0) {
			sList.addAll(inviteList);
		}
		return sList;
	}

	/**
	 * Checks are made in priority order. A missing or TERMINATED session is DISCONNECTED;
	 * otherwise calling, active, incoming and releasing membership decide, so an id in both
	 * mCallingSession and mReleasingSessions reports CALLING. Without any membership, the last
	 * fired state is returned, or DISCONNECTED if none.
	 */
	@Override
	public PocCallState getCallState(Long sessionId) {
		IPocSession session = getSession(sessionId);

		if (session == null || session.getPocInviteState() == PocInviteState.TERMINATED)
			return PocCallState.DISCONNECTED;
		if (mCallingSession.containsKey(sessionId)) {
			return PocCallState.CALLING;
		} else if (mActiveSessions.containsKey(sessionId)) {
			return PocCallState.CONNECTED;
		} else if (mIncomingSession.containsKey(sessionId)) {
			return PocCallState.INCOMING;
		} else if (mReleasingSessions.containsKey(sessionId)) {
			return PocCallState.DISCONNECTING;
		} else {
			if (!sessionCallState.containsKey(sessionId)) {
				return PocCallState.DISCONNECTED;
			} else {
				return sessionCallState.get(sessionId);
			}
		}
	}

	/**
	 * Returns the internal list itself, so changes the caller makes affect later attach passes.
	 */
	@Override
	public ArrayList<String> getDefaultGroups() {
		return mRoomIdUriList;
	}

	/**
	 * Null when no reason has been stored for the id.
	 */
	public String getDisconnectReason(long sessionId) {
		return mDisconnectedSession.get(sessionId);
	}

	/**
	 * Ids whose session object no longer exists are skipped rather than returned as null.
	 */
	@Override
	public List<IPocSession> getInCallSessions() {
		synchronized (lock) {
			List<IPocSession> results = new ArrayList<IPocSession>();
			Set<Entry<Long, Long>> everySet = mActiveSessions.entrySet();
			if (everySet != null) {
				for (Entry<Long, Long> every : everySet) {
					long sessionId = every.getKey();
					IPocSession session = getSession(sessionId);
					if (session != null) {
						results.add(session);
					}
				}
			}
			return results;
		}
	}

	@Override
	public List<IPocSession> getInCommingSessions() {
		synchronized (lock) {
			List<IPocSession> results = new ArrayList<IPocSession>();
			Set<Entry<Long, Long>> everySet = mIncomingSession.entrySet();
			if (everySet != null) {
				for (Entry<Long, Long> every : everySet) {
					long sessionId = every.getKey();
					IPocSession session = getSession(sessionId);
					if (session != null) {
						results.add(session);
					}
				}
			}
			return results;
		}
	}

	public List<IPocSession> getPocSessionList(String sipUri, PocSessionType pocSessionType) {
		return mIpocNsqMainMangerService.getPocSessionList(sipUri, pocSessionType);
	}

	/**
	 * Active, calling and incoming ids are resolved only through the NSQ service; after them,
	 * every invite session is appended whatever its state.
	 */
	@Override
	public List<IPocSession> getRunningSessions() {
		synchronized (lock) {
			List<IPocSession> sessions = new ArrayList<IPocSession>();
			long sessionId;
			IPocSession session;
			Set<Entry<Long, Long>> mSet = mActiveSessions.entrySet();
			MLog.d(TAG, "mActiveSessions size = " + mSet.size());
			if (mSet != null) {
				for (Entry<Long, Long> every : mSet) {
					sessionId = every.getKey();
					session = mIpocNsqMainMangerService.getSession(sessionId);
					if (session != null) {
						sessions.add(session);
					}
				}
			}

			mSet = mCallingSession.entrySet();
			MLog.d(TAG, "mCallingSession size = " + mSet.size());
			if (mSet != null) {
				for (Entry<Long, Long> every : mSet) {
					sessionId = every.getKey();
					session = mIpocNsqMainMangerService.getSession(sessionId);
					if (session != null) {
						sessions.add(session);
					}
				}
			}

			mSet = mIncomingSession.entrySet();
			MLog.d(TAG, "mIncomingSession size = " + mSet.size());
			if (mSet != null) {
				for (Entry<Long, Long> every : mSet) {
					sessionId = every.getKey();
					session = mIpocNsqMainMangerService.getSession(sessionId);
					if (session != null) {
						sessions.add(session);
					}
				}
			}
			List<IPocSession> preset = NgnInviteSession.getAllSessions();
			if(preset!=null)
				sessions.addAll(preset);
			return sessions;
		}
	}

	/**
	 * Finds another running session with the same identity and type; the argument must be
	 * non-null.
	 */
	public IPocSession getSamePocCall(IPocSession session) {
		for (IPocSession existSession : getRunningSessions()) {
			if (existSession != null && existSession.getId() != session.getId()) {
				if (existSession.getPocIdentity().equals(session.getPocIdentity())) {
					if (existSession.getSessionType() == session.getSessionType()) {
						return existSession;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The NSQ service is checked first; invite sessions are only searched when it has no match.
	 */
	@Override
	public IPocSession getSession(long sessionId) {
		IPocSession session = mIpocNsqMainMangerService.getSession(sessionId);
		if(session == null){
			session = NgnInviteSession.getSession(sessionId);
		}
		return session;
	}

	@Override
	public IPocSession getSession(String destination, PocSessionType sessionType) {
		IPocSession session = mIpocNsqMainMangerService.getPocSession(destination, sessionType);
		if(session == null){
			session = NgnInviteSession.getPocSession(destination, sessionType);
		}
		return session;
	}

	/**
	 * Counts only sessions held by the NSQ service.
	 */
	@Override
	public int getSessionSize() {
		return mIpocNsqMainMangerService.getSize();
	}

	/**
	 * Routes a TBCP event to its invite session. Command acks go to processRtcpCommandAck. A
	 * received command is acknowledged every time, but parsed only if its key is not in the 10 s
	 * cache. Returns false when the event has no base session or no matching session.
	 */
	public boolean handleCommandAndAck(TbcpEvent event) {
		sip_tbcp_type_t type = event.getTbcpType();
		SipSession baseSession = event.getBaseSession();
		if (baseSession == null) {
			MLog.e(TAG, "getBaseSession null");
			return false;
		} else {
			IPocSession mySession;
			long sessionId = baseSession.getId();
			mySession = NgnInviteSession.getSession(sessionId);
			if (mySession != null && mySession.getClass() == NgnPocSession.class) {
				((NgnPocSession) mySession).notifyRtcpDataReceived();
			}
			switch (type) {
				case sip_tbcp_command_ack:
					if (mySession != null) {
						MLog.e(TAG, "receive sip_tbcp_command_ack, result = " + event.getCommandResultOrType());
						processRtcpCommandAck(baseSession.getId(), event.getSSRC(), event.getCommandResultOrType());
					} else {
						MLog.e(TAG, "rcv sip_tbcp_command_ack, mySession == null");
						return false;
					}
					break;
				case sip_tbcp_command:
					if (mySession != null && mySession.getClass() == NgnPocSession.class) {
						int commandType = event.getCommandResultOrType();
						String cmdBody = event.getCommandContent();
						int cseq = event.getSSRC();
						((NgnPocSession) mySession).sendTBCPCommandAck(cseq, 0);
						String cacheKey = getSessionHashKey(sessionId, "" + cseq);
						if (mRtcpComandAckList.get(cacheKey) == null) {
							synchronized (mRtcpComandAckList) {
								mRtcpComandAckList.put(cacheKey, System.currentTimeMillis());
							}
							MLog.e(TAG, "receive sip_tbcp_command, type = " + commandType + " cseq " + cseq + " content: " + cmdBody);
							parseCommand((NgnPocSession) mySession, commandType, cmdBody);
							if (!mHandle.hasMessages(EVENT_CHECK_COMMAND_AND_ACK)) {
								mHandle.sendEmptyMessageDelayed(EVENT_CHECK_COMMAND_AND_ACK, 2 * 1000);
							}
						}
					} else {
						MLog.e(TAG, "rcv sip_tbcp_command_ack, mySession == null");
						return false;
					}

					break;
				default:
					break;
			}
			return true;
		}
	}

	/**
	 * Respond types 1 and 2 are passed to respondToAdHoc and type 3 exits the ad hoc call; any
	 * other value sends nothing. The id then moves to releasing, a releasing check runs at once,
	 * and EVENT_HANGUP follows 500 ms later. The switch unboxes the Short, so a null type throws.
	 */
	@Override
	public boolean hangUpAdHocCall(long sessionId, Short adHocRespondType) {
		if (sessionId == -1)
			return false;

		MLog.i(TAG, "hangUpAdHocCall id = " + sessionId);
		final IPocSession session = getSession(sessionId);
		MLog.i(TAG, "hangUpAdHocCall: mySession = " + session);
		if (session != null) {

			session.unSubscribe();
			switch (adHocRespondType) {
				case 1:
					session.respondToAdHoc(adHocRespondType);
					break;
				case 2:
					session.respondToAdHoc(adHocRespondType);
					break;
				case 3:
					session.exitAdHoc();
					break;
				default:
					break;
			}
			mCallingSession.remove(sessionId);
			mIncomingSession.remove(sessionId);
			mActiveSessions.remove(sessionId);
			mReleasingSessions.put(sessionId, System.currentTimeMillis());
			mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_HANGUP, sessionId), 500);
			mHandle.sendMessage(mHandle.obtainMessage(EVENT_CHECK_RELEASING_SESSIONS));
			fireSessionEvent(sessionId, PocCallState.DISCONNECTING);
			return true;
		}

		fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
		return false;
	}

	/**
	 * Each session goes through hangUpCall, so every one is marked releasing and reported
	 * DISCONNECTING.
	 */
	@Override
	public void hangUpAllSessions() {
		List<IPocSession> sessions = getAllSessions();
		if (sessions == null || sessions.size() < 1){
			return ;
		}
		for(IPocSession session : sessions){
			hangUpCall(session.getId());
		}
	}

	/**
	 * A chat session's identity is removed from the default groups so attach passes skip it. The
	 * id moves to releasing, EVENT_HANGUP is queued now and a releasing check 3 s later, and
	 * DISCONNECTING is reported. If the session does not exist, DISCONNECTED is reported and false
	 * returned.
	 */
	@Override
	public boolean hangUpCall(long sessionId) {
		MLog.i(TAG,"hangUpCall: sessionId = " + sessionId );
		if (sessionId == -1){
			return false;
		}
		IPocSession session =getSession(sessionId);
		if (session != null) {
			if (session != null && session.getSessionType()==PocSessionType.chat) {
				removeDefaultGroup(session.getPocIdentity());
			}
			mCallingSession.remove(sessionId);
			mIncomingSession.remove(sessionId);
			mActiveSessions.remove(sessionId);
			mReleasingSessions.put(sessionId, System.currentTimeMillis());
			mHandle.sendMessage(mHandle.obtainMessage(EVENT_HANGUP, sessionId));
			mHandle.sendMessageDelayed(mHandle.obtainMessage(EVENT_CHECK_RELEASING_SESSIONS),
					DEFAULT_HANGUP_RESPONSE_TIMEOUT);
			fireSessionEvent(sessionId, PocCallState.DISCONNECTING);
			return true;
		} else {
			fireSessionEvent(sessionId, PocCallState.DISCONNECTED);
			return false;
		}
	}


	public boolean inviteParticipant(long sessionId, String sipUri) {
		List<String> participants = new ArrayList<String>();
		participants.add(sipUri);
		return inviteParticipant(sessionId, participants);
	}

	/**
	 * Returns false before posting when the handler is not ready yet or the id is at most
	 * 100000000; otherwise returns true without waiting for any result.
	 */
	public boolean inviteParticipant(long sessionId, List<String> participants) {
		if (mHandle == null || sessionId <= 100000000l)
			return false;
		mHandle.sendMessage(mHandle.obtainMessage(EVENT_REFER, (int) sessionId, 0, participants));
		return true;
	}

	 /**
	  * The list must be non-null because it is logged through toString; the literal "adhoc" is
	  * passed as the target.
	  */
	 @Override
	public long makeAdHoc(List<String> sipuriList) {
		MLog.i(TAG, "makeAdHoc:  userIdList = " + sipuriList.toString());

		return makeCall("adhoc", sipuriList, PocSessionType.adhoc, 0);
	}

	@Override
	public long makeCall(String target, List<String> userIdList, PocSessionType sessionType) {
		return makeCall(target, userIdList, sessionType, 0);
	}

	@Override
	public long makeCall(String target, PocSessionType sessionType) {
		return makeCall(target, null, sessionType);
	}

	@Override
	public long makeChat(String roomIdUri) {
			return makeCall(roomIdUri, null, PocSessionType.chat);
	}

	/**
	 * Converts the numeric room id to text and places a chat call to it.
	 */
	@Override
	public long makeChatByRoomId(int roomId) {
			return makeChatByRoomId("" + roomId);
	}

	@Override
	public long makeChatByRoomId(String roomId) {
		return makeChat(roomId);
	}

	/**
	 * The same as makeChat, but EVENT_INVITE and its timeouts are shifted by delay milliseconds.
	 */
	@Override
	public long makeChatByRoomId(String roomId, long delay) {
		return makeCall("" + roomId, null, PocSessionType.chat, delay);
	}

	public long makeOne2One(String sipUri) {
		return makeCall(sipUri, null, PocSessionType.one2one);
	}



	/**
	 * Needs the core ONLINE, a SIP stack, a non-null target and a session id other than -1. The
	 * session is cast to NsqSession, so other session classes throw ClassCastException. A non-null
	 * list replaces the session's ad hoc list before the transfer is requested.
	 */
	@Override
	public boolean makeTransfer(String userUri, List<String> userIdList, long sessionId) {  //Group transfer
		MLog.i(TAG, "Poc state = "+NgnEngine.getInstance().getPocCoreState());
		if(NgnEngine.getInstance().getPocCoreState() == PocCoreState.ONLINE){
			MLog.i(TAG, "makeTransfer target="+userUri+",sessionId="+sessionId+",sipUriList="+userIdList);
			final INgnSipService sipService = NgnEngine.getInstance().getSipService();
			if(userUri == null || sipService == null || sipService.getSipStack() == null) {
				return false;
			}
			if(sessionId == -1){   //no call session
				return false;
			} else {
				NsqSession pocSession = (NsqSession) getSession(sessionId);
				MLog.i(TAG, "makeTransfer pocSession="+pocSession);
				if (pocSession != null) {
					if(userIdList != null)
						pocSession.setAdHocList(userIdList);
					return pocSession.makeTransfer(userUri, userIdList);
				} else 
					return false;
			}
		}
		return false;
	}

	/**
	 * Fans out to the same three observer groups as fireSessionEvent, in the same order: the -1
	 * observers, this id's observers, then identity observers.
	 */
	@Override
	public void notifyConferenceInfo(long sessionId, List<ConferenceInfoItem> infos) {
		MLog.d(TAG, "notifyConferenceInfo sessionId = " + sessionId);
		List<PocCallObserver> observers = mObservers.get(-1L);
		if (observers != null) {
			for (PocCallObserver observer : observers) {
				observer.handleConferenceInfo(sessionId, infos);
			}
		}
		observers = mObservers.get(sessionId);
		if (observers != null) {
			for (PocCallObserver observer : observers) {
				observer.handleConferenceInfo(sessionId, infos);
			}
		}

		IPocSession session = getSession(sessionId);
		if (session != null) {
			String sessionIdentity = session.getPocIdentity();
			synchronized (mIdentityObservers) {
				observers = mIdentityObservers.get(sessionIdentity);
				if (observers != null) {
					for (PocCallObserver observer : observers) {
						observer.handleConferenceInfo(sessionId, infos);
					}
				}
			}
		}
	}

	/**
	 * Skipped when the key is in the received-command cache. Otherwise it calls the callback once
	 * for a live command and marks it destroyed so the next check pass drops it. It also makes
	 * sure a check pass is queued, so the cache keeps being purged.
	 */
	public void processRtcpCommandAck(long sessionId, long cseq, int result) {
		String cacheKey = getSessionHashKey(sessionId, "" + cseq);
		if ((mRtcpComandAckList.get(cacheKey)) == null) {
			RtcpCommand command = mRtcpComandList.get(cacheKey);
			if (command != null) {
				if (!command.isDestroy) {
					if (command.callback != null)
						command.callback.OnCmdAck(cacheKey, result);
					command.isDestroy = true;
					MLog.d(TAG, "receive ack for sessionId " + sessionId + " cseq " + cseq + " result is " + result);
				}
			}
			if (!mHandle.hasMessages(EVENT_CHECK_COMMAND_AND_ACK)) {
				mHandle.sendEmptyMessageDelayed(EVENT_CHECK_COMMAND_AND_ACK, 2 * 1000);
			}
		}
	}

	/**
	 * The list is created on first registration; adding the same observer twice makes it be
	 * notified twice.
	 */
	@Override
	public synchronized void registerObserver(long sessionId, PocCallObserver observer) {
		MLog.i(TAG, "regierSessionobserver " + sessionId);
		if (mObservers != null) {
			List<PocCallObserver> observers = mObservers.get(sessionId);
			if (observers == null)
				observers = new ArrayList<PocCallObserver>();
			observers.add(observer);
			mObservers.put(sessionId, observers);
		}
	}

	/**
	 * The same as the id-keyed registration, but keyed by session identity.
	 */
	@Override
	public synchronized void registerObserver(String sessionIdentity, PocCallObserver observer) {
		MLog.i(TAG, "regierSessionobserver " + sessionIdentity);
		synchronized (mIdentityObservers) {
			List<PocCallObserver> observers = mIdentityObservers.get(sessionIdentity);
			if (observers == null)
				observers = new ArrayList<PocCallObserver>();
			observers.add(observer);
			mIdentityObservers.put(sessionIdentity, observers);
		}
	}

	/**
	 * Removes the first stored URI that contains the argument as a substring, so a bare room id
	 * matches its full URI; no match leaves the list unchanged.
	 */
	@Override
	public void removeDefaultGroup(String roomIdUri) {
		MLog.i(TAG, "removeDefaultGroup :" + roomIdUri );
		String thisUri = null;
		for(String s: mRoomIdUriList){
			if(s.contains(roomIdUri)){
				thisUri = s;
				break;
			}
		}
		if(thisUri != null){
			MLog.i(TAG, "removeDefaultGroup :" + thisUri);
			mRoomIdUriList.remove(thisUri);
		}
	}

	/**
	 * restore saved sessions
	 */
	public boolean restoreSessions() {
		MLog.d(TAG, "restoreSessions");
		// Returns whether the restore message was posted, which happens only while the core is
		// ONLINE.
		if (NgnEngine.getInstance().getPocCoreState() == PocCoreState.ONLINE) {
			mHandle.sendEmptyMessageDelayed(EVENT_RESTORE_SESSIONS, 3000);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Refreshes noise processing on every NSQ session and then on the service itself.
	 */
	@Override
	public void setSessionMediaAgc(boolean agc) {
		List<IPocSession> mList = mIpocNsqMainMangerService.getAllSessions();
		for(int i=0; i<mList.size(); i++){
			mList.get(i).updateDenoise();
		}
		mIpocNsqMainMangerService.updateDenoise();
	}

	/**
	 * Does the same refresh as setSessionMediaAgc; the level is applied through whatever
	 * updateDenoise reads.
	 */
	@Override
	public void setSessionMediaNoiseLevel(int level) {
		List<IPocSession> mList = mIpocNsqMainMangerService.getAllSessions();
		for(int i=0; i<mList.size(); i++){
			mList.get(i).updateDenoise();
		}
		mIpocNsqMainMangerService.updateDenoise();
	}

	@Override
	public boolean start() {
		startReceiver();
		return true;
	}

	/**
	 * Clears the state maps after unregistering; fired states and disconnect reasons are kept.
	 */
	@Override
	public boolean stop() {
		stopReceiver();
		synchronized (lock) {
			mConferenceInfoMap.clear();
			mActiveSessions.clear();
			mReleasingSessions.clear();
			mIncomingSession.clear();
			mCallingSession.clear();
		}
		return true;
	}

	/**
	 * A null observer removes every observer for the id; removing the last one also drops the map
	 * entry.
	 */
	@Override
	public synchronized void unRegisterObserver(long sessionId, PocCallObserver observer) {
		MLog.i(TAG, "unRegierSessionobserver " + sessionId);
		synchronized (mObservers) {
			List<PocCallObserver> observers = mObservers.get(sessionId);
			if (observers != null) {
				if (observer == null) {
					observers.clear();
					mObservers.remove(sessionId);
				} else {
					observers.remove(observer);
					if (observers.size() == 0)
						mObservers.remove(sessionId);
				}
			}
		}
	}

	/**
	 * Works like the id-keyed removal: a null observer clears every observer for the identity, and
	 * an emptied list is dropped.
	 */
	@Override
	public synchronized void unRegisterObserver(String sessionIdentity, PocCallObserver observer) {
		MLog.i(TAG, "unRegisterObserver " + sessionIdentity);
		synchronized (mIdentityObservers) {
			List<PocCallObserver> observers = mIdentityObservers.get(sessionIdentity);
			if (observers != null) {
				if (observer == null) {
					observers.clear();
					mIdentityObservers.remove(sessionIdentity);
				} else {
					observers.remove(observer);
					if (observers.size() == 0) {
						mIdentityObservers.remove(sessionIdentity);
					}
				}
			}
		}
	}

	/**
	 * Removes the observer from every id-keyed and identity-keyed list, dropping lists that become
	 * empty. Both loops iterate over copies so that entries can be removed from the live maps
	 * during the loop.
	 */
	@Override
	public synchronized void unRegisterObserver(PocCallObserver observer) {
		MLog.i(TAG, "unRegierSessionobserver");
		synchronized (mObservers) {
			if (mObservers.size() > 0) {
				Long sessionId;
				List<PocCallObserver> observers;
				Set<Entry<Long, List<PocCallObserver>>> allEntrys = mObservers.entrySet();
				if(allEntrys != null && allEntrys.size() != 0) {
					allEntrys = new HashSet<Entry<Long, List<PocCallObserver>>>();
					allEntrys.addAll(mObservers.entrySet());
				}
				if (allEntrys != null) {
					for (Entry<Long, List<PocCallObserver>> mTemp : allEntrys) {
						sessionId = mTemp.getKey();
						observers = mTemp.getValue();
						if (observers != null) {
							observers.remove(observer);
							if (sessionId != null && observers.size() == 0) {
								mObservers.remove(sessionId);
							}
						}
					}
				}
			}
		}

		synchronized (mIdentityObservers) {
			if (mIdentityObservers.size() > 0) {
				String sessionIdentity;
				List<PocCallObserver> observers;
				Set<Entry<String, List<PocCallObserver>>> allEntrys = mIdentityObservers.entrySet();
				if(allEntrys != null && allEntrys.size() != 0) {
					allEntrys = new HashSet<Entry<String, List<PocCallObserver>>>();
					allEntrys.addAll(mIdentityObservers.entrySet());
				}
				if (allEntrys != null) {
					for (Entry<String, List<PocCallObserver>> mTemp : allEntrys) {
						sessionIdentity = mTemp.getKey();
						observers = mTemp.getValue();
						if (observers != null) {
							observers.remove(observer);
							if (sessionIdentity != null && observers.size() == 0) {
								mIdentityObservers.remove(sessionIdentity);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for -1 or an unknown session. Otherwise the type-specific update runs later on
	 * the handler thread.
	 */
	@Override
	public boolean updateSession(long sessionId) {
		if(sessionId == -1){
			return false;
		}
		IPocSession session = getSession(sessionId);
		MLog.i(TAG, "updateSession "+session);
		if(session == null){
			return false;
		}else {
			mHandle.sendMessage(mHandle.obtainMessage(EVENT_UPDATE,sessionId));
			return true;
		}
	}

	/**
	 * An outgoing command awaiting its ack. retry counts how many times it has been sent,
	 * lastSendTime 0 means it has not been sent yet, and isDestroy marks it for removal on the
	 * next check pass.
	 */
	private class RtcpCommand {
		public long sessionId;
		public long cseq;
		public int type;
		public String body;
		public int retry;
		public long lastSendTime;
		boolean isDestroy;
		ICmdCallback callback;

		RtcpCommand(long sessionId, long cseq, int type, String body, ICmdCallback callback) {
			this.sessionId = sessionId;
			this.cseq = cseq;
			this.type = type;
			this.body = body;
			retry = 0;
			lastSendTime = 0;
			this.callback = callback;
		}
	}

	/**
	 * Holds the session, callee and invite time for an invitation; inviteTime starts at 0, and
	 * hasResult and isDestroy start false.
	 */
	private class ReferRecord {
		public long sessionId;
		public String callee;
		public long inviteTime;
		public boolean hasResult;
		public boolean isDestroy;

		ReferRecord(long session, String uname) {
			sessionId = session;
			callee = uname;
			inviteTime = 0;
		}
	}
}
