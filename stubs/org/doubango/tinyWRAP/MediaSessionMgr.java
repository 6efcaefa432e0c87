// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.List;

/**
 * Media defaults (statics) and a session's media controls. The echo-tail table keeps
 * {playbackRate, speakerCondition, echoTail} rows: b()/c(i)/d(i)/e(i) read the stored rows,
 * c()/g(j)/h(j)/i(j) the rows to report, b(n)/a(i,r,s,t) restore them, a(r,s,t) adds a server row.
 */
public class MediaSessionMgr {
	private static final List<int[]> echoTails = new ArrayList<>();
	static tmedia_bandwidth_level_t bandwidthLevel = tmedia_bandwidth_level_t.tmedia_bl_unrestricted;
	static tmedia_srtp_mode_t srtpMode = tmedia_srtp_mode_t.tmedia_srtp_mode_none;
	static tmedia_srtp_type_t srtpType = tmedia_srtp_type_t.tmedia_srtp_type_none;
	static long echoTail;
	static int incomingDataTimeout;
	static String ntpServer;

	private boolean speakerOn;
	private boolean microphoneMute;

	// --- defaults
	public static boolean a(tmedia_bandwidth_level_t level) { bandwidthLevel = level; return true; }

	/**
	 * Only stores the level in a static field, whereas doubango passes it to its native media
	 * defaults, which later sessions then use.
	 */
	public static boolean defaultsSetBandwidthLevel(tmedia_bandwidth_level_t level) { return a(level); }

	public static boolean a(tmedia_srtp_mode_t mode) { srtpMode = mode; return true; }

	public static boolean a(tmedia_srtp_type_t type) { srtpType = type; return true; }

	public static boolean a(boolean enabled) { return true; }

	public static boolean a(long echoTailMs) { echoTail = echoTailMs; return true; }

	public static boolean a(float level) { return true; }

	public static boolean a(int level) { return true; }

	public static boolean a(String server, int length) { ntpServer = server; return true; }

	public static boolean b(boolean enabled) { return true; }

	public static boolean c(boolean enabled) { return true; }

	public static boolean d(boolean enabled) { return true; }

	public static boolean f(boolean enabled) { return true; }

	public static boolean f(int value) { return true; }

	public static boolean g(boolean enabled) { return true; }

	public static boolean j(int sdkVersion) { return true; }

	public static boolean k(int timeoutMs) { incomingDataTimeout = timeoutMs; return true; }

	// --- echo tail table
	public static synchronized int b() { return echoTails.size(); }

	public static synchronized int c(int i) { return echoTails.get(i)[0]; }

	public static synchronized int d(int i) { return echoTails.get(i)[1]; }

	public static synchronized int e(int i) { return echoTails.get(i)[2]; }

	public static synchronized int c() { return echoTails.size(); }

	public static synchronized int g(int j) { return c(j); }

	public static synchronized int h(int j) { return d(j); }

	public static synchronized int i(int j) { return e(j); }

	public static synchronized boolean b(int size) {
		echoTails.clear();
		for (int n = 0; n < size; n++) {
			echoTails.add(new int[3]);
		}
		return true;
	}

	public static synchronized boolean a(int i, int playbackRate, int speakerCondition, int tail) {
		echoTails.set(i, new int[]{playbackRate, speakerCondition, tail});
		return true;
	}

	public static synchronized boolean a(int playbackRate, int speakerCondition, int tail) {
		echoTails.add(new int[]{playbackRate, speakerCondition, tail});
		return true;
	}

	// --- session controls
	/** Speaker on/off. */
	public boolean i(boolean on) { speakerOn = on; return true; }

	/** Microphone mute. */
	public boolean j(boolean mute) { microphoneMute = mute; return true; }
}
