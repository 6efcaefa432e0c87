// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc;

public class CameraEnumerationAndroid {
	/** Rotation added to the camera's own, in degrees. */
	public static int extraRotation = 0;
}
