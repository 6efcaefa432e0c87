// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

/** Parses "sip:user@host[:port][;params]". */
public class SipUri {
	private final String user;
	private final String host;

	public SipUri(String uri) {
		String u = null, h = null;
		if (uri != null && (uri.startsWith("sip:") || uri.startsWith("sips:"))) {
			String rest = uri.substring(uri.indexOf(':') + 1);
			int semi = rest.indexOf(';');
			if (semi >= 0) {
				rest = rest.substring(0, semi);
			}
			int at = rest.indexOf('@');
			u = at >= 0 ? rest.substring(0, at) : null;
			h = at >= 0 ? rest.substring(at + 1) : rest;
		}
		user = u;
		host = h;
	}

	/** isValid */
	public boolean b() {
		return host != null && !host.isEmpty();
	}

	/** user name */
	public String e() {
		return user;
	}

	/** delete */
	public void a() {
	}
}
