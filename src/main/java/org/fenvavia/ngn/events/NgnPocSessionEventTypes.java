/*
 * Lists the lifecycle events a PoC session can report, from invitation through termination.
 */
package org.fenvavia.ngn.events;

public enum NgnPocSessionEventTypes {
	
	INVITED,
	INPROGRESS,
	TRYING,
	RINGING,
	REMOTE_RINGING_TIMEOUT,
	REFUSE_TO_ANSWER,
	EARLY_MEDIA,
	SESSIONIN,
	SESSIONOUT,
	TERMINATING,
	TERMINATED,
	ONHOLD, OFFHOLD,
	ACCESS_TO_ANSWER
}
