package org.fenvavia.ngn.media;

/**
 * Java side of a native media plugin, keyed by the plugin id and bound to one SIP session.
 */
public abstract class NgnProxyPlugin {
	protected final long mId;
	protected long mSipSessionId = -1;

	protected NgnProxyPlugin(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setSipSessionId(long id) {
		mSipSessionId = id;
	}

	/** The media session is the SIP session the plugin is bound to. */
	public int getMediaSessionId() {
		return (int) mSipSessionId;
	}
}
