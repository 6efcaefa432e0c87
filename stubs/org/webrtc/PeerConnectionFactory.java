// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.norlevan.ngn.sip.MeetingSession;

/**
 * The process-wide media factory of the fork: it holds the meeting's camera, renderers and data
 * channel. No camera, codec or network here: state is kept so that the app reads back what it set.
 */
public class PeerConnectionFactory {
	private static PeerConnectionFactory factory;
	private static int logLevel;

	public static class InitializationOptions {
		final Context context;

		InitializationOptions(Context context) {
			this.context = context;
		}

		public static Builder builder(Context context) {
			return new Builder(context);
		}

		public static class Builder {
			private final Context context;

			Builder(Context context) {
				this.context = context;
			}

			public Builder setEnableInternalTracer(boolean enable) { return this; }

			public Builder setEnableVideoHwAcceleration(boolean enable) { return this; }

			public InitializationOptions createInitializationOptions() {
				return new InitializationOptions(context);
			}
		}
	}

	/** Passes a remote peer's frames on to the view it is pointed at. */
	public static class ProxyRenderer implements VideoRenderer.Callbacks {
		private VideoRenderer.Callbacks target;

		public synchronized void setTarget(VideoRenderer.Callbacks target) {
			this.target = target;
		}

		@Override
		public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
			if (target != null) {
				target.renderFrame(frame);
			}
		}
	}

	private final EglBase rootEglBase = EglBase.create();
	private final Map<String, VideoRenderer> remoteRenderers = new HashMap<>();
	private MeetingSession session, streamsOwner;
	private MeetingSession.DataChannelEvents dataChannelEvents;
	private VideoRenderer.Callbacks localView, remoteView;
	private boolean sendingVideo = true;
	private boolean frontCamera = true;
	private boolean reusePeerConnection;
	private boolean resourcesReady;
	private boolean flashOn;
	private float zoom = 1f;

	public static void initialize(InitializationOptions options) {
		getPCFactory();
	}

	public static synchronized PeerConnectionFactory getPCFactory() {
		if (factory == null) {
			factory = new PeerConnectionFactory();
		}
		return factory;
	}

	public static void setLogLevels(int level) {
		logLevel = level;
	}

	/** Hands the NTP clock offset to the media clock; returns the offset in ms. */
	public static long nativeSetNTPOffset() {
		return 0;
	}

	/** The remote streams belong to the session's peer connection: another session starts without them. */
	public synchronized void attachSession(MeetingSession session) {
		if (session != null && session != streamsOwner) {
			remoteRenderers.clear();
			streamsOwner = session;
		}
		this.session = session;
	}

	public synchronized void initResource() { resourcesReady = true; }

	/** The screen's views are let go; the peers' streams stay until another session is attached. */
	public synchronized void deinitResource() {
		resourcesReady = false;
		for (VideoRenderer renderer : remoteRenderers.values()) {
			((ProxyRenderer) renderer.getCallbacks()).setTarget(null);
		}
	}

	public void reusePeerConnectionResource(boolean reuse) { reusePeerConnection = reuse; }

	public void checkAndRegatheringFailNetwork() {
	}

	public EglBase getRootEglBase() { return rootEglBase; }

	public void bindLocalView(VideoRenderer.Callbacks renderer) { localView = renderer; }

	public void bindRemoteView(VideoRenderer.Callbacks renderer) { remoteView = renderer; }

	public synchronized void bindRemoteView(String peerId, VideoRenderer.Callbacks renderer) {
		remoteRenderer(peerId).setTarget(renderer);
	}

	public synchronized void bindScreenSharingView(String peerId, VideoRenderer.Callbacks renderer) {
		bindRemoteView(peerId, renderer);
	}

	private ProxyRenderer remoteRenderer(String peerId) {
		VideoRenderer renderer = remoteRenderers.get(peerId);
		if (renderer == null) {
			renderer = new VideoRenderer(new ProxyRenderer());
			remoteRenderers.put(peerId, renderer);
		}
		return (ProxyRenderer) renderer.getCallbacks();
	}

	public synchronized Map<String, VideoRenderer> getRemoteVideoRendererMap() { return remoteRenderers; }

	public synchronized VideoRenderer getRemoteVideoRenderer(String peerId) { return remoteRenderers.get(peerId); }

	public boolean isSendingVideo() { return sendingVideo; }

	public void setSendingVideo(boolean sending) { sendingVideo = sending; }

	public boolean allowSwitchCamera() { return true; }

	public boolean isUsingFrontCamera() { return frontCamera; }

	public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
		frontCamera = !frontCamera;
		if (handler != null) {
			handler.onCameraSwitchDone(frontCamera);
		}
	}

	public int getVideoWidth() { return 640; }

	public int getVideoHeight() { return 480; }

	public void registerDataChannelEvents(MeetingSession.DataChannelEvents events) { dataChannelEvents = events; }

	/** No peer is connected: what the app sends is kept here, oldest first, for a test to read as the peer. */
	public final java.util.List<String> sentDataChannelMessages = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

	public void sendDataChannelMessage(String message) {
		sentDataChannelMessages.add(message);
	}

	/** A message from the peer on the data channel, handed to the registered listener (test hook). */
	public void deliverDataChannelMessage(String message) {
		if (dataChannelEvents != null) {
			dataChannelEvents.onChannelMessage(message);
		}
	}

	/**
	 * The MCU's NOTIFY about a participant's stream (state "full"/"partial" on joining, "delete" on leaving), as the
	 * fork hands it to the app: a joining stream gets its remote renderer first, then the MEETING_NOTIFY broadcast goes
	 * out (test hook, in the manner of SipStack.deliverMessage).
	 */
	public static void deliverStream(Context context, String focusId, int index, int total, String state) {
		if (!"delete".equals(state)) {
			synchronized (getPCFactory()) {
				getPCFactory().remoteRenderer(focusId);
			}
		}
		context.sendBroadcast(new android.content.Intent("MEETING_NOTIFY").putExtra("state", state).putExtra("focusId", focusId)
				.putExtra("index", index).putExtra("total", total));
		if ("delete".equals(state)) {
			synchronized (getPCFactory()) {
				getPCFactory().remoteRenderers.remove(focusId);
			}
		}
	}

	/** Returns 0 when done, -1 when the camera has no flash. */
	public int flash(boolean on) {
		if (frontCamera) {
			return -1;
		}
		flashOn = on;
		return 0;
	}

	public boolean hasFlash() { return !frontCamera; }

	public int zoom(float zoom) {
		this.zoom = zoom;
		return 0;
	}

	public boolean isZoomSupport() { return true; }

	public void focus(int[] area) {
	}

	public boolean isFocusSupport() { return true; }
}
