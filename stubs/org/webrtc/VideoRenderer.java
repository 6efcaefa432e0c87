// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc;

/** A video sink: frames go to its Callbacks. */
public class VideoRenderer {
	public static class I420Frame {
		public final int width;
		public final int height;

		public I420Frame(int width, int height) {
			this.width = width;
			this.height = height;
		}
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

	public void dispose() {
	}
}
