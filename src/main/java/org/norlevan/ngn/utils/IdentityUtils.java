package org.norlevan.ngn.utils;

import android.text.TextUtils;

import org.doubango.tinyWRAP.SipUri;
import org.norlevan.wifi.NgnEngine;

/**
 * SIP identities: a user id, phone number, "user@domain[/resource]" or SIP URI made into
 * "sip:user@realm", and the user part read back from one.
 */
public class IdentityUtils {

	/**
	 * A SIP URI stays as it is; "user@domain/resource" loses the resource; a bare id or number
	 * gets the configured NETWORK_REALM. Null or empty is returned unchanged.
	 */
	public static String normalizeNumber(String uriOrNumber) {
		if (TextUtils.isEmpty(uriOrNumber)) {
			return uriOrNumber;
		}
		String uri = uriOrNumber.trim();
		if (uri.startsWith("sip:") || uri.startsWith("sips:")) {
			return uri;
		}
		int slash = uri.indexOf('/');
		if (slash >= 0) {
			uri = uri.substring(0, slash);
		}
		if (uri.contains("@")) {
			return "sip:" + uri;
		}
		String realm = NgnEngine.getInstance().getConfigService().getStringOrDefault("NETWORK_REALM", "");
		return "sip:" + uri.replace(" ", "").replace("-", "") + "@" + realm;
	}

	/** "sip:user@realm" or "user@domain/resource" gives "user"; null gives null. */
	public static String getUserPart(String uri) {
		if (uri == null) {
			return null;
		}
		String user = uri.replaceFirst("^sips?:", "");
		int at = user.indexOf('@');
		return at >= 0 ? user.substring(0, at) : user;
	}

	public static boolean isValidUri(String uri) {
		SipUri sipUri = new SipUri(uri);
		boolean valid = sipUri.b();
		sipUri.a();
		return valid;
	}
}
