// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

/** Codec ids are bit flags, so a set of codecs is an int mask. */
public enum tmedia_codec_id_t {
	tmedia_codec_id_none(0),
	tmedia_codec_id_opus(1 << 0),
	tmedia_codec_id_h264_bp(1 << 1),
	tmedia_codec_id_h265_bp(1 << 2),
	tmedia_codec_id_vp9(1 << 3),
	tmedia_codec_id_red(1 << 4),
	tmedia_codec_id_fec(1 << 5),
	tmedia_codec_id_rtx(1 << 6);

	private final int value;

	tmedia_codec_id_t(int value) {
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}
}
