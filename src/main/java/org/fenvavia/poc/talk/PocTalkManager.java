/*
 * Arbitrates push-to-talk floor control across POC sessions. Callers request, release or pick the
 * talking and listening session, while floor messages from SIP (handleTBCP) or NSQ (handleNsqTBCP)
 * move each session id between the granted, taken, releasing and listening maps, each stamped with
 * the time it entered. One background Handler thread, created by start(), runs the timers: it
 * retries an unanswered request every second, releases idle grants, re-sends releases until a
 * session goes IDLE, and publishes each session's derived state. Events reach observers through
 * fireSessionEvent, and computeListening chooses which taken session the listen-decision observer
 * should hear. Updates to the four session maps are made inside synchronized(lock).
 */
package org.fenvavia.poc.talk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.android.logger.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ly.bit.nsq.TBCPMessage;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocNsqMainManagerService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.sip.NgnPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.call.PocInviteState;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SipUri;
import org.fenvavia.tinyWRAP.TbcpEvent;
import org.fenvavia.tinyWRAP.sip_tbcp_type_t;

public class PocTalkManager implements IPocTalkService {

	/**
	 * Lazily created by getInstance; every caller shares this one instance and its maps.
	 */
	protected static PocTalkManager sInstance;
	private static final String TAG = "PocTalkManager";
	/**
	 * -1 means no primary session; canTalk and canListen compare ids against it.
	 */
	private long mPrimarySessionId = -1;
	/**
	 * -1 means no lock session; when set, computeListening will only ever pick this session to
	 * listen to.
	 */
	private long mLockSessionId = -1;
	/**
	 * Id of the session whose talk path is enabled, or -1; canListen refuses every session while
	 * this is set.
	 */
	private long mTalkingSession = -1;
	/**
	 * Receives the id of the session that should be heard; called from nofiyListenDecision.
	 */
	private PocListenDecisionObserver mListenDecision;
	/**
	 * Message codes handled by the handler thread built in starthandler.
	 */
	private static final int EVENT_NOTIFY_TALK_STATE = 1001;
	private static final int EVENT_CLEAR_GRANTED_SESSION = 1002;
	private static final int EVENT_CLEAR_RELEASING_SESSION = 1003;
	private static final int EVENT_REQUESTING_RETRY = 1004;
	private static final int EVENT_RELEASING_LOCK = 1005;
	private long mRequestingSessionId = -1;	// the current request session id
	/**
	 * Start of the current request; EVENT_REQUESTING_RETRY turns the request into a DENY once this
	 * is more than 5000 ms old.
	 */
	private long mRequestingTime = 0;
	
	/**
	 * Session id to the time the floor was granted; swept by EVENT_CLEAR_GRANTED_SESSION.
	 */
	private Map<Long, Long> mGrantedSessions = new HashMap<Long, Long>();
	/**
	 * Session id to the time a release was first sent; the releasing sweep gives up after 10 s
	 * from this value.
	 */
	private Map<Long, Long> mReleasingSessions = new HashMap<Long, Long>();
	/**
	 * Session id to the time another party took the floor; computeListening uses the time to break
	 * ties.
	 */
	private Map<Long, Long> mTakenSessions = new HashMap<Long, Long>();
	/**
	 * Session id to the time listening was enabled; disableListen empties it.
	 */
	private Map<Long, Long> mListeningSessions = new HashMap<Long, Long>();
	/**
	 * Observers per session id; the -1 key holds observers that receive events for every session.
	 */
	private final Map<Long, List<PocTalkObserver>> mObservers = new HashMap<Long, List<PocTalkObserver>>();

	/**
	 * Last event fired per session, returned by getTalkState.
	 */
	private Map<Long, TBCPEventType> sessionTalkState = new HashMap<Long, TBCPEventType>();

	/**
	 * Fetched once, when the singleton is constructed, so NgnEngine must be set up before the
	 * first getInstance.
	 */
	private IPocNsqMainManagerService mNsqMainManagerService = NgnEngine
			.getInstance().getmNsqMainManagerService();

	/**
	 * An NSQ session with the id wins over a SIP invite session with the same id; null when
	 * neither knows it.
	 */
	private IPocSession getSession(long sessionId) {
		IPocSession nsqTmp = mNsqMainManagerService.getSession(sessionId);
		if (nsqTmp != null) {
			return nsqTmp;
		} else {
			return NgnInviteSession.getSession(sessionId);
		}
	}

	/**
	 * Synchronized so that two threads racing on the first call still get a single instance.
	 */
	public static synchronized PocTalkManager getInstance() {
		if (sInstance == null) {
			sInstance = new PocTalkManager();
		}
		return sInstance;
	}

	@Override
	public boolean start() {
		starthandler();
		return true;
	}

