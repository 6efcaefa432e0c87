// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

public enum tmedia_qos_stype_t {
	tmedia_qos_stype_none, tmedia_qos_stype_segmented, tmedia_qos_stype_e2e
}
