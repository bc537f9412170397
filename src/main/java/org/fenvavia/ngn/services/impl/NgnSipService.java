package org.fenvavia.ngn.services.impl;

import com.android.logger.MLog;

import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.tinyWRAP.SipCallback;

/**
 * The legacy SIP service. Talk traffic goes over the NSQ sessions; no SIP stack is registered
 * here (getSipStack() stays null), so the SIP heartbeat has nothing to send.
 */
public class NgnSipService implements INgnSipService {
	private static final String TAG = "NgnSipService";
	private final SipCallback mSipCallback = new SipCallback();

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public boolean stop() {
		return true;
	}

	@Override
	public boolean sndSipHeartPackage() {
		MLog.d(TAG, "sndSipHeartPackage: no SIP stack registered, nothing sent");
		return false;
	}

	@Override
	public NgnSipStack getSipStack() {
		return null;
	}

	@Override
	public SipCallback getmSipCallback() {
		return mSipCallback;
	}
}
