/*
 * Keeps every MSRP session in a static, lock-guarded map keyed by its SIP session id, so
 * findSession can turn an id back into the session object. The constructor adds the entry and
 * delete removes it.
 */
package org.norlevan.ngn.sip;

import org.doubango.tinyWRAP.SipSession;
import org.norlevan.ngn.utils.ObservableMap;

/**
 * A file-transfer/chat session over MSRP, found by id when its data event arrives.
 */
public class MsrpSession extends NgnSipSession {
	private static final ObservableMap<Long, MsrpSession> sSessions = new ObservableMap<Long, MsrpSession>(true);
	private final SipSession mSession;

	protected MsrpSession(NgnSipStack sipStack, SipSession session, String remoteParty) {
		super(sipStack);
		mSession = session;
		setRemoteParty(remoteParty);
		synchronized (sSessions) {
			// getId() works here only because mSession was set just above. It reads the id from
			// the native session and caches it.
			sSessions.put(getId(), this);
		}
	}

	public static MsrpSession findSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	@Override
	public void delete() {
		// super.delete() deletes the native session and drops it from the base list. The map entry
		// is then removed under the id cached at registration.
		super.delete();
		synchronized (sSessions) {
			sSessions.remove(getId());
		}
	}

	@Override
	protected SipSession getSession() {
		return mSession;
	}
}
