/*
 * Declares talk control across sessions: per-session PocTalkObserver registration, one
 * listen-decision observer, and primary, listening, talking and lock session ids. It reports
 * per-session talk state, deny and revoke reasons and the speaking URI, and it requests or
 * releases talk.
 */
package org.fenvavia.ngn.services;

import ly.bit.nsq.TBCPMessage;

import org.fenvavia.poc.talk.PocListenDecisionObserver;
import org.fenvavia.poc.talk.PocTalkObserver;
import org.fenvavia.poc.talk.TBCPEventType;

public interface IPocTalkService extends INgnBaseService{
	void unRegisterObserver(final PocTalkObserver observer);

	void registerObserver(final long sessionId, final PocTalkObserver observer);
	void unRegisterObserver(final long sessionId, final PocTalkObserver observer);

	void setListenDecisionObserver(PocListenDecisionObserver observer);

	boolean setListenSession(long sessionId);
	void setPrimarySessionId(long sessionId);
	long getPrimarySessionId();
	boolean hasListeningSession();

	void computeListening();

	TBCPEventType getTalkState(long sessionId);
	int getRevokeReason(long sessionId);
	int getDenyReason(long sessionId);
	String getSpeakingUri(long sessionId);

	void releaseAllGrantedTalk();
	boolean setTalkingSession(long sessionId);
	long getTalkingSessionId();

	void setLockSessionId(long sessionId);
	long getLockSessionId();
	boolean requestTalk(long sessionId);
	boolean releaseTalk(long sessionId);

	/**
	 * TBCP messages from the ly.bit.nsq library are handled per session id, with a boolean result.
	 */
	boolean handleNsqTBCP(long sessionId, TBCPMessage tbcpMessage);

	boolean disableListen();


}
