/*
 * Receives each registration state change together with its error code.
 */
package org.fenvavia.poc.register;

public interface PocRegisterObserver {
	public void notifyRegistrationState(RegState state, int errorCode);
}