	@Override
	public boolean setTalkingSession(long sessionId) {
		MLog.d(TAG, "setTalkingSession id " + sessionId);
		if ((mGrantedSessions.containsKey(sessionId)) && (canTalk(sessionId))) {
			if (mTalkingSession != sessionId) {
				
				IPocSession takingSession = getSession(sessionId);
				if (takingSession == null) {
					MLog.d(TAG, "mySession == null");
				} else {
					MLog.d(
							TAG,
							"mySession.getPocTalkState() "
									+ takingSession.getPocTalkState());
				}
				if ((takingSession != null)
						&& (takingSession.getPocTalkState() == PocTalkState.GRANTED)) {
					// The previous talker gives up its grant: it moves from granted to releasing,
					// and the releasing sweep re-sends the release in 1 s if the server has not
					// answered.
					IPocSession currentTakenSession = getSession(mTalkingSession);
					if (currentTakenSession != null) {
						MLog.e(TAG,
								"setTalkingSession release sessionid "
										+ currentTakenSession.getId());
						currentTakenSession.releaseTBCP();
						currentTakenSession.enableTalk(false);
						synchronized (lock) {
							mGrantedSessions.remove(currentTakenSession.getId());
							mReleasingSessions.put(currentTakenSession.getId(),System.currentTimeMillis());
						}
						mHandle.sendEmptyMessageDelayed(
								EVENT_CLEAR_RELEASING_SESSION, 1000L);
						// notifyState derives the event from map membership, so the old session
						// now reports IDLE unless it is requesting, listening or taken.
						notifyState(currentTakenSession.getId(), 0L);
					}
					// Listening is turned off before talk is enabled, so the device never listens
					// and talks at the same time.
					disableListen();

					takingSession.enableTalk(true);
					// The field is set before the message is posted, so the handler reads the new
					// id and reports TALKING.
					this.mTalkingSession = sessionId;
					notifyState(mTalkingSession, 0);
					return true;
				}

			} else {
				// Already in talking
				IPocSession currentTakenSession = getSession(sessionId);
				if ((currentTakenSession != null)
						&& (currentTakenSession.getPocTalkState() == PocTalkState.GRANTED)) {
					disableListen();

					currentTakenSession.enableTalk(true);
					notifyState(mTalkingSession, 0);
					return true;
				}
			}
		} else {
			// canTalk(-1) is false, so -1 always lands in this branch, which works as "stop
			// talking".
			if (sessionId == -1) {
				IPocSession currentSession = getSession(mTalkingSession);
				if (currentSession != null) {
					MLog.e(TAG,
							"setTalkingSession 2 release sessionid "
									+ currentSession.getId());
					currentSession.releaseTBCP();
					currentSession.enableTalk(false);
					synchronized (lock) {
						mReleasingSessions.put(currentSession.getId(),System.currentTimeMillis());
					}
					notifyState(currentSession.getId(), 0L);
				}
				mTalkingSession = -1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Floor policy: never while a cellular call is active, never for a chat group whose TB
	 * priority is 0, and otherwise allowed: the lock or primary session, or a primary or lock
	 * session that holds the floor (GRANTED), is only logged. A session that getSession cannot
	 * find falls through and is allowed.
	 */
	public boolean canTalk(long sessionId) {
		// -1 is the no-session value used throughout, so it can never take the floor.
		if (sessionId == -1) {
			return false;
		}
		long primarySessionId = getPrimarySessionId();
		long lockSessionId = getLockSessionId();
		MLog.i(TAG, "session  sessionId = " + sessionId + "primaryId = "
				+ primarySessionId);

		// Any non-idle cellular state, ringing or off-hook, blocks the floor.
		if (!isExistNormalCall()) {
			IPocSession requestSession = getSession(sessionId);
			MLog.i(TAG, "canTalk: requestSession = " + requestSession);
			if(requestSession!=null){
				MLog.i(TAG, "canTalk: pro=="+requestSession.getPocTBPriority());
				if (requestSession != null && PocSessionType.chat.equals(requestSession
						.getSessionType()) && requestSession.getPocTBPriority()==0) {
					MLog.i(TAG, " chat group request priority is 0 ");
					return false;
				} else {
					
					if (sessionId == lockSessionId) {
						MLog.i(TAG, "session is lock ");
						return true;
					}
					if (sessionId == primarySessionId) {
						MLog.i(TAG, "session is primary ");
						return true;
					} else {
						IPocSession lockSession = getSession(lockSessionId);
						IPocSession primarySession = getSession(primarySessionId);
						
						if (((primarySession != null) && 
								(primarySession.getPocTalkState() == PocTalkState.GRANTED)) 
								|| ((lockSession != null) && 
								(lockSession.getPocTalkState() == PocTalkState.GRANTED))) {
							MLog.i(TAG, "primary session is granted or taken ");
							return true;
						}
					}
				}
			}
		} else {
			MLog.i(TAG, "can not talk when the normal call exist and priority session is 0");
			return false;
		}
		return true;
	}

	/**
	 * Walks the NSQ in-call sessions and asks the call service to update any INCALL session that
	 * reports trouble. A ClassCastException from one session skips only that session, and the loop
	 * carries on.
	 */
	public void checkSessionsTbcp(){
		MLog.i(TAG, "checkSessionsTbcp");
		List<IPocSession> inCallSessions = mNsqMainManagerService.getInCallSessions();
		if(inCallSessions != null){
			for(IPocSession session : inCallSessions){
				if(session == null){
					continue;
				}
				try{
					if(session.getPocInviteState()==PocInviteState.INCALL){
						if(session.isSessionInTrouble()){
							NgnEngine.getInstance().getCallService().updateSession(session.getId());
						}
					}
				}catch (ClassCastException e){
					continue;
				}
			}
		}
	}

	/**
	 * Decides whether a session may be heard. -1, a talking session or a cellular call refuses it.
	 * A session already in mTakenSessions may always be heard. Otherwise, the lock session may be
	 * heard, an INCALL lock session silences every other session, the primary session is refused
	 * while any in-call session is GRANTED, and any other session is refused while the primary
	 * session is GRANTED or TAKEN.
	 */
	public boolean canListen(long sessionId) {
		if (sessionId == -1)
			return false;
		if (mTalkingSession != -1) {
			return false;
		}
		List<IPocSession> sessions = NgnEngine.getInstance().getCallService()
				.getInCallSessions();
		long primarySessionId = getPrimarySessionId();
		long lockSessionId = getLockSessionId();
		if (!isExistNormalCall()) {
			if (!mTakenSessions.containsKey(sessionId)) {
				MLog.i(TAG, "session sessionId = " + sessionId);
				if (sessionId == lockSessionId) {
					MLog.i(TAG, "session is lock session ");
					return true;
				}
				IPocSession lockSession = getSession(lockSessionId);
				if ((lockSession != null)
						&& (lockSession.getPocInviteState() == PocInviteState.INCALL)) {
					return false;
				}
				if (sessionId == primarySessionId) {
					for (int i = 0; i < sessions.size(); i++) {

						if (sessions.get(i).getPocTalkState() == PocTalkState.GRANTED) {
							MLog.i(TAG, "other session is granted");
							return false;
						}
					}

				} else {
					IPocSession primarySession = getSession(primarySessionId);
					if ((primarySession != null)
							&& ((primarySession.getPocTalkState() == PocTalkState.GRANTED) || (PocTalkState.TAKEN == primarySession
									.getPocTalkState()))) {
						MLog.i(TAG, "primary session is granted or taken");
						return false;
					}
				}
			} else {
				return true;
			}
		} else {
			MLog.i(TAG,
					"can not listene when the normal call exist and priority session is 0");
			return false;
		}
		return true;
	}

	@Override
	public boolean setListenSession(long sessionId) {
		MLog.d(TAG, "setListenSession id = " + sessionId);
		boolean taken = false;
		boolean listen = false;
		synchronized (lock) {
			// Both flags are read together under the lock so they come from one consistent view of
			// the maps.
			taken =mTakenSessions.containsKey(sessionId);
			listen = mListeningSessions.containsKey(sessionId);
		}
		MLog.d(TAG, "setListenSession Taken = " + taken + ",listen:"+listen);
		IPocSession mySession = getSession(sessionId);
		if (mySession != null
				&& PocSessionType.dual == mySession.getSessionType()) {
			mySession.enableListen(true);
			synchronized (lock) {
				mListeningSessions.put(sessionId, System.currentTimeMillis());
			}
			return true;
		}
		
		if (!(taken)) {
			return false;
		}
		
		if (listen) {
			if (mySession != null
					&& (mySession.getPocTalkState() == PocTalkState.TAKEN)) {
				mySession.enableListen(true);
				MLog.d(TAG, "setListenSession id = " + sessionId);
				notifyState(sessionId, 0L);
				return true;
			}
		}else{
			if (mySession != null
					&& (mySession.getPocTalkState() == PocTalkState.TAKEN)) {
				disableListen();
				mySession.enableListen(true);
				synchronized (lock) {
					mListeningSessions.put(sessionId, System.currentTimeMillis());
				}
				fireSessionEvent(sessionId, TBCPEventType.LISTENING);
				return true;
			}
		}
		return false;
	}

	/**
	 * Guards the four session maps. Field initializers run at construction, so it exists before
	 * any method can be called.
	 */
	private Object lock = new Object();

	/**
	 * Reads the platform call state through NgnEngine's context, so that context must be
	 * available.
	 */
	public static boolean isExistNormalCall() {
		TelephonyManager telephonyManager = (TelephonyManager) NgnEngine
				.getInstance().getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
	}

	/**
	 * Null until the handler thread runs; notifyState and every timer post dereference it.
	 */
	private Handler mHandle = null;

	/**
	 * Does nothing once mHandle exists. Looper.prepare must come before new Handler() so the
	 * handler binds to this thread's looper, and Looper.loop then blocks, dispatching every
	 * message on this one thread, so the timers below never run concurrently with each other.
	 */
	private void starthandler() {
		if (mHandle == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					mHandle = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							MLog.d(TAG, "handle Message " + msg.what);
							switch (msg.what) {
							// Granted sweep. The map is copied under the lock and then walked
							// without it, because releaseTBCP and notifyState call into other
							// code. After the first change it re-posts itself at once and returns,
							// so each pass handles one session on a fresh copy. If nothing
							// changed, it polls again in 1 s. Example: granted at 0, first sweep
							// at 2000 (posted by requestTalk), 3000 is not over 3000, and the
							// release goes out at about 4000.
							case EVENT_CLEAR_GRANTED_SESSION:
								long currentTime = System.currentTimeMillis();
								if ((mGrantedSessions == null)
										|| (mGrantedSessions.size() == 0)) {
									// An empty map ends the polling without a re-post; requestTalk
									// and the grant handlers restart it.
									return;
								}
								Set<Map.Entry<Long, Long>> grantLists = null;
								synchronized (lock) {
									Set<Map.Entry<Long, Long>> grantSets = mGrantedSessions.entrySet();
									if (grantSets != null && grantSets.size()!=0){
										grantLists = new HashSet<Map.Entry<Long, Long>>();
										grantLists.addAll(grantSets);
									}
								}
								
								if(grantLists != null){
									for (Map.Entry<Long, Long> entry : grantLists) {

										long sessionId = entry.getKey();
										long grantedTime = entry.getValue();
										// The session being talked on keeps its grant however long
										// it has held it.
										if (sessionId == mTalkingSession) {
											continue;
										}
										IPocSession grantSession = getSession(sessionId);
										if (grantSession == null) {
											synchronized (lock) {
												mGrantedSessions
														.remove(sessionId);
											}
											mHandle.sendEmptyMessage(EVENT_CLEAR_GRANTED_SESSION);
											return;
										} else {
											// A session no longer GRANTED, for example taken or
											// idled by the server, is simply dropped and
											// re-published.
											if (grantSession
													.getPocTalkState() == PocTalkState.GRANTED) {

												// a granted session that is not talking is released after 3 s
												if ((currentTime - grantedTime) > 3000L) {
													MLog.d(TAG,
															"clearGrantedSession");
													grantSession
															.releaseTBCP();
													synchronized (lock) {
														mReleasingSessions
																.put(sessionId,
																		currentTime);
														mGrantedSessions
																.remove(sessionId);
													}
													mHandle.sendEmptyMessage(EVENT_CLEAR_GRANTED_SESSION);
													notifyState(sessionId, 0L);
													return;
												}
											} else {
												synchronized (lock) {
													mGrantedSessions
															.remove(sessionId);
												}
												mHandle.sendEmptyMessage(EVENT_CLEAR_GRANTED_SESSION);
												notifyState(sessionId, 0L);
												return;
											}
										}

									}
									mHandle.sendEmptyMessageDelayed(
											EVENT_CLEAR_GRANTED_SESSION, 1000);
								}
								break;
							// Releasing sweep. A session already IDLE is dropped and re-published.
							// One not yet IDLE gets enableTalk(false) and releaseTBCP again on
							// each pass, every 2 s. Example: releaseTalk posts the first pass at
							// 500 ms; resends follow at 500, 2500, 4500, 6500 and 8500, and at
							// about 10500 the age exceeds 10000, so the session is forced IDLE
							// locally and IDLE is fired.
							case EVENT_CLEAR_RELEASING_SESSION:

								currentTime = System.currentTimeMillis();
								if ((mReleasingSessions == null)||(mReleasingSessions.size() == 0)) {
									MLog.i(TAG, "mReleasingSessions is empty");
									return;
								}
								Set<Map.Entry<Long, Long>> releasingLists = null;
								synchronized (lock){
									Set<Map.Entry<Long, Long>> releasingSets = mReleasingSessions.entrySet();
									if (releasingSets != null && releasingSets.size()!=0){
										releasingLists = new HashSet<Map.Entry<Long, Long>>();
										releasingLists.addAll(releasingSets);
									}
								}
								
								if(releasingLists != null){
									for (Map.Entry<Long, Long> entry : releasingLists) {

										long sessionId = entry.getKey();
										long releasingTime = entry.getValue();
										IPocSession releasingSession = getSession(sessionId);
										if (releasingSession == null) {
											synchronized (lock) {
												mReleasingSessions
														.remove(sessionId);
											}
											mHandle.sendEmptyMessage(EVENT_CLEAR_RELEASING_SESSION);
											return;
										}
										if (releasingSession
												.getPocTalkState() != PocTalkState.IDLE) {
											// give up waiting for the release after 10 s
											if ((currentTime - releasingTime) > 10000L) {
												synchronized (lock) {
													mReleasingSessions
															.remove(sessionId);
												}
												mHandle.sendEmptyMessage(EVENT_CLEAR_RELEASING_SESSION);
												releasingSession
														.setPocTalkState(PocTalkState.IDLE);
												releasingSession
														.enableTalk(false);
												fireSessionEvent(sessionId,
														TBCPEventType.IDLE);
												return;
											} else {
												MLog.e(TAG,
														"EVENT_CLEAR_RELEASING_SESSION release sessionid "
																+ releasingSession
																		.getId());
												releasingSession
														.enableTalk(false);
												releasingSession.releaseTBCP();
											}

										} else {
											synchronized (lock) {
												mReleasingSessions
														.remove(sessionId);
											}
											mHandle.sendEmptyMessage(EVENT_CLEAR_RELEASING_SESSION);
											releasingSession.enableTalk(false);
											notifyState(sessionId, 0L);
											return;
										}
									}
								}
								mHandle.sendEmptyMessageDelayed(EVENT_CLEAR_RELEASING_SESSION, 2000);
								break;
							// Derives one event from map membership with this priority:
							// requesting, listening, talking, taken, granted, otherwise IDLE.
							case EVENT_NOTIFY_TALK_STATE:
								long sessionId = ((Long) (msg.obj)).longValue();
								if (sessionId == mRequestingSessionId) {
									fireSessionEvent(sessionId,TBCPEventType.REQUESTING);
								} else if (mListeningSessions.containsKey(sessionId)) {
									fireSessionEvent(sessionId,
											TBCPEventType.LISTENING);
								} else if (sessionId == mTalkingSession) {
									fireSessionEvent(sessionId,
											TBCPEventType.TALKING);
								} else if (mTakenSessions.containsKey(sessionId)) {
									fireSessionEvent(sessionId,
											TBCPEventType.TAKEN);
								} else if (mGrantedSessions
										.containsKey(sessionId)) {
									fireSessionEvent(sessionId,
											TBCPEventType.GRANTED);
								} else {
									fireSessionEvent(sessionId,
											TBCPEventType.IDLE);
								}
								break;

							// Request retry loop. While the session exists it re-sends requestTBCP
							// about once a second until the request is older than 5 s, then fires
							// DENY with reason -1. When getSession returns null the loop stops
							// without re-posting.
							case EVENT_REQUESTING_RETRY:
								MLog.d(TAG, "EVENT_REQUESTING_RETRY");

								IPocSession session = null;
								session = PocTalkManager.this
										.getSession(mRequestingSessionId);
								MLog.i(TAG, "handleMessage: " + session);
								if (session != null) {
									// a request is denied after 5 s without answer
									if ((System.currentTimeMillis() - mRequestingTime) > 5000L) {
										if (session != null) {
											session.setDenyReasonCode(-1);
										}
										fireSessionEvent(
												mRequestingSessionId,
												TBCPEventType.DENY);
										// mRequestingSessionId is cleared right after this call
										// and before the delayed message is handled, so the
										// follow-up reports the map-derived state, not REQUESTING.
										notifyState(mRequestingSessionId, 1000L);
										MLog.d(TAG,
												"XXX requestTalkTimerout mRequestingSessionId");
										mRequestingSessionId = -1;
									}

									else {
										// While an earlier release of the same session is still
										// pending, no request goes out; the loop only keeps
										// polling until the releasing entry is cleared.
										if (!(mReleasingSessions.containsKey(mRequestingSessionId))) {
											MLog.i(TAG, "handleMessage: is request");
											session.requestTBCP();
										}
										mHandle.sendEmptyMessageDelayed(
												EVENT_REQUESTING_RETRY, 1000L);
									}
								}
								break;
							}
						}
					};
					Looper.loop();
				}
			}).start();
		}
	}


	
	/**
	 * The state is computed when the handler runs, not when this is called, so it reflects the
	 * maps at that later moment.
	 */
	public void notifyState(long sessionId, long delayMillisecond) {
		if (delayMillisecond == 0) {
			mHandle.sendMessage(mHandle.obtainMessage(
					EVENT_NOTIFY_TALK_STATE, Long.valueOf(sessionId)));
		} else {
			mHandle.sendMessageDelayed(mHandle.obtainMessage(
					EVENT_NOTIFY_TALK_STATE, Long.valueOf(sessionId)),
					delayMillisecond);
		}
	}
	
	@Override
	public boolean stop() {
		return false;
	}

	@Override
	public boolean requestTalk(long sessionId) {
		MLog.i(TAG, "requestTalk sessionId " + sessionId);
		if (sessionId < 0) {
			return false;
		}
		if (canTalk(sessionId)) {
			IPocSession requestSession = getSession(sessionId);
			MLog.i(TAG, "requestTalk: " + requestSession);
			if (requestSession == null) {
				return false;
			}
			boolean isDuplex = PocSessionType.dual.equals(requestSession
					.getSessionType());
			if (isDuplex) {
				requestSession.setPocTalkState(PocTalkState.GRANTED);
				requestSession.setLastTBCPEvent(TBCPEventType.GRANTED);
				synchronized (lock) {
					mTakenSessions.remove(sessionId);
					mGrantedSessions.put(sessionId, System.currentTimeMillis());
				}
				if (!mHandle.hasMessages(EVENT_CLEAR_GRANTED_SESSION)) {
					mHandle.sendEmptyMessageDelayed(EVENT_CLEAR_GRANTED_SESSION, 2000);
				}
				fireSessionEvent(sessionId, TBCPEventType.GRANTED);
				return true;
			} else {
				// A repeated request for the session already requesting first releases it. Because
				// that puts the session in mReleasingSessions, the check below takes the 100 ms
				// wait path. The retry loop then holds the new request until an IDLE for the
				// session clears the releasing entry and fires the retry at once.
				if (mRequestingSessionId == sessionId) {
					MLog.e(TAG, "requestTalk release sessionid "
							+ requestSession.getId());
					requestSession.releaseTBCP();
					synchronized (lock) {
						mReleasingSessions.put(mRequestingSessionId, System.currentTimeMillis());
					}
					notifyState(mRequestingSessionId, 0);
				}

				// A session that already holds the floor only has its state re-published and sends
				// no new request.
				if (mGrantedSessions.containsKey(sessionId)) {
					MLog.e(TAG, "session is already in talking ");
					notifyState(sessionId, 0L);
					return true;
				}

				// There is one retry timer, so it follows only the latest requesting session; an
				// earlier request on another id stops being retried.
				if (mHandle.hasMessages(EVENT_REQUESTING_RETRY)) {
					mHandle.removeMessages(EVENT_REQUESTING_RETRY);
				}

				if (mReleasingSessions.containsKey(sessionId)) {
					MLog.i(TAG, "waiting session released ");
					mHandle.sendEmptyMessageDelayed(EVENT_REQUESTING_RETRY,100L);
				} else {
					requestSession.requestTBCP();
					mHandle.sendEmptyMessageDelayed(EVENT_REQUESTING_RETRY, 1000L);
				}
				// The request time set here starts the 5 s deny window, and the posted state
				// reports REQUESTING.
				mRequestingSessionId = sessionId;
				mRequestingTime = System.currentTimeMillis();
				notifyState(sessionId, 0L);
				MLog.i(TAG, "requestTalk: ");
				return true;
			}
		} else {
			MLog.i(TAG, "talk is forbidden");
			IPocSession requestSession = getSession(sessionId);
			if (requestSession != null) {
				requestSession.setDenyReasonCode(-1);
			}
			fireSessionEvent(sessionId, TBCPEventType.DENY);
			notifyState(sessionId, 1000L);
			return false;
		}
	}

	@Override
	public long getPrimarySessionId() {
		return mPrimarySessionId;
	}

	@Override
	public void setPrimarySessionId(long id) {
		this.mPrimarySessionId = id;
	}

	@Override
	public long getTalkingSessionId() {
		return mTalkingSession;
	}

	@Override
	public boolean disableListen() {
		Set<Map.Entry<Long, Long>> l_ListeningTemp = null;
		synchronized (lock) {
			Set<Map.Entry<Long, Long>> listeningSets = mListeningSessions.entrySet();
			if(listeningSets != null && listeningSets.size()!=0){
				l_ListeningTemp = new HashSet<Map.Entry<Long, Long>>();
				l_ListeningTemp.addAll(listeningSets);
				
			}
			mListeningSessions.clear();
		}
		
		if(l_ListeningTemp != null){
			for (Map.Entry<Long, Long> entry: l_ListeningTemp) {
				long sessionId = entry.getKey();
				IPocSession listeningSession = getSession(sessionId);
				if (listeningSession != null) {
					listeningSession.enableListen(false);
					
				}
			}
		}
		
		return true;
		
	}

	@Override
	public boolean releaseTalk(long sessionId) {
		MLog.i(TAG, "releaseTalk sessionId " + sessionId);

		IPocSession releasingSession = getSession(sessionId);
		boolean isRequesting = false;
		if (sessionId == mRequestingSessionId) {
			isRequesting = true;
			MLog.e(TAG, "XXX release talk mRequestingSession is "
					+ mRequestingSessionId);
		}
		if ((releasingSession == null)
				|| (releasingSession.getPocTalkState() != PocTalkState.TAKEN)) {
			if (!mReleasingSessions.containsKey(sessionId)) {
				MLog.e(TAG, "releaseTalk sessionid " + releasingSession + " isRequesting = " + isRequesting);
				if ((releasingSession != null) || isRequesting) {
					if (isRequesting) {
						mRequestingSessionId = -1;
						mHandle.removeMessages(EVENT_REQUESTING_RETRY);
					}
					if (releasingSession != null) {
						if (!PocSessionType.dual.equals(releasingSession
								.getSessionType())) {
							releasingSession.enableTalk(false);
							releasingSession.releaseTBCP();
						} else {
							if (mTalkingSession == sessionId) {
								mTalkingSession = -1;
							}
							releasingSession.setPocTalkState(PocTalkState.IDLE);
							releasingSession.setLastTBCPEvent(TBCPEventType.IDLE);
							releasingSession.enableTalk(false);
						}

					}
					// Starts the releasing sweep after 500 ms unless one is already queued, so
					// repeated releases share one timer.
					if (!mHandle.hasMessages(EVENT_CLEAR_RELEASING_SESSION)) {
						mHandle.sendEmptyMessageDelayed(
								EVENT_CLEAR_RELEASING_SESSION, 500L);
					}

					synchronized (lock) {
						mGrantedSessions.remove(sessionId);
					}
					if (releasingSession != null) {
						MLog.d(TAG,
								"releasingSession.getPocTalkState() "
										+ releasingSession
												.getPocTalkState());
						if (releasingSession.getPocTalkState() == PocTalkState.IDLE) {
							notifyState(sessionId, 0L);
						} else {
							synchronized (lock) {
								mReleasingSessions.put(sessionId, System.currentTimeMillis());
							}
							
							MLog.d(TAG, "mTalkingSession " + mTalkingSession
									+ " releaseing id " + sessionId);
							if (mTalkingSession == sessionId) {
								mTalkingSession = -1;
							}
							notifyState(sessionId, 0L);
						}
					}
					return true;
				} else {
					return false;
				}
			} else {
				if (isRequesting) {
					mRequestingSessionId = -1;
					mHandle.removeMessages(EVENT_REQUESTING_RETRY);
				}
				notifyState(sessionId, 0L);
				if (!mHandle.hasMessages(EVENT_CLEAR_RELEASING_SESSION)) {
					mHandle.sendEmptyMessageDelayed(EVENT_CLEAR_RELEASING_SESSION,500L);
				}
				MLog.e(TAG,
						"mReleasingSessions has contain thie session ,isRequesting?"
								+ isRequesting);
				return true;
			}
		} else {
			synchronized (lock) {
				mReleasingSessions.remove(sessionId);
					MLog.i(TAG, "mReleasingSessions = "	+ mReleasingSessions);
			}
			return true;
		}
	}

	@Override
	public void setLockSessionId(long id) {
		this.mLockSessionId = id;
		disableListen();
		computeListening();
	}

	@Override
	public long getLockSessionId() {
		return mLockSessionId;
	}

	@Override
	public void registerObserver(long sessionId, PocTalkObserver observer) {
		MLog.i(TAG, "regierSessionobserver " + sessionId);
		synchronized (mObservers) {

			if (mObservers != null) {
				List<PocTalkObserver> observers = mObservers.get(sessionId);
				if (observers == null) {
					observers = new ArrayList<PocTalkObserver>();
				}
				observers.add(observer);
				mObservers.put(sessionId, observers);
			}

		}
	}

	@Override
	public void unRegisterObserver(PocTalkObserver observer) {

		synchronized (mObservers) {
			if (mObservers.size() > 0) {
				Set<Map.Entry<Long, List<PocTalkObserver>>> observers = mObservers.entrySet();
				Set<Map.Entry<Long, List<PocTalkObserver>>> newObservers = null;
				if(observers != null && observers.size()!=0){
					newObservers = new HashSet<Map.Entry<Long, List<PocTalkObserver>>>();
					newObservers.addAll(observers);
					
				}
				if(newObservers != null){
					for (Map.Entry<Long, List<PocTalkObserver>> entry: newObservers) {
						Long key = entry.getKey();
						List<PocTalkObserver> value = entry.getValue();
						if (value != null) {
							value.remove(observer);
							if(key != null){
								if (value.size() == 0) {
									mObservers.remove(key);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void unRegisterObserver(long sessionId, PocTalkObserver observer) {
		MLog.i(TAG, "unRegierSessionobserver " + sessionId);
		synchronized (mObservers) {
			List<PocTalkObserver> observers = null;
			if (sessionId != -1L) {
				observers = mObservers.get(sessionId);
			}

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
	 * Records the event on the session and in sessionTalkState, then calls the -1 observers before
	 * the per-session ones. The calls run while holding the mObservers monitor, so handleTalk must
	 * not add or remove observers in the list being walked.
	 */
	protected void fireSessionEvent(long sessionId, TBCPEventType mTBCPEventType) {
		MLog.i(TAG, "fireSessionEvent sessionId = " + sessionId + " event = "
				+ mTBCPEventType);
		IPocSession mySession = getSession(sessionId);
		if (mySession != null) {
			mySession.setLastTBCPEvent(mTBCPEventType);
		}
		sessionTalkState.put(sessionId, mTBCPEventType);
		if (mTBCPEventType == TBCPEventType.REQUESTING) {
			IPocSession mNsqSession = mNsqMainManagerService
					.getSession(sessionId);
			if (mNsqSession != null) {
				mNsqSession.setLastTBCPEvent(mTBCPEventType);
			}
		}
		synchronized (mObservers) {
			List<PocTalkObserver> observers = mObservers.get(-1L);
			MLog.i(TAG, "fireSessionEvent INVALIDID :observerList = "+ observers);
			if (observers != null) {
				for (PocTalkObserver mPocSessionObserver : observers) {
					MLog.i(TAG, "fireSessionEvent: "+mPocSessionObserver);
					mPocSessionObserver.handleTalk(sessionId, mTBCPEventType);
				}
			}

			List<PocTalkObserver> observerList = mObservers.get(sessionId);
			MLog.i(TAG, "fireSessionEvent observerList = "+ observerList);
			if (observerList != null) {
				for (PocTalkObserver mPocSessionObserver : observerList) {
					mPocSessionObserver.handleTalk(sessionId, mTBCPEventType);
				}
			}
		}

	}

	@Override
	public void releaseAllGrantedTalk() {
		synchronized (mGrantedSessions) {
			// iterate over a copy, releaseTalk removes entries from mGrantedSessions
			for (long sessionId : new ArrayList<Long>(mGrantedSessions.keySet())) {
				releaseTalk(sessionId);
			}

		}
	}

	/**
	 * Applies a SIP floor event. Only sessions whose class is exactly NgnPocSession are handled;
	 * anything else returns false. That class check is what lets the casts below hold. The current
	 * talker is looked up once, before the switch, and is compared by identity in the idle and
	 * revoke cases.
	 */
	public boolean handleTBCP(TbcpEvent tbcpEvent) {
		sip_tbcp_type_t tbcpType = tbcpEvent.getTbcpType();
		SipSession session = tbcpEvent.getBaseSession();

		long sessionId;

		if (session != null) {
			MLog.i(TAG, "TbcpEvent: " + tbcpType + "   session.getId() = "
					+ session.getId());
		} else {
			MLog.e(TAG, "getBaseSession null");
			return false;
		}
		sessionId = session.getId();
		IPocSession mySession =  NgnInviteSession.getSession(sessionId);
		
		if (mySession == null || !(mySession.getClass() == NgnPocSession.class)) {
			return false;
		}
		((NgnPocSession) mySession).notifyRtcpDataReceived();

		IPocSession talkingSession = NgnInviteSession.getSession(this.mTalkingSession);
		
		if (mySession != null && mySession instanceof NgnPocSession) {
			((NgnPocSession) mySession).notifyRtcpDataReceived();
		}

		switch (tbcpType) {
		case sip_tbcp_idle:

			if (mySession == null) {
				MLog.e(TAG, "rcv sip_tbcp_idle, mySession == null");
				return false;
			}
			
			((NgnPocSession) mySession).setRequestTrytime(0);
			// A repeated IDLE, on a session that is not requesting and whose last event was
			// already IDLE, only switches the media paths off and publishes nothing.
			if ((mRequestingSessionId != sessionId)
					&& (mySession.getLastTBCPEvent() == TBCPEventType.IDLE)) {
				MLog.i(TAG, "mRequestingSessionId = " + mRequestingSessionId
						+ "  sessionId = " + sessionId);
							
				mySession.enableTalk(false);
				mySession.enableListen(false);
				return true;
			}
			MLog.i(TAG, "remove session from release id = " + sessionId);
			synchronized (lock) {
				mGrantedSessions.remove(sessionId);
				mTakenSessions.remove(sessionId);
				mReleasingSessions.remove(sessionId);
				mListeningSessions.remove(sessionId);
				MLog.i(TAG, "mReleasingSessions = " + mReleasingSessions);
			}
			mySession.setPocTalkState(PocTalkState.IDLE);
			mySession.setLastTBCPEvent(TBCPEventType.IDLE);
			mySession.enableTalk(false);
			
			if(talkingSession == mySession){
				mTalkingSession = -1;
			}

			mySession.enableListen(false);
			
			if(mTalkingSession == sessionId){
				mTalkingSession = -1;
			}
			
			// For the requesting session, the IDLE just cleared its releasing entry, so firing the
			// pending retry now sends the new request at once instead of publishing IDLE.
			if ((mRequestingSessionId != -1) && (mRequestingSessionId == sessionId)) {
				if (mHandle.hasMessages(EVENT_REQUESTING_RETRY)) {
					mHandle.removeMessages(EVENT_REQUESTING_RETRY);
					mHandle.sendEmptyMessage(EVENT_REQUESTING_RETRY);
				}
			} else {
				
		
				fireSessionEvent(sessionId, TBCPEventType.IDLE);
				computeListening();
			}
			break;

		// Server refused a request. A deny arriving after the session was taken is ignored. Since
		// that case has already returned, DENY is fired only when the last event was REQUESTING.
		// Any reason code other than 1 also stops an active listener and picks another session.
		// The session is left TAKEN, with its talker details kept, if it was listening, and IDLE
		// otherwise.
		case sip_tbcp_deny:
			MLog.e(TAG, "sip_tbcp_deny");
			if (sessionId == mRequestingSessionId) {
				mRequestingSessionId = -1;
				mHandle.removeMessages(EVENT_REQUESTING_RETRY);
				MLog.e(TAG, "mRequestingSession is " + mRequestingSessionId);
			}

			if (mySession != null) {
				mySession.setDenyReasonCode(tbcpEvent.getDenyReasonCode());
			}
			TBCPEventType lastTbcpEvent = mySession.getLastTBCPEvent();
			MLog.e(TAG, "lastTbcpEvent is  " + lastTbcpEvent);
			if (lastTbcpEvent == TBCPEventType.TAKEN) {
				MLog.i(TAG, "receive deny but last tbcp is taken so discut");
				return true;
			}
			
			boolean isListening = mListeningSessions.containsKey(sessionId);
			
			// mRequestingSessionId was cleared above if it was this session, so a non -1 value
			// here means some other session is still requesting.
			if ((mRequestingSessionId != -1)
					|| (lastTbcpEvent != TBCPEventType.DENY && lastTbcpEvent != TBCPEventType.IDLE)) {
				if (lastTbcpEvent == TBCPEventType.REQUESTING || lastTbcpEvent == TBCPEventType.TAKEN) {
					fireSessionEvent(sessionId, TBCPEventType.DENY);
				}
				
				MLog.e(TAG, "DenyReasonCode is  " + (int) tbcpEvent.getDenyReasonCode());
				if (tbcpEvent.getDenyReasonCode() != 1) {
					MLog.e(TAG, "isListening=" + isListening);
					if (isListening) {
						if (mySession != null) {
							mySession.enableListen(false);
						}

						synchronized (lock) {
							mListeningSessions.remove(sessionId);
						}
						if(mTalkingSession == sessionId){
							mTalkingSession = -1;
						}
						fireSessionEvent(sessionId, TBCPEventType.IDLE);
						computeListening();
					}
				}
				notifyState(sessionId, 1000L);
			}

			mySession.setLastTBCPEvent(TBCPEventType.DENY);

			if (isListening) {
				((NgnPocSession) mySession)
						.setPocTalkState(
								PocTalkState.TAKEN,
								((NgnPocSession) mySession)
										.getPocTakenUriObject(),
								((NgnPocSession) mySession)
										.getPocTakenUserName());
			} else {
				mySession.setPocTalkState(PocTalkState.IDLE);
			}

			break;
		// A duplicate grant is ignored. A grant that answers this session's request moves it from
		// taken to granted and starts the granted sweep. An unsolicited grant is handed straight
		// back with releaseTBCP, and IDLE is published.
		case sip_tbcp_granted:
			((NgnPocSession) mySession).setRequestTrytime(0);
			if (mySession.getPocTalkState() == PocTalkState.GRANTED) {
				return true;
			}
			if (sessionId == mRequestingSessionId) {
				mRequestingSessionId = -1;
				mHandle.removeMessages(EVENT_REQUESTING_RETRY);
				MLog.e(TAG, "mRequestingSession is " + mRequestingSessionId);
				mySession.setPocTalkState(PocTalkState.GRANTED);
				mySession.setLastTBCPEvent(TBCPEventType.GRANTED);
				synchronized (lock) {
					mTakenSessions.remove(sessionId);
					mGrantedSessions.put(sessionId, System.currentTimeMillis());
				}
				if (!mHandle.hasMessages(EVENT_CLEAR_GRANTED_SESSION)) {
					mHandle.sendEmptyMessageDelayed(EVENT_CLEAR_GRANTED_SESSION, 2000);
				}
				fireSessionEvent(sessionId, TBCPEventType.GRANTED);
			} else {
				
				synchronized (lock) {
					mReleasingSessions.put(sessionId, System.currentTimeMillis());
				}
				
				if (mySession != null) {
					MLog.e(TAG, "release sessionid " + mySession.getId());
					mySession.releaseTBCP();
				}
				if (!mHandle.hasMessages(EVENT_CLEAR_GRANTED_SESSION)) {
					mHandle.sendEmptyMessageDelayed(EVENT_CLEAR_GRANTED_SESSION, 2000);
				}
				fireSessionEvent(sessionId, TBCPEventType.IDLE);
			}
			break;
		// Another party has the floor. The request is cancelled, and our own talking is stopped
		// through setTalkingSession(-1). The talker's URI and name are stored for getSpeakingUri.
		// The listen-decision observer is told directly rather than through computeListening.
		case sip_tbcp_taken:
		case sip_tbcp_taken_need_ack:

			MLog.d(TAG, "sip_tbcp_taken");
			if (mySession.getPocTalkState() == PocTalkState.TAKEN) {
				return true;
			}

			if (sessionId == mRequestingSessionId) {
				mRequestingSessionId = -1;
				mHandle.removeMessages(EVENT_REQUESTING_RETRY);
				MLog.e(TAG, "mRequestingSession is " + mRequestingSessionId);
			}
			
			if (mTalkingSession == sessionId) {
				setTalkingSession(-1);
			}
			SipUri takenUri = new SipUri(tbcpEvent.getTakenCName(),
					tbcpEvent.getTakenName());
			synchronized (lock) {
				mGrantedSessions.remove(sessionId);
				mTakenSessions.put(sessionId, System.currentTimeMillis());
				
			}
			((NgnPocSession) mySession).setPocTalkState(PocTalkState.TAKEN,
					takenUri, tbcpEvent.getTakenName());
			mySession.setLastTBCPEvent(TBCPEventType.TAKEN);
			mySession.enableTalk(false);

			fireSessionEvent(sessionId, TBCPEventType.TAKEN);
			nofiyListenDecision(sessionId);
			break;
		// The server withdrew the floor: the session goes IDLE with the revoke reason stored, and
		// observers get REVOKE and then IDLE. Any taken entry is kept.
		case sip_tbcp_revoke:
			((NgnPocSession) mySession).setRequestTrytime(0);
			mySession.setPocTalkState(PocTalkState.IDLE);
			mySession.setLastTBCPEvent(TBCPEventType.REVOKE);
			mySession.setRevokeReasonCode(tbcpEvent.getRevokeReasonCode());
			synchronized (lock) {
				mGrantedSessions.remove(sessionId);
				mReleasingSessions.remove(sessionId);
				MLog.i(TAG, "mReleasingSessions = " + mReleasingSessions);
			}
			if(talkingSession == mySession){
				talkingSession.enableTalk(false);
				mTalkingSession = -1;
			}
			
			fireSessionEvent(sessionId, TBCPEventType.REVOKE);
			fireSessionEvent(sessionId, TBCPEventType.IDLE);

			break;
		// These two events only toggle the session's port-changed flag.
		case sip_tbcp_address:
			((NgnPocSession) mySession).setPortChanged(true);
			break;
		case sip_tbcp_still_alive_ack:
			((NgnPocSession) mySession).setPortChanged(false);
			break;

		}
		return true;
	}

	@Override
	public boolean handleNsqTBCP(long sessionId, TBCPMessage message) {
		MLog.d(TAG, "handleNsqTBCP " + (int) message.getTbcpType() + "ID++"
				+ sessionId);
		boolean isListening = false;
		IPocSession mySession =  getSession(sessionId);
		IPocSession talkingSession = getSession(this.mTalkingSession);
		if (mySession == null){
			MLog.i(TAG, "handleNsqTBCP mySession is null");
			return false;
		}
		mySession.notifyDataReceived();
		switch (message.getTbcpType()) {
		case 1: // granted
			if (sessionId == mRequestingSessionId) {
				mRequestingSessionId = -1;
				mHandle.removeMessages(EVENT_REQUESTING_RETRY);
				MLog.e(TAG, "XXX mRequestingSession is "
						+ mRequestingSessionId);
				synchronized (lock) {
					mTakenSessions.remove(sessionId);
					mGrantedSessions.put(sessionId, System.currentTimeMillis());	
				}
				if (!mHandle.hasMessages(EVENT_CLEAR_GRANTED_SESSION)) {
					mHandle.sendEmptyMessageDelayed(EVENT_CLEAR_GRANTED_SESSION, 2000);
				}
				MLog.i(TAG, "handleNsqTBCP: ");
				fireSessionEvent(sessionId, TBCPEventType.GRANTED);
			} else {
				// A grant for a session not requesting and not granted is handed back at once. A
				// grant for an already granted session is only logged.
				if (!(mGrantedSessions.containsKey(sessionId))) {
					synchronized (lock) {
						mReleasingSessions.put(sessionId, System.currentTimeMillis());		
					}
				
					if (mySession != null) {
						MLog.e(TAG, "release sessionid for not requesting session"
										+ mySession.getId());
						mySession.releaseTBCP();
					}
					if (!mHandle.hasMessages(EVENT_CLEAR_GRANTED_SESSION)) {
						mHandle.sendEmptyMessageDelayed(
								EVENT_CLEAR_GRANTED_SESSION, 2000);
					}
					fireSessionEvent(sessionId, TBCPEventType.IDLE);
				} else {
					MLog.e(TAG, "already in granted" + sessionId);
					return true;
				}
			}
			break;

		case 2: // taken
			if (sessionId == mRequestingSessionId) {
				mRequestingSessionId = -1;
				mHandle.removeMessages(EVENT_REQUESTING_RETRY);
				MLog.e(TAG, "XXX mRequestingSession is "
						+ mRequestingSessionId);
			}
			if (mTalkingSession == sessionId) {
				MLog.i(TAG, "handleNsqTBCP: isisisis");
				setTalkingSession(-1);
			}
			synchronized (lock) {
				mGrantedSessions.remove(sessionId);
				mTakenSessions.put(sessionId, System.currentTimeMillis());
			}

			mySession.enableTalk(false);
			MLog.i(TAG, "handleNsqTBCP: ");
			fireSessionEvent(sessionId, TBCPEventType.TAKEN);
			// Unlike the SIP path, the listening choice here is recomputed across all taken
			// sessions.
			computeListening();
			break;
		case 3: // deny
			fireSessionEvent(sessionId, TBCPEventType.DENY);
			notifyState(sessionId, 1000L);
			// mRequestingSessionId is cleared only after DENY has been fired.
			if (sessionId == mRequestingSessionId) {
				mRequestingSessionId = -1;
			}
			break;
		case 5: // idle
			isListening = mListeningSessions.containsKey(sessionId);
			
			MLog.i(TAG, "remove session from release id = " + sessionId);
			synchronized (lock) {
				mGrantedSessions.remove(sessionId);
				mTakenSessions.remove(sessionId);
				mReleasingSessions.remove(sessionId);
				mListeningSessions.remove(sessionId);
				MLog.i(TAG, "mReleasingSessions = " + mReleasingSessions);
			}
			
			mySession.enableTalk(false);
			
			if(talkingSession == mySession){
				mTalkingSession = -1;
			}

			mySession.enableListen(false);
			
			if(mTalkingSession == sessionId){
				
				mTalkingSession = -1;
				
			}
			
			if ((mRequestingSessionId != -1) && (mRequestingSessionId == sessionId)) {
				if (mHandle.hasMessages(EVENT_REQUESTING_RETRY)) {
					mHandle.removeMessages(EVENT_REQUESTING_RETRY);
					mHandle.sendEmptyMessage(EVENT_REQUESTING_RETRY);
				}
			} else {
				fireSessionEvent(sessionId, TBCPEventType.IDLE);
				// Only a session that was being heard triggers a new listening choice when it goes
				// idle.
				if (isListening) {
					computeListening();
				}
			}
			break;
			
		// Fires REVOKE and then the map-derived state 1 s later; the maps and the session state
		// are untouched.
		case 6: // revoke
			fireSessionEvent(sessionId, TBCPEventType.REVOKE);
			notifyState(sessionId, 1000L);
			break;
			
		}
		return true;
	}

	@Override
	public boolean hasListeningSession() {
		synchronized (mListeningSessions) {
			return (mListeningSessions.size() != 0) ? true : false;
		}
	}

	public long getRequestingSessionId() {
		return this.mRequestingSessionId;
	}

	public void setRequestingSessionId(long sessionId) {
		this.mRequestingSessionId = sessionId;
	}

	@Override
	public void computeListening() {
		MLog.d(TAG, "computeListening");

		if ((mTalkingSession != -1) || (mGrantedSessions.size() != 0)) {
			return;
		}

		if (mLockSessionId != -1) {
			if (mTakenSessions.containsKey(mLockSessionId)) {
				nofiyListenDecision(mLockSessionId);
				return;
			}else{
				if(getSession(mLockSessionId)!=null){
					return;	
				}
			}
			
		}

		if (mTakenSessions == null) {
			return;
		}

		MLog.d(TAG, "mTakenSessions.size() " + mTakenSessions.size());
		if (mTakenSessions.size() == 0) {
			return;
		}
		long sessionId = -1;
		
		Set<Map.Entry<Long, Long>> takenSet = null;
		
		synchronized (lock) {
			Set<Map.Entry<Long, Long>> takenSets = mTakenSessions.entrySet(); 
			if(takenSets != null && takenSets.size()!=0){
				takenSet = new HashSet<Map.Entry<Long, Long>>();
				takenSet.addAll(takenSets);
			}
		}
		
		PocSessionType latestType = PocSessionType.chat;
		int latestLevel = 1;
		long latestTaken = 0;
		if(takenSet != null){
			for (Map.Entry<Long, Long> entry: takenSet) {
				long id = entry.getKey();
				IPocSession session = getSession(id);
				long takenTime = entry.getValue();
				if (session != null) {

					MLog.i(TAG, "computeListening session level = "	+ session.getSessionLevel() + " session id = " + session.getId());
					PocSessionType sessionType = session.getSessionType();
					if (sessionType == PocSessionType.chat
							|| sessionType == PocSessionType.prearranged) {
						if (sessionId == -1) {
							sessionId = id;
							latestLevel = session.getSessionLevel();
							latestTaken = takenTime;
							MLog.i(TAG, "computeListening: 1," + sessionId+ "level==" + latestLevel);
						} else {
	
							if (session.getSessionLevel() > latestLevel) {
								sessionId = id;
								latestLevel = session.getSessionLevel();
								latestTaken = takenTime;
								MLog.i(TAG, "computeListening: 2," + sessionId+ "level==" + latestLevel + "getLevel=="+ session.getSessionLevel());
							} else {
	
								if (session.getSessionLevel() == latestLevel) {
									if (takenTime >= latestTaken) {
										MLog.i(TAG, "computeListening: 3," + id+ "level==" + latestLevel+ "getLevel=="+ session.getSessionLevel());
										sessionId = id;
										latestTaken = takenTime;
									}
								}
							}
						}
					} else {
						if (takenTime >= latestTaken) {
							sessionId = id;
							latestTaken = takenTime;
						}
	
					}
				}
			}
		
			if (sessionId != -1) {
				nofiyListenDecision(sessionId);
			}
		}
	}

	@Override
	public synchronized void setListenDecisionObserver(PocListenDecisionObserver listenDecision) {
		MLog.i(TAG, "setListenDecision ");
		this.mListenDecision = listenDecision;

	}

	/**
	 * notify(long) here is the observer interface's own method, not Object.notify().
	 */
	public synchronized void nofiyListenDecision(long sessionId) {
		MLog.i(TAG, "nofiyListenDecision " + sessionId);
		if (mListenDecision != null) {
			mListenDecision.notify(sessionId);
		}

	}

	@Override
	public int getDenyReason(long sessionId) {
		IPocSession session = getSession(sessionId);
		if(session == null){
			return 0;
		}
		return session.getDenyReasonCode();
	}

	@Override
	public int getRevokeReason(long sessionId) {
		IPocSession session = getSession(sessionId);
		if(session == null){
			return 0;
		}
		
		return session.getRevokeReasonCode();
	}

	@Override
	public TBCPEventType getTalkState(long sessionId) {
		MLog.i(TAG, "getTalkState session Id = " + sessionId);
		if (!sessionTalkState.containsKey(sessionId)) {
			return TBCPEventType.IDLE;
		}

		MLog.i(TAG,
				"getTalkState: " + sessionTalkState.get(sessionId));
		return sessionTalkState.get(sessionId);
	}

	
	/**
	 * Forgets a session in every map and as talker. It fires no event and leaves any pending
	 * request id in place.
	 */
	public void handleSessionRelease(long sessionId) {
		MLog.i(TAG, "handleSessionRelease " + sessionId);
		if (mTalkingSession == sessionId) {
			mTalkingSession = -1;
		}
		synchronized (lock) {
			mListeningSessions.remove(sessionId);
			mGrantedSessions.remove(sessionId);
			mTakenSessions.remove(sessionId);
			mReleasingSessions.remove(sessionId);
			MLog.i(TAG, "mReleasingSessions = " + mReleasingSessions);
		}
		
	}

	
	@Override
	public String getSpeakingUri(long sessionId) {
		if (mTakenSessions.containsKey(sessionId)) {
			IPocSession session = getSession(sessionId);
			if (session != null) {
				return session.getPocTakenUri();
			}
		}
		return null;
	}

	/**
	 * These two methods forward to the NSQ main session when one exists and otherwise do nothing.
	 */
	public void isIbs(){
		IPocSession mainSession = mNsqMainManagerService.getMainSession();
		if(mainSession != null){
			mainSession.ibs();
		}
	}
	public void unIbs(){
		IPocSession mainSession = mNsqMainManagerService.getMainSession();
		if(mainSession != null){
			mainSession.unIbs();
		}
	}

	/**
	 * Audio stopped on a session being heard. A session not listening, unknown or already IDLE is
	 * ignored. Otherwise it is dropped from every map, set IDLE with listening off, published as
	 * IDLE, and another taken session is chosen.
	 */
	public void reportAudioLost(long sessionId) {
		MLog.e(TAG, "reportAudioLost, sessionId:"+ sessionId);
		IPocSession mySession = getSession(sessionId);
		if (mListeningSessions.containsKey(sessionId)) {
			if (mySession == null) {
				MLog.e(TAG, "rcv sip_tbcp_idle, mySession == null");
				return;
			}
			if(mySession.getPocTalkState() == PocTalkState.IDLE){
				return;
			}
			boolean isListening;
			
			if (mListeningSessions.containsKey(sessionId)) {
				isListening = true;
			} else {
				isListening = false;
			}
			synchronized (lock) {
				mGrantedSessions.remove(sessionId);
				mTakenSessions.remove(sessionId);
				mReleasingSessions.remove(sessionId);
				mListeningSessions.remove(sessionId);
				MLog.i(TAG, "mReleasingSessions = " + mReleasingSessions);
			}
			mySession.setPocTalkState(PocTalkState.IDLE);

			mySession.enableListen(false);
		
			fireSessionEvent(sessionId, TBCPEventType.IDLE);
			if (isListening) {
				computeListening();
			}
		}
	}

	/**
	 * Audio arrived on a session not yet marked as listening. The session is recorded as taken now
	 * and any request on it is cancelled. A half-duplex session becomes TAKEN and the listening
	 * choice is recomputed. A dual session goes straight to the listen-decision observer with its
	 * talk state unchanged.
	 */
	public void reportListening(long sessionId) {
		IPocSession mySession = getSession(sessionId);
		if (mListeningSessions.containsKey(sessionId)) {
			return;
		}
		
		if (mySession == null) {
			MLog.e(TAG, "rcv sip_tbcp_idle, mySession == null");
			return;
		}
		
		synchronized (lock) {
			mGrantedSessions.remove(sessionId);
			mTakenSessions.put(sessionId, System.currentTimeMillis());
		}
		
		if(sessionId == mRequestingSessionId){
			mRequestingSessionId = -1;
			mHandle.removeMessages(EVENT_REQUESTING_RETRY);
			MLog.e(TAG, "XXX reportListening mRequestingSession is " + mRequestingSessionId);
		}
		MLog.i(TAG, "reportListening  sessionId = " + sessionId);
		if (!PocSessionType.dual.equals(mySession.getSessionType())) {
			mySession.setPocTalkState(PocTalkState.TAKEN);
			mySession.setLastTBCPEvent(TBCPEventType.TAKEN);
			
			mySession.enableTalk(false);
			
			fireSessionEvent(sessionId, TBCPEventType.TAKEN);
			computeListening();
			
		} else {
			nofiyListenDecision(sessionId);
		}
	}
	
}
