/*
 * Tracks a call's INVITE state and keeps the base connection state in step with it in setState. It
 * also holds local and remote hold flags, which callers set, and a media manager fetched lazily
 * from the call. isActive counts only NONE, TERMINATING and TERMINATED as inactive. Subclasses
 * supply the native session and a history event.
 */
package org.norlevan.ngn.sip;

import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistoryEvent;

/**
 * An INVITE session: media type, call state, hold flags and the media manager of the call.
 */
public abstract class NgnInviteSession extends NgnSipSession {
	public enum InviteState {
		NONE,
		INCOMING,
		INPROGRESS,
		REMOTE_RINGING,
		EARLY_MEDIA,
		INCALL,
		TERMINATING,
		TERMINATED
	}

	protected NgnMediaType mMediaType;
	protected InviteState mState = InviteState.NONE;
	protected MediaSessionMgr mMediaSessionMgr;
	/**
	 * The hold flags are plain fields. No state change here resets them.
	 */
	protected boolean mLocalHold;
	protected boolean mRemoteHold;

	protected NgnInviteSession(NgnSipStack sipStack) {
		super(sipStack);
	}

	protected abstract NgnHistoryEvent getHistoryEvent();

	@Override
	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public InviteState getState() {
		return mState;
	}

	/** The connection state follows the call state. */
	public void setState(InviteState state) {
		mState = state;
		// NONE falls to the default branch and leaves the connection state untouched. For example,
		// setting NONE after INCALL still reports CONNECTED.
		switch (state) {
			case INCOMING:
			case INPROGRESS:
			case REMOTE_RINGING:
			case EARLY_MEDIA:
				setConnectionState(ConnectionState.CONNECTING);
				break;
			case INCALL:
				setConnectionState(ConnectionState.CONNECTED);
				break;
			case TERMINATING:
				setConnectionState(ConnectionState.TERMINATING);
				break;
			case TERMINATED:
				setConnectionState(ConnectionState.TERMINATED);
				break;
			default:
				break;
		}
	}

	public boolean isActive() {
		return mState != InviteState.NONE && mState != InviteState.TERMINATING && mState != InviteState.TERMINATED;
	}

	public boolean isLocalHold() {
		return mLocalHold;
	}

	public void setLocalHold(boolean localHold) {
		mLocalHold = localHold;
	}

	public boolean isHeldByRemote() {
		return mRemoteHold;
	}

	public void setHeldByRemote(boolean remoteHold) {
		mRemoteHold = remoteHold;
	}

	public MediaSessionMgr getMediaSessionMgr() {
		// The manager is fetched once and cached. getSession() must return a CallSession, or the
		// cast throws ClassCastException.
		if (mMediaSessionMgr == null) {
			mMediaSessionMgr = ((CallSession) getSession()).getMediaMgr();
		}
		return mMediaSessionMgr;
	}
}
