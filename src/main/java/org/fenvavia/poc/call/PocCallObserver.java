/*
 * Observer notified of call state changes and of conference entries for a call id.
 */
package org.fenvavia.poc.call;

import java.util.List;

public interface PocCallObserver {
	void handleCall(long id, PocCallState cstate);

	void handleConferenceInfo(long callId, List<ConferenceInfoItem> infoList);
}
