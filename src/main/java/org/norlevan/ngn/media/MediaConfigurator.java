/*
 * Sets process-wide media defaults through static setters on the tinyWRAP classes: video consumer
 * and producer chroma, display auto-resize, a MediaSessionMgr flag and an unrestricted bandwidth
 * level. It logs the device name and OS version first.
 */
package org.norlevan.ngn.media;

import android.util.Log;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.ProxyVideoConsumer;
import org.doubango.tinyWRAP.ProxyVideoProducer;
import org.doubango.tinyWRAP.tmedia_bandwidth_level_t;
import org.doubango.tinyWRAP.tmedia_chroma_t;
import org.norlevan.wifi.NgnApplication;

public class MediaConfigurator {
	private static final String logTag = MediaConfigurator.class.getCanonicalName();
	
	public static void configure() {
		Log.i(logTag, "JaneDoe: DeviceName = " + EchoTailReporter.getDeviceName());
		Log.i(logTag, "JaneDoe: DeviceVersion = " + EchoTailReporter.getOsVersion());
		
		// Video consumer
		tmedia_chroma_t chroma = NgnApplication.supportsGlEs2() ? tmedia_chroma_t.tmedia_chroma_yuv420p
				: tmedia_chroma_t.tmedia_chroma_rgb565le;
		ProxyVideoConsumer.setDefaultChroma(chroma);
		ProxyVideoConsumer.setDefaultAutoResizeDisplay(true);
		// Video producer
		ProxyVideoProducer.setDefaultChroma(tmedia_chroma_t.tmedia_chroma_nv21);

		MediaSessionMgr.b(false);

		// Bandwidth level
		MediaSessionMgr.defaultsSetBandwidthLevel(tmedia_bandwidth_level_t.tmedia_bl_unrestricted);
	}
}
