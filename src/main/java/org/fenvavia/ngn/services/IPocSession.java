/*
 * Declares one call session: its id, remote and local URIs, type and video flag, participants and
 * ad hoc list, talk state and priority, TBCP request and release, and invite state. It also stores
 * the last TBCP event and numeric deny and revoke reason codes. It holds constants for those
 * codes, for sentinel ids and for disconnect reason strings.
 */
package org.fenvavia.ngn.services;

import java.util.List;

import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.call.PocInviteState;
import org.fenvavia.poc.talk.PocTalkState;
import org.fenvavia.poc.talk.Record;
import org.fenvavia.poc.talk.TBCPEventType;

public interface IPocSession {
	/**
	 * Deny codes run from 1 to 5, the same numbers the revoke codes below use, so a value is read
	 * by which getter returned it: getDenyReasonCode or getRevokeReasonCode.
	 */
	public final static int DENY_OTHER_USER_HAVA_PERMISSION = 1;
	public final static int DENY_INTERNAL_SERVER_ERROR = 2;
	public final static int DENY_ONLY_ONE_POC_USER = 3;
	public final static int DENY_RETRY_AFTER_TIMER = 4;
	public final static int DENY_LISTEN_ONLY = 5;
	
	public final static int REVOKE_ONLY_ONE_POC_USER = 1;
	public final static int REVOKE_TALK_BURST_TOO_LONG = 2;
	public final static int REVOKE_NO_PERMISSION_TO_TALK = 3;
	public final static int REVOKE_PREEMPTED = 4;
	public final static int REVOKE_NO_DATA = 5;

	/**
	 * Both sentinel ids are negative longs, the same type as getId and as the session ids taken by
	 * the call and talk services.
	 */
	public static final long CALLADMINID = -256;
	public final static long INVALIDID = -1;
	
	/**
	 * Disconnect reasons are plain strings, so they are matched by string value.
	 */
	public final static String DISCONNECT_RESON_NOANSWER = "no answer";
	public final static String DISCONNECT_RESON_BUSY = "busy";
	public final static String DISCONNECT_RESON_NOTREACH = "not reach";

	@Deprecated
	long getConferenceInfoId();
	/**
	 * Gets the session Id
	 * @return
	 */
	long getId();
	String getPocTakenUid();
	
	/**
	 * Gets the remote party URI
	 * @return The remote party URI
	 */
	String getToUri();
	String getFromUri();

	PocSessionType getSessionType();
	void setSessionType(PocSessionType pocSessionType);
	boolean isVideoSession();
	void  setVideoSessionFlag(boolean flag);

	long getStartTime();

	boolean isSessionInTrouble();
	
	void subscribe();
	void unSubscribe();

	/**
	 * Cause to hang up session
	 */ 
	boolean hangUpCall();



	List<String> getParticipants();
	List<String> getAdHocList();

	boolean makeChat(String to);
	boolean makeAdHoc(String to);
	void exitAdHoc();
	void enableTalk(boolean enable);
	void enableListen(boolean enable);
	void respondToAdHoc(Short causeVal);

	//
	// For POC
	//
	String getPocIdentity();
	void setPocIdentity(String identity );

	@Deprecated
	int getSessionLevel();
	@Deprecated
	void setSessionLevel(int sessionLevel);
	void notifyDataReceived();

	/**
	 * The last TBCP event is held on the session next to the talk state, and each has its own
	 * getter and setter.
	 */
	TBCPEventType getLastTBCPEvent();
	void setLastTBCPEvent(TBCPEventType tbcpEvent);

	@Deprecated
	void setEqualizerEnable(boolean eqEnable);
	@Deprecated
	void setEqualizer(int[] equalizerLevel);
	@Deprecated
	void updateDenoise();
	
	boolean setPocTBPriority(int priority);
	int getPocTBPriority();

	PocTalkState getPocTalkState();
	void setPocTalkState(PocTalkState pocTalkState);

	boolean requestTBCP();
	boolean releaseTBCP();

	PocInviteState getPocInviteState();

	void unIbs();
	void ibs();

	void updateAudioTrackStreamType();
	void setRecord(Record record);
	boolean isParticipant(String strUri);
	int getParticipantSize();
	boolean sendHeartBeat();
	String getPocTakenUri();

	public int getDenyReasonCode();
	public void setDenyReasonCode(int code);
	
	public int getRevokeReasonCode();
	public void  setRevokeReasonCode(int code);
}
