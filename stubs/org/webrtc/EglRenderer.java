// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
	/** Gets a copy of a rendered frame; the flag tells a screen-share frame. */
	public interface FrameListener {
		void onFrame(Bitmap frame, boolean isShare);
	}
}
