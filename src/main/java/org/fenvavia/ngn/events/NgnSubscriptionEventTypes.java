/*
 * Lists subscription and unsubscription outcomes, plus incoming NOTIFY events.
 */
package org.fenvavia.ngn.events;

public enum NgnSubscriptionEventTypes {
	SUBSCRIPTION_OK,
	SUBSCRIPTION_NOK,
	SUBSCRIPTION_INPROGRESS,
	UNSUBSCRIPTION_OK,
	UNSUBSCRIPTION_NOK,
	UNSUBSCRIPTION_INPROGRESS,
	NgnSubscriptionEventTypes,
	INCOMING_NOTIFY
}
