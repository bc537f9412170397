package org.fenvavia.ngn.media;

import org.fenvavia.poc.talk.Record;

/**
 * Java side of the native audio producer (capture) of a SIP PoC session: holds the mute and
 * pause state the session sets; the samples themselves go through the native media stack.
 */
public class NgnProxyAudioProducer extends NgnProxyPlugin {
	private boolean mOnMute;
	private boolean mOnPause;
	private boolean mStopped;
	private Record mRecord;

	public NgnProxyAudioProducer(long id) {
		super(id);
	}

	public void setOnMute(boolean mute) {
		mOnMute = mute;
	}

	public boolean isOnMute() {
		return mOnMute;
	}

	public void setOnPause(boolean pause) {
		mOnPause = pause;
	}

	/** Sends nothing without a native media session. */
	public void sendEmptyAudio() {
	}

	public void setRecord(Record record) {
		mRecord = record;
	}

	public void stopCallback() {
		mStopped = true;
	}
}
