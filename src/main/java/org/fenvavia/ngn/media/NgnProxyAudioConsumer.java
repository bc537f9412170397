package org.fenvavia.ngn.media;

import org.fenvavia.poc.talk.Record;
import org.fenvavia.tinyWRAP.SipUri;

/**
 * Java side of the native audio consumer (playback) of a SIP PoC session: holds the playback
 * state the session sets; the samples themselves come from the native media stack.
 */
public class NgnProxyAudioConsumer extends NgnProxyPlugin {
	private boolean mPaused;
	private boolean mAmplifierEnabled;
	private boolean mTalking;
	private SipUri mTalker;
	private int[] mEqualize;
	private int mStreamType = -1;
	private Record mRecord;

	public NgnProxyAudioConsumer(long id) {
		super(id);
	}

	public void pauseAtOnce() {
		mPaused = true;
	}

	public void pauseCallback() {
		mPaused = true;
	}

	public void resumeCallback() {
		mPaused = false;
	}

	/** No visualizer data without native playback. */
	public byte[] getVisualizerBytes() {
		return null;
	}

	public void resetEqualize(int[] gain) {
		mEqualize = gain;
	}

	public void setAmplifierEnabled(boolean enabled) {
		mAmplifierEnabled = enabled;
	}

	public void setRecord(Record record) {
		mRecord = record;
	}

	public void setTalking(boolean talking, SipUri talker) {
		mTalking = talking;
		mTalker = talker;
	}

	public void updateAudioTrackStreamType(int streamType) {
		mStreamType = streamType;
	}
}
