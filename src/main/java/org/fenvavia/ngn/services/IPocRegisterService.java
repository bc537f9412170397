package org.fenvavia.ngn.services;

import org.fenvavia.poc.register.PocRegisterObserver;
import org.fenvavia.poc.register.RegState;

/**
 * Registration service.
 */
public interface IPocRegisterService extends INgnBaseService{
	/**
	 * Current registration state; observers get later changes.
	 */
	RegState getRegState();

	/**
	 * Registers the user's identity
	 * @return true if the register command was sent, otherwise false
	 */
	boolean register();
	/**
	 * Unregisters the user's identity
	 * @return true if the unregister command was sent, otherwise false
	 */
	boolean unRegister();
	/**
	 * Checks the online status
	 */
	void checkOnline();
	

	
	/**
	 * Observers are notified of registration changes until unregistered.
	 */
	void registerObserver(final PocRegisterObserver observer);
	void unRegisterObserver(final PocRegisterObserver observer);
	
	
	/**
	 * The deprecated members below keep older callers building.
	 */
	@Deprecated
	void setRegisterCallId(String connectionId);

	@Deprecated
	String getRegisterCallId();

	@Deprecated
	void setAuthToken(String token, String realm);
	
	@Deprecated
	boolean isKeepOnline();
}
