// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

public enum tmedia_bandwidth_level_t {
	tmedia_bl_low,
	tmedia_bl_medium,
	tmedia_bl_hight,
	tmedia_bl_unrestricted;

	public final int swigValue() {
		return ordinal();
	}

	public static tmedia_bandwidth_level_t swigToEnum(int value) {
		return values()[value];
	}
}
