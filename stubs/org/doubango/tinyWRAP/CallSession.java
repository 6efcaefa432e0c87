// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An audio/video call (INVITE dialog). A call to a user registered in this process rings there
 * until accept(); a call to anyone else is answered by the network a second after ringing. Ending one
 * side ends the other.
 */
public class CallSession extends SipSession {
	private static final Timer NETWORK = new Timer("tinyWRAP-network", true);
	static final long ANSWER_DELAY_MS = 1000;
	private volatile boolean active;
	private twrap_media_type_t mediaType = twrap_media_type_t.twrap_media_none;
	private CallSession peer;
	private final MediaSessionMgr mediaMgr = new MediaSessionMgr();

	public CallSession(SipStack stack) {
		super(stack);
	}

	private void event(final int type, final int code, final String phrase, final SipMessage message) {
		SipStack.post(() -> stack.callback.OnInviteEvent(type, this, (short) code, phrase, mediaType, message));
	}

	private boolean call(String to, twrap_media_type_t type, ActionConfig config) {
		if (active) {
			return false;
		}
		active = true;
		mediaType = type;
		toUri = to;
		Map<String, String> h = new LinkedHashMap<>(headers);
		if (config != null) {
			h.putAll(config.headers);
		}
		event(SipCallback.INVITE_PROGRESS, 100, "Trying", null);
		SipStack callee = SipStack.registered.get(SipStack.userOf(to));
		if (callee != null && callee != stack) {
			CallSession other = new CallSession(callee);
			other.peer = this;
			peer = other;
			other.incoming(stack.impu, type, h, this);
			event(SipCallback.INVITE_PROGRESS, 180, "Ringing", null);
		} else {
			event(SipCallback.INVITE_PROGRESS, 180, "Ringing", null);
			// the remote party answers a moment after ringing, unless the call ended first
			NETWORK.schedule(new TimerTask() {
				@Override
				public void run() {
					if (active) {
						event(SipCallback.INVITE_CONNECTED, 200, "OK", null);
					}
				}
			}, ANSWER_DELAY_MS);
		}
		return true;
	}

	void incoming(String from, twrap_media_type_t type, Map<String, String> h, CallSession caller) {
		active = true;
		mediaType = type;
		fromUri = from;
		peer = caller;
		Map<String, String> all = new LinkedHashMap<>(h);
		all.put("f", from);
		all.put("call-id", String.valueOf(id));
		event(SipCallback.INVITE_INCOMING, 0, "INVITE", new SipMessage(all, null));
	}

	/** Answers an incoming call (200 OK on both sides). */
	public boolean accept() {
		if (!active) {
			return false;
		}
		event(SipCallback.INVITE_CONNECTED, 200, "OK", null);
		if (peer != null) {
			peer.event(SipCallback.INVITE_CONNECTED, 200, "OK", null);
		}
		return true;
	}

	private boolean end(int code, String phrase) {
		if (!active) {
			return false;
		}
		active = false;
		event(SipCallback.INVITE_TERMINATED, code, phrase, null);
		CallSession other = peer;
		peer = null;
		if (other != null && other.active) {
			other.peer = null;
			other.active = false;
			other.event(SipCallback.INVITE_TERMINATED, code, phrase, null);
		}
		return true;
	}

	public MediaSessionMgr getMediaMgr() { return mediaMgr; }

	/** session timers on/off */
	public boolean a(boolean enabled) { return true; }

	/** session timer: timeout and refresher */
	public boolean a(int timeout, String refresher) { return true; }

	/** QoS preconditions */
	public boolean a(tmedia_qos_stype_t type, tmedia_qos_strength_t strength) { return true; }

	/** media mode */
	public boolean a(int mode) { return true; }

	/** audio enabled */
	public boolean b(boolean enabled) { return true; }

	/** call audio */
	public boolean a(String to, ActionConfig config) { return call(to, twrap_media_type_t.twrap_media_audio, config); }

	/** call audio+video */
	public boolean b(String to, ActionConfig config) { return call(to, twrap_media_type_t.twrap_media_audiovideo, config); }

	/** recall audio */
	public boolean c(String to, ActionConfig config) { return a(to, config); }

	/** recall audio+video */
	public boolean d(String to, ActionConfig config) { return b(to, config); }

	/** is active */
	public boolean b() { return active; }

	/** hangup */
	public boolean a(ActionConfig config) { return end(200, "BYE"); }

	public boolean c() { return a((ActionConfig) null); }

	/** reject, with the config's response line if it has one */
	public boolean b(ActionConfig config) {
		return config != null && config.responseCode > 0 ? end(config.responseCode, config.responsePhrase) : end(603, "Decline");
	}

	public boolean d() { return b((ActionConfig) null); }

	/** hangup temporarily */
	public boolean c(ActionConfig config) { return end(200, "BYE"); }

	public boolean f() { return c((ActionConfig) null); }

	/** hangup permanently */
	public boolean d(ActionConfig config) { return end(200, "BYE"); }

	public boolean g() { return d((ActionConfig) null); }
}
