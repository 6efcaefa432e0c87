/*
 * Maps a configured video quality code to a capture width and height, and reads the camera frame
 * rate, both from the engine's config service. getVideoSize picks the P2P or the meeting key
 * depending on whether a pending MeetingSession has its remote side set. It then translates the
 * stored code through the VideoGraphicSize constants.
 */
package org.norlevan.ngn.media.camera;

import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.utils.ConnectionUtils;

public class CameraUtils {
	public enum VideoGraphicSize {
		NotAcceptable(0, 0), QCIF(176, 144), QVGA(320, 240), CIF(352, 288), VGA(
				640, 480), HD(1280, 720), FULLHD(1920, 1080);

		public final int width;
		public final int height;

		private VideoGraphicSize(final int width, final int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Returns the matching constant, or NotAcceptable. QCIF matches on width alone, so 176x200
		 * gives QCIF. The others need both values to match, so 320x200 gives NotAcceptable.
		 */
		public static VideoGraphicSize create(int width, int height) {
			if (width == QCIF.width) {
				return QCIF;
			}
			if (width == QVGA.width && height == QVGA.height) {
				return QVGA;
			}
			if (width == CIF.width && height == CIF.height) {
				return CIF;
			}
			if (width == VGA.width && height == VGA.height) {
				return VGA;
			}
			if (width == HD.width && height == HD.height) {
				return HD;
			}
			if (width == FULLHD.width && height == FULLHD.height) {
				return FULLHD;
			}
			return NotAcceptable;
		}
	}

	public static int[] getVideoSize() {
		int width = 0, height = 0;
		String key = "QOS_VIDEOSIZE_P2P";
		// Code 2, so P2P defaults to HD 1280x720.
		int default_value = 2;
		MeetingSession session = MeetingSession.findPendingSession();
		// A pending meeting with its remote side set switches to the meeting key, which defaults
		// to code 0 (CIF).
		if (session != null
				&& session.isRemoteSet()) {
			key = "QOS_VIDEOSIZE_MEETING_FAKE_KEY";
			default_value = 0;
		}

		int video_size = NgnEngine.getInstance().getConfigService()
				.getIntOrDefault(key, default_value);

		// Codes: 0 CIF (QVGA when NgnApplication.isMediaTek() is true), 1 VGA, 2 HD, 3 by
		// connection type, 4 QCIF, 5 FULLHD; any other code leaves 0x0.
		if (video_size == 0) {
			width = VideoGraphicSize.CIF.width;
			height = VideoGraphicSize.CIF.height;

			if (NgnApplication.isMediaTek()) {
				width = VideoGraphicSize.QVGA.width;
				height = VideoGraphicSize.QVGA.height;
			}
		} else if (video_size == 1) {
			width = VideoGraphicSize.VGA.width;
			height = VideoGraphicSize.VGA.height;
		} else if (video_size == 2) {
			width = VideoGraphicSize.HD.width;
			height = VideoGraphicSize.HD.height;
		} else if (video_size == 4) {
			width = VideoGraphicSize.QCIF.width;
			height = VideoGraphicSize.QCIF.height;
		} else if (video_size == 5) {
			width = VideoGraphicSize.FULLHD.width;
			height = VideoGraphicSize.FULLHD.height;
		} else if (video_size == 3) {
			// Mobile4G or Wifi gives VGA 640x480, Wimax gives HD 1280x720, and any other or null
			// connection gives CIF 352x288.
			ConnectionUtils.ConnectionType conType = NgnApplication
					.getConnectionType();
			if (conType != null) {
				if (conType == ConnectionUtils.ConnectionType.Mobile4G
						|| conType == ConnectionUtils.ConnectionType.Wifi) {
					width = VideoGraphicSize.VGA.width;
					height = VideoGraphicSize.VGA.height;
				} else if (conType == ConnectionUtils.ConnectionType.Wimax) {
					width = VideoGraphicSize.HD.width;
					height = VideoGraphicSize.HD.height;
				} else {
					width = VideoGraphicSize.CIF.width;
					height = VideoGraphicSize.CIF.height;
				}
			} else {
				width = VideoGraphicSize.CIF.width;
				height = VideoGraphicSize.CIF.height;
			}
		}

		return new int[] { width, height };
	}

	public static int getCameraFps() {
		// 25 fps unless QOS_CAMERA_FPS is set.
		return NgnEngine.getInstance().getConfigService()
				.getIntOrDefault("QOS_CAMERA_FPS", 25);
	}
}
