// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

public enum tmedia_srtp_type_t {
	tmedia_srtp_type_none, tmedia_srtp_type_sdes, tmedia_srtp_type_dtls, tmedia_srtp_type_sdes_dtls
}
