// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

public enum tmedia_srtp_mode_t {
	tmedia_srtp_mode_none, tmedia_srtp_mode_optional, tmedia_srtp_mode_mandatory
}
