package org.fenvavia.ngn.sip;

import java.util.Observable;

import org.fenvavia.tinyWRAP.SipSession;

/**
 * Base of the SIP sessions: the stack, the identity of the session and its headers; observers
 * are told of every state change.
 */
public abstract class NgnSipSession extends Observable {
	protected NgnSipStack mSipStack;
	protected boolean mOutgoing;
	protected String mFromUri;
	protected String mToUri;
	protected String mRemotePartyUri;
	private long mId = -1;

	protected NgnSipSession(NgnSipStack sipStack) {
		mSipStack = sipStack;
	}

	protected abstract SipSession getSession();

	public long getId() {
		if (mId == -1) {
			mId = getSession().getId();
		}
		return mId;
	}

	public NgnSipStack getStack() {
		return mSipStack;
	}

	protected void init() {
		mOutgoing = false;
	}

	public boolean addHeader(String name, String value) {
		return getSession().addHeader(name, value);
	}

	public boolean removeHeader(String name) {
		return getSession().removeHeader(name);
	}

	public boolean addCaps(String name) {
		return getSession().addCaps(name, null);
	}

	public boolean setSigCompId(String compId) {
		return getSession().setSigCompId(compId);
	}

	public String getFromUri() {
		return mFromUri;
	}

	public String getToUri() {
		return mToUri;
	}

	public String getRemotePartyUri() {
		return mRemotePartyUri;
	}

	public void setRemotePartyUri(String uri) {
		mRemotePartyUri = uri;
		if (mOutgoing) {
			mToUri = uri;
		} else {
			mFromUri = uri;
		}
	}

	protected void setChangedAndNotifyObservers(Object data) {
		super.setChanged();
		super.notifyObservers(data);
	}
}
