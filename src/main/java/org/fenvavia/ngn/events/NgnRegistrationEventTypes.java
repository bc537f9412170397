package org.fenvavia.ngn.events;

/**
 * Each register or unregister moves from in-progress to either OK or NOK.
 */
public enum NgnRegistrationEventTypes {
	REGISTRATION_OK, // OK = 200
	REGISTRATION_NOK, // Not Ok
	REGISTRATION_INPROGRESS, // after 'sipService.register()' and before the final response is received.
	UNREGISTRATION_OK, // OK = 200
	UNREGISTRATION_NOK, // Not Ok
	UNREGISTRATION_INPROGRESS, // after 'sipService.unRegister()' and before the final response is received.
	STACK_STOPPED
}
