// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SIP stack. Events reach the SipCallback on one event thread, as from the native stack.
 * Registration always succeeds once started. Stacks registered in this process reach each other
 * (INVITE and MESSAGE by user name); a call to anyone else is answered by the network (100, 180,
 * 200). deliverInvite/deliverMessage hand in a request as if it came from the network.
 */
public class SipStack {
	private static final Map<String, Integer> params = new HashMap<>();
	static final Map<String, SipStack> registered = new ConcurrentHashMap<>();
	private static final Map<String, String> serverHeaders = new ConcurrentHashMap<>();
	private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "tinyWRAP-events");
		t.setDaemon(true);
		return t;
	});

	final SipCallback callback;
	final Map<String, String> headers = new ConcurrentHashMap<>();
	String realm, impi, impu, password, proxyHost, turnServers;
	int proxyPort;
	private volatile boolean started;

	public SipStack(SipCallback callback, String realm, String impi, String impu) {
		this.callback = callback;
		this.realm = realm;
		this.impi = impi;
		this.impu = impu;
	}

	static void post(Runnable r) {
		events.execute(r);
	}

	static String userOf(String uri) {
		String u = uri == null ? "" : uri.replaceFirst("^sips?:", "");
		int at = u.indexOf('@');
		return at >= 0 ? u.substring(0, at) : u;
	}

	/** set a stack parameter */
	public static boolean b(String name, int value) {
		synchronized (params) {
			params.put(name, value);
		}
		return true;
	}

	/** printable value of a stack parameter */
	public static String k(String name) {
		synchronized (params) {
			return String.valueOf(params.get(name));
		}
	}

	public static boolean isCodecSupported(tmedia_codec_id_t codec) {
		return true;
	}

	public boolean setPassword(String password) { this.password = password; return true; }

	public boolean setProxyCSCF(String host, int port, String transport, String ipVersion) {
		proxyHost = host;
		proxyPort = port;
		return true;
	}

	public boolean setTurnServers(String servers) { turnServers = servers; return true; }

	/** A header for every request of this stack (REGISTER included). */
	public boolean addHeader(String name, String value) {
		headers.put(name, value);
		return true;
	}

	/** A header the registrar puts in every REGISTER 200 OK (the server's properties). */
	public static void setServerHeader(String name, String value) {
		serverHeaders.put(name, value);
	}

	public boolean isStarted() { return started; }

	public boolean start() {
		started = true;
		post(() -> callback.OnStackEvent(true));
		return true;
	}

	public boolean stop() {
		registered.values().remove(this);
		started = false;
		post(() -> callback.OnStackEvent(false));
		return true;
	}

	public boolean register() {
		if (!started) {
			return false;
		}
		registered.put(userOf(impu), this);
		final SipMessage ok = new SipMessage(new HashMap<>(serverHeaders), null);
		post(() -> callback.OnRegistrationEvent(false, (short) 200, "OK", ok));
		return true;
	}

	public boolean unregister() {
		registered.values().remove(this);
		post(() -> callback.OnRegistrationEvent(true, (short) 200, "OK", null));
		return true;
	}

	/** An INVITE from the network to a registered user; false if nobody by that name is registered. */
	public static boolean deliverInvite(String toUser, String from, twrap_media_type_t mediaType, Map<String, String> headers) {
		SipStack callee = registered.get(userOf(toUser));
		if (callee == null) {
			return false;
		}
		CallSession session = new CallSession(callee);
		session.incoming(from, mediaType, headers, null);
		return true;
	}

	/** A MESSAGE from the network to a registered user; false if nobody by that name is registered. */
	public static boolean deliverMessage(String toUser, String from, String contentType, byte[] content) {
		SipStack callee = registered.get(userOf(toUser));
		if (callee == null) {
			return false;
		}
		Map<String, String> headers = new HashMap<>();
		headers.put("f", from);
		headers.put("Content-Type", contentType);
		final SipMessage message = new SipMessage(headers, content);
		final MessagingSession session = new MessagingSession(callee);
		post(() -> callee.callback.OnMessagingEvent(session, message));
		return true;
	}
}
