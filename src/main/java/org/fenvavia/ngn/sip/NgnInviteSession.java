package org.fenvavia.ngn.sip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.MediaSessionMgr;

/**
 * Base of the SIP INVITE sessions (PoC and dual): the registry of live sessions by id, the call
 * state, the hold flags and the media session.
 */
public abstract class NgnInviteSession extends NgnSipSession implements IPocSession {
	public enum InviteState {
		NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
	}

	protected static final Map<Long, NgnInviteSession> sSessions = new HashMap<Long, NgnInviteSession>();

	protected NgnMediaType mMediaType;
	protected MediaSessionMgr mMediaSessionMgr;
	protected InviteState mState = InviteState.NONE;
	protected boolean mLocalHold;
	protected boolean mRemoteHold;
	private boolean mVideoSession;

	protected NgnInviteSession(NgnSipStack sipStack) {
		super(sipStack);
	}

	public static IPocSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	public static List<IPocSession> getAllSessions() {
		synchronized (sSessions) {
			return new ArrayList<IPocSession>(sSessions.values());
		}
	}

	/**
	 * The live session of that type whose PoC identity is the given uri, or null.
	 */
	public static IPocSession getPocSession(String uri, PocSessionType sessionType) {
		synchronized (sSessions) {
			for (NgnInviteSession session : sSessions.values()) {
				if (session.getSessionType() == sessionType
						&& NgnStringUtils.equals(session.getPocIdentity(), uri, true)) {
					return session;
				}
			}
			return null;
		}
	}

	/**
	 * Drops the session from the registry and lets its media go.
	 */
	public static void releaseSession(IPocSession session) {
		if (session == null) {
			return;
		}
		final NgnInviteSession removed;
		synchronized (sSessions) {
			removed = sSessions.remove(session.getId());
		}
		if (removed != null && removed.mMediaSessionMgr != null) {
			removed.mMediaSessionMgr.delete();
			removed.mMediaSessionMgr = null;
		}
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public MediaSessionMgr getMediaSessionMgr() {
		if (mMediaSessionMgr == null && getSession() instanceof CallSession) {
			mMediaSessionMgr = ((CallSession) getSession()).getMediaSessionMgr();
		}
		return mMediaSessionMgr;
	}

	public InviteState getState() {
		return mState;
	}

	public void setState(InviteState state) {
		mState = state;
	}

	public boolean isActive() {
		return mState != InviteState.NONE && mState != InviteState.TERMINATING
				&& mState != InviteState.TERMINATED;
	}

	public boolean isConnected() {
		return mState == InviteState.INCALL;
	}

	public boolean isLocalHeld() {
		return mLocalHold;
	}

	public void setLocalHold(boolean localHold) {
		mLocalHold = localHold;
	}

	public boolean isRemoteHeld() {
		return mRemoteHold;
	}

	public void setRemoteHold(boolean remoteHold) {
		mRemoteHold = remoteHold;
	}

	@Override
	public boolean isVideoSession() {
		return mVideoSession;
	}

	@Override
	public void setVideoSessionFlag(boolean flag) {
		mVideoSession = flag;
	}

	/**
	 * Ends the session without notifying anyone.
	 */
	public void shutdownSilently() {
		mState = InviteState.TERMINATED;
		releaseSession(this);
	}
}
