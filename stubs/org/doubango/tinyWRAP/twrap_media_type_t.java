// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

public enum twrap_media_type_t {
	twrap_media_none, twrap_media_audio, twrap_media_video, twrap_media_audiovideo, twrap_media_msrp
}
