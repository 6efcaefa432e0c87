// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/** A SurfaceView that shows one video stream (local preview or a remote peer, by target id). */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
	/** Screen rotation that every renderer applies, in the app's layout modes. */
	public static int rotation = 0;

	private final List<EglRenderer.FrameListener> frameListeners = new ArrayList<>();
	private final List<Boolean> frameFlags = new ArrayList<>();
	private String targetId;
	private boolean localRenderer;
	private boolean landscape;
	private boolean mirror;
	private int rotationValue;
	private int displayMode;
	private float eglScale = 1f;
	private float translateX, translateY;
	private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public SurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
	}

	public void release() {
		frameListeners.clear();
		frameFlags.clear();
	}

	@Override
	public void renderFrame(VideoRenderer.I420Frame frame) {
	}

	public void setScalingType(RendererCommon.ScalingType scalingType) { this.scalingType = scalingType; }

	public void setMirror(boolean mirror) { this.mirror = mirror; }

	public void setEnableHardwareScaler(boolean enabled) {
	}

	public void addFrameListener(EglRenderer.FrameListener listener, float scale, boolean applyFpsReduction) {
		frameListeners.add(listener);
		frameFlags.add(applyFpsReduction);
	}

	/** No media here: hands one frame to the waiting listeners, which are then dropped, as the next drawn frame does (test hook). */
	public void deliverFrame(android.graphics.Bitmap frame) {
		List<EglRenderer.FrameListener> listeners = new ArrayList<>(frameListeners);
		List<Boolean> flags = new ArrayList<>(frameFlags);
		frameListeners.clear();
		frameFlags.clear();
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onFrame(frame, flags.get(i));
		}
	}

	public void removeFrameListener(EglRenderer.FrameListener listener) {
		int i = frameListeners.indexOf(listener);
		if (i >= 0) {
			frameListeners.remove(i);
			frameFlags.remove(i);
		}
	}

	public void setTargetId(String targetId) { this.targetId = targetId; }

	public void setLocalRenderer(boolean local) { this.localRenderer = local; }

	public void setRotationValueChanged(int rotation) { this.rotationValue = rotation; }

	public void setEglScale(float scale) { this.eglScale = scale; }

	public void setTranslate(float dx, float dy) {
		translateX = dx;
		translateY = dy;
	}

	public void setLandscape(boolean landscape) { this.landscape = landscape; }

	public void setDisplayMode(int mode) { this.displayMode = mode; }
}
