/*
 * Enumerates the invite states, from NONE through INCOMING or INPROGRESS to TERMINATED.
 */
package org.fenvavia.poc.call;

public enum PocInviteState {
	NONE,
    INCOMING,
    INPROGRESS,
    REMOTE_RINGING,
    INCALL,
    TERMINATED
}
