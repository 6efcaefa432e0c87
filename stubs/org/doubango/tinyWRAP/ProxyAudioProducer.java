// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

/** Media plugin; b() registers it with the stack. */
public class ProxyAudioProducer {
	static boolean registered;

	public static boolean b() {
		registered = true;
		return true;
	}
}
