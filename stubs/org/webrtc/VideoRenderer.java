// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc;

/** A video sink: frames go to its Callbacks. */
public class VideoRenderer {
	public static class I420Frame {
	}

	public interface Callbacks {
		void renderFrame(I420Frame frame);
	}

	private final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	public Callbacks getCallbacks() {
		return callbacks;
	}
}
