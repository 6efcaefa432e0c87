// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc;

public class PeerConnection {
	public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
}
