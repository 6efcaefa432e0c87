/*
 * Base for SIP sessions that wrap a tinyWRAP SipSession supplied by subclasses through getSession.
 * Each instance joins a static registry in its constructor and leaves it in delete, which also
 * deletes the native session. hasSessionMatching searches that registry under the same lock. The
 * id is read from the native session on first use and cached.
 */
package org.norlevan.ngn.sip;

import java.util.ArrayList;
import java.util.List;

import org.doubango.tinyWRAP.SipSession;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.utils.CollectionUtils;
import org.norlevan.ngn.utils.NotifyingObservable;
import org.norlevan.ngn.utils.Predicate;

/**
 * Base of the app's SIP sessions. Every live session (until delete()) is kept in a list so that
 * hasSessionMatching can look through all of them.
 */
public abstract class NgnSipSession extends NotifyingObservable {
	public enum ConnectionState {
		NONE,
		CONNECTING,
		CONNECTED,
		TERMINATING,
		TERMINATED
	}

	private static final List<NgnSipSession> sSessions = new ArrayList<>();

	protected final NgnSipStack mSipStack;
	protected boolean mOutgoing;
	protected String mRemotePartyUri;
	protected String mRemotePartyDisplayName;
	protected ConnectionState mConnectionState = ConnectionState.NONE;
	private long mId = -1;

	protected NgnSipSession(NgnSipStack sipStack) {
		mSipStack = sipStack;
		synchronized (sSessions) {
			sSessions.add(this);
		}
	}

	protected abstract SipSession getSession();

	public static boolean hasSessionMatching(Predicate<NgnSipSession> predicate) {
		synchronized (sSessions) {
			// The lock is held while the predicate runs, so a predicate must not wait on another
			// thread that needs sSessions.
			return CollectionUtils.find(sSessions, predicate) != null;
		}
	}

	public long getId() {
		// -1 means the id has not been read yet. getSession() must already return a session by the
		// first call.
		if (mId == -1) {
			mId = getSession().getId();
		}
		return mId;
	}

	/** Headers every request of this session carries. */
	protected void init() {
		getSession().addHeader("Allow", "INVITE, ACK, CANCEL, BYE, MESSAGE, OPTIONS, NOTIFY, PRACK, UPDATE, REFER");
	}

	/** Messages are chat; invite sessions give their own media type. */
	public NgnMediaType getMediaType() {
		return NgnMediaType.Chat;
	}

	public boolean addHeader(String name, String value) {
		return getSession().addHeader(name, value);
	}

	public boolean setSigCompId(String compId) {
		return getSession().setSigCompId(compId);
	}

	/** The remote party of an outgoing request. */
	public boolean setToUri(String uri) {
		// Unlike setRemoteParty, this also sets the native To URI. The field is updated even when
		// that call returns false.
		mRemotePartyUri = uri;
		return getSession().setToUri(uri);
	}

	public void setRemoteParty(String uri) {
		mRemotePartyUri = uri;
	}

	public String getRemoteParty() {
		return mRemotePartyUri;
	}

	public String getRemotePartyDisplayName() {
		return mRemotePartyDisplayName;
	}

	public void setRemotePartyDisplayName(String displayName) {
		mRemotePartyDisplayName = displayName;
	}

	public boolean isOutgoing() {
		return mOutgoing;
	}

	public ConnectionState getConnectionState() {
		return mConnectionState;
	}

	public void setConnectionState(ConnectionState state) {
		mConnectionState = state;
	}

	public boolean isConnected() {
		return mConnectionState == ConnectionState.CONNECTED;
	}

	public void delete() {
		// The native session goes first, then the registry entry. A subclass overriding delete
		// must call super to get both.
		getSession().delete();
		synchronized (sSessions) {
			sSessions.remove(this);
		}
	}
}
