// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** A SIP dialog of the stack: id, URIs and the headers added to its next request. */
public class SipSession {
	private static final AtomicLong ids = new AtomicLong();
	final SipStack stack;
	final long id = ids.incrementAndGet();
	final Map<String, String> headers = new LinkedHashMap<>();
	String toUri, fromUri;

	public SipSession(SipStack stack) {
		this.stack = stack;
	}

	public long getId() { return id; }

	public boolean addHeader(String name, String value) {
		headers.put(name, value);
		return true;
	}

	public boolean setToUri(String uri) { toUri = uri; return true; }

	public boolean setSigCompId(String compId) { return true; }

	public void delete() {
	}
}
