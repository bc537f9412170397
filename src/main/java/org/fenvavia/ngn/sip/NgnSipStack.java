package org.fenvavia.ngn.sip;

import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;

/**
 * SIP stack with the state and SigComp id the sessions read.
 */
public class NgnSipStack extends SipStack {
	public enum STACK_STATE {
		NONE, STARTING, STARTED, STOPPING, STOPPED
	}

	private STACK_STATE mState = STACK_STATE.NONE;
	private String mCompId;

	public NgnSipStack(SipCallback callback, String realmUri, String impiString, String impuUri) {
		super(callback, realmUri, impiString, impuUri);
	}

	@Override
	public boolean start() {
		setState(STACK_STATE.STARTING);
		final boolean started = super.start();
		setState(started ? STACK_STATE.STARTED : STACK_STATE.STOPPED);
		return started;
	}

	@Override
	public boolean stop() {
		setState(STACK_STATE.STOPPING);
		final boolean stopped = super.stop();
		setState(STACK_STATE.STOPPED);
		return stopped;
	}

	public STACK_STATE getState() {
		return mState;
	}

	public void setState(STACK_STATE state) {
		mState = state;
	}

	@Override
	public boolean setSigCompId(String compId) {
		mCompId = compId;
		return super.setSigCompId(compId);
	}

	public String getSigCompId() {
		return mCompId;
	}
}
