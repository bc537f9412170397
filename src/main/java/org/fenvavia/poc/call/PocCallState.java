/*
 * Enumerates the call states that PocCallObserver.handleCall reports for a call id.
 */
package org.fenvavia.poc.call;

public enum PocCallState {
	NONE, CALLING, REMOTE_RINGING, REMOTE_RINGING_TIMEOUT, REFUSE_TO_ANSWER, INCOMING, LOCAL_RINGING_TIMEOUT,

	ACCEPTING, DISCONNECTING,

	CONNECTED, DISCONNECTED,

	ONHOLD,
	OFFHOLD,
	MAX,
}
