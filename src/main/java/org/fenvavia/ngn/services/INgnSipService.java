package org.fenvavia.ngn.services;

import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.tinyWRAP.SipCallback;

/**
 * The SIP side of the engine (legacy PoC over SIP); the NSQ sessions carry the talk traffic.
 */
public interface INgnSipService extends INgnBaseService {
	/** Returns false when there is no SIP stack to send on. */
	boolean sndSipHeartPackage();
	NgnSipStack getSipStack();
	SipCallback getmSipCallback();
}
