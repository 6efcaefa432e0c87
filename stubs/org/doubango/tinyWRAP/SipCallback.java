// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

/**
 * The stack's events, called on the stack's event thread. A REGISTER 200 carries the server's
 * headers (SipStack.setServerHeader). Call events: INCOMING (a new INVITE,
 * with its message), PROGRESS (1xx), CONNECTED (2xx), TERMINATED (BYE, CANCEL or a final error).
 */
public abstract class SipCallback {
	public static final int INVITE_INCOMING = 0;
	public static final int INVITE_PROGRESS = 1;
	public static final int INVITE_CONNECTED = 2;
	public static final int INVITE_TERMINATED = 3;

	public int OnStackEvent(boolean started) { return 0; }

	public int OnRegistrationEvent(boolean unregister, short code, String phrase, SipMessage message) { return 0; }

	public int OnInviteEvent(int type, CallSession session, short code, String phrase, twrap_media_type_t mediaType, SipMessage message) { return 0; }

	public int OnMessagingEvent(MessagingSession session, SipMessage message) { return 0; }
}
