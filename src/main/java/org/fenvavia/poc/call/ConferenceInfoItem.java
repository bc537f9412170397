/*
 * Pairs a user URI with a flag telling whether that user entered;
 * PocCallObserver.handleConferenceInfo receives a list of these.
 */
package org.fenvavia.poc.call;

public class ConferenceInfoItem {
	public String userUri;
	public boolean enter;

	public ConferenceInfoItem(String userUri, boolean enter) {
		this.userUri = userUri;
		this.enter = enter;
	}

	@Override
	public String toString() {
		return "ConferenceInfoItem [userUri=" + userUri + ", enter=" + enter
				+ "]";
	}

}
