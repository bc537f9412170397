package org.fenvavia.ngn.sip;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.tinyWRAP.SipSession;

/**
 * SUBSCRIBE session (conference-info of a PoC session). There is no SIP transport in the stack
 * stand-in, so subscribe() and unSubscribe()
 * report failure.
 */
public class NgnSubscriptionSession extends NgnSipSession {
	public enum EventPackageType {
		Conference
	}

	private static final Map<Long, NgnSubscriptionSession> sSessions = new HashMap<Long, NgnSubscriptionSession>();
	private final SipSession mSession;
	private final EventPackageType mPackage;

	protected NgnSubscriptionSession(NgnSipStack sipStack, String toUri, EventPackageType eventPackage) {
		super(sipStack);
		mSession = new SipSession(sipStack);
		mToUri = toUri;
		mPackage = eventPackage;
		mOutgoing = true;
	}

	public static NgnSubscriptionSession createOutgoingSession(NgnSipStack sipStack, String toUri,
			EventPackageType eventPackage) {
		synchronized (sSessions) {
			final NgnSubscriptionSession session = new NgnSubscriptionSession(sipStack, toUri, eventPackage);
			sSessions.put(session.getId(), session);
			return session;
		}
	}

	public static NgnSubscriptionSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	@Override
	protected SipSession getSession() {
		return mSession;
	}

	public boolean subscribe() {
		return false;
	}

	public boolean unSubscribe() {
		return false;
	}
}
