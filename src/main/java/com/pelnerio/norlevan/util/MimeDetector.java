package com.pelnerio.norlevan.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells a file's extension from its first bytes, for files whose name has none.
 */
public class MimeDetector {
	private static final MimeDetector instance = new MimeDetector();

	public static MimeDetector getinstance() {
		return instance;
	}

	/**
	 * Returns the extension ("jpg", "png", "mp4", ...) the content starts like, or null when the
	 * signature is unknown. The stream is read, not closed.
	 */
	public String detector(InputStream is) throws IOException {
		byte[] b = new byte[12];
		int n = 0, r;
		while (n < b.length && (r = is.read(b, n, b.length - n)) > 0) {
			n += r;
		}
		if (n < 4) {
			return null;
		}
		String head = new String(b, 0, n, "ISO-8859-1");
		if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "jpg";
		if (head.startsWith("\u0089PNG")) return "png";
		if (head.startsWith("GIF8")) return "gif";
		if (head.startsWith("BM")) return "bmp";
		if (head.startsWith("%PDF")) return "pdf";
		if (head.startsWith("PK")) return "zip";
		if (head.startsWith("#!AMR")) return "amr";
		if (head.startsWith("ID3") || ((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0)) return "mp3";
		if (head.startsWith("RIFF") && n >= 12 && head.startsWith("WAVE", 8)) return "wav";
		if (head.startsWith("RIFF") && n >= 12 && head.startsWith("WEBP", 8)) return "webp";
		if (n >= 12 && head.startsWith("ftyp", 4)) {
			return head.startsWith("3gp", 8) ? "3gp" : head.startsWith("M4A", 8) ? "m4a" : "mp4";
		}
		return null;
	}
}
