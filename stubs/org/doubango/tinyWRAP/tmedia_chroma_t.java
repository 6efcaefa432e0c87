// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

public enum tmedia_chroma_t {
	tmedia_chroma_none, tmedia_chroma_rgb24, tmedia_chroma_bgr24, tmedia_chroma_rgb32, tmedia_chroma_rgb565le, tmedia_chroma_rgb565be, tmedia_chroma_nv12, tmedia_chroma_nv21, tmedia_chroma_yuv422p, tmedia_chroma_uyvy422, tmedia_chroma_yuv420p
}
