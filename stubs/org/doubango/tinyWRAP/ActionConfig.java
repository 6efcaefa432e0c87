// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;

/** Headers and media parameters for one request or response. */
public class ActionConfig {
	final Map<String, String> headers = new LinkedHashMap<>();
	final Map<String, Integer> mediaParams = new LinkedHashMap<>();
	short responseCode;
	String responsePhrase;

	/** addHeader */
	public boolean a(String name, String value) {
		headers.put(name, value);
		return true;
	}

	public boolean addHeader(String name, String value) {
		return a(name, value);
	}

	/** setMediaInt */
	public ActionConfig a(twrap_media_type_t type, String key, int value) {
		mediaParams.put(type + "." + key, value);
		return this;
	}

	public ActionConfig setResponseLine(short code, String phrase) {
		responseCode = code;
		responsePhrase = phrase;
		return this;
	}

	/** delete */
	public void a() {
	}
}
