// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;

/** A received SIP request: headers by name (compact names such as "f" for From included) and body. */
public class SipMessage {
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final byte[] content;

	public SipMessage(Map<String, String> headers, byte[] content) {
		for (Map.Entry<String, String> h : headers.entrySet()) {
			this.headers.put(h.getKey().toLowerCase(), h.getValue());
		}
		this.content = content;
	}

	/** Header value, or null. */
	public String a(String name) {
		return headers.get(name.toLowerCase());
	}

	public byte[] getSipContent() {
		return content;
	}
}
