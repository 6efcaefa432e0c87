// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

/** Media plugin; b() registers it with the stack. */
public class ProxyVideoProducer {
	static boolean registered;
	static tmedia_chroma_t defaultChroma;

	public static boolean b() {
		registered = true;
		return true;
	}

	public static boolean setDefaultChroma(tmedia_chroma_t chroma) {
		defaultChroma = chroma;
		return true;
	}
}
