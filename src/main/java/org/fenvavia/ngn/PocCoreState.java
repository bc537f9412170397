package org.fenvavia.ngn;

/**
 * The state of the PoC client.
 * 
 * 
 */
public enum PocCoreState {
	/**
	 * This is the starting value, so setting NONE first sends no broadcast.
	 */
	NONE, // The initial state
	REGISTERING, // Logging in
	UNREGISTERING, // Logging out
	ONLINE, // logged in
	OFFLINE, // failed to login
	NETWORK_UNAVAILABLE; // no available network
}
