// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc;

public interface CameraVideoCapturer {
	interface CameraSwitchHandler {
		void onCameraSwitchDone(boolean isFrontCamera);

		void onCameraSwitchError(String errorDescription);
	}
}
