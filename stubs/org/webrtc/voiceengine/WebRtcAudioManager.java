// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc.voiceengine;

/** Audio device facts the echo canceller uses. */
public class WebRtcAudioManager {
	public int GetOutputBufferSize() {
		return 256;
	}

	public int GetDeviceSampleRate() {
		return 48000;
	}
}
