/*
 * Resolves media and camera settings once, when the class loads, into public static finals. Most
 * come from DeviceOverrides, a table filled in its static block and searched by exact model, then
 * "BRAND:" plus brand, then "HARDWARE:" plus hardware, falling back to the given default. The rest
 * come from NgnEngine, fixed enum values, or the rotation and hardware checks below, which test
 * NgnApplication vendor flags and Build fields. Because the values are final, a changed entry
 * takes effect only in a new process.
 */
package org.norlevan.ngn.utils;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.doubango.tinyWRAP.tmedia_bandwidth_level_t;
import org.doubango.tinyWRAP.tmedia_qos_strength_t;
import org.doubango.tinyWRAP.tmedia_qos_stype_t;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;
import org.doubango.tinyWRAP.tmedia_srtp_type_t;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.ngn.sip.NgnPresenceStatus;

public class MediaConfig {

	/**
	 * The first getBoolean call initializes DeviceOverrides, so its table is full before any
	 * lookup.
	 */
	public static final boolean aecEnabled = DeviceOverrides.getBoolean("GENERAL_AEC", true);
	public static final int echoTailMs = DeviceOverrides.getInt("GLOBAL_GENERAL_ECHO_TAIL", 200);
	public static final int noiseSuppressionLevel = DeviceOverrides.getInt("GENERAL_NOISE_SUPPRESSION_LEVEL", -20);

	/**
	 * Kept as the SWIG integer, while the QoS strength and SRTP settings keep enum names from
	 * toString.
	 */
	public static final int bandwidthLevel = tmedia_bandwidth_level_t.tmedia_bl_medium.swigValue();
	public static final String qosStrength = tmedia_qos_strength_t.tmedia_qos_strength_none.toString();
	public static final tmedia_qos_stype_t qosType = tmedia_qos_stype_t.tmedia_qos_stype_none;

	/**
	 * Bitwise OR of the engine's preferred audio codec and its video codec mask into one
	 * capability set.
	 */
	public static final int mediaCapabilities = NgnEngine.getInstance().getPreferredAudioCodec() |
			NgnEngine.getInstance().getVideoCodecs();
	public static final NgnPresenceStatus presenceStatus = NgnPresenceStatus.Online;
	/**
	 * Each camera gets a normal and an alternative rotation in degrees, computed once here.
	 */
	public static final int frontCameraRotation = getFrontCameraRotation(false);
	public static final int frontCameraRotationAlt = getFrontCameraRotation(true);
	public static final int backCameraRotation = getBackCameraRotation(false);
	public static final int backCameraRotationAlt = getBackCameraRotation(true);
	/**
	 * isDisabledForDevice returns false, so previewFlag is false on every device.
	 */
	public static final boolean previewFlag = isDisabledForDevice();
	public static final boolean previewWithSize = DeviceOverrides.getBoolean("GLOBAL_MISC_PREVIEW_WITH_SIZE", false);

	public static final boolean setMaxDuration = DeviceOverrides.getBoolean("GLOBAL_MISC_SET_MAX_DURATION", false);

	public static final boolean hardwareAllowed = isHardwareAllowed();

	public static  final boolean noScreenRotation = DeviceOverrides.getBoolean("GLOBAL_MISC_NO_SCREEN_ROTATION", false);
	public static  final boolean useQvga = DeviceOverrides.getBoolean("GLOBAL_MISC_USE_QVGA", false);
	public static  final boolean noQvga = DeviceOverrides.getBoolean("GLOBAL_MISC_NO_QVGA", false);
	public static  final boolean noQcif = DeviceOverrides.getBoolean("GLOBAL_MISC_NO_QCIF", false);
	public static  final int fixedFrameRate = DeviceOverrides.getInt("GLOBAL_MISC_USE_FIXED_FRAME_RATE", 0);

	public static  final int audioStreamType = DeviceOverrides.getInt("GLOBAL_MISC_AUDIO_STREAM_TYPE", 0);
	public static final int audioStreamMode  = DeviceOverrides.getInt("GLOBAL_MISC_AUDIO_STREAM_MODE", 0);
	public static final int audioSource  = DeviceOverrides.getInt("GLOBAL_MISC_AUDIO_SOURCE.V1", 7);

	public static final boolean switchUv = DeviceOverrides.getBoolean("GLOBAL_MISC_SWITCH_UV.V1", true);

	public static final boolean hwAlignment = DeviceOverrides.getBoolean("GLOBAL_MISC_HW_ALIGNMENT", false);

	/**
	 * Two lookups of one key with different defaults: with no entry, non-MediaTek devices get true
	 * and MediaTek devices false; with an entry, its value decides, e.g. an entry of 0 makes both
	 * terms false.
	 */
	public static final boolean noMediaCodec  = (!NgnApplication.isMediaTek() && DeviceOverrides.getBoolean("GLOBAL_MISC_NO_MEDIACODEC", true)) ||
			(DeviceOverrides.getBoolean("GLOBAL_MISC_NO_MEDIACODEC", false));
	public static final boolean noNativeAudio = DeviceOverrides.getBoolean("GLOBAL_MISC_NO_NATIVE_AUDIO.V1", true);
	public static final boolean noH265MediaCodec = DeviceOverrides.getBoolean("GLOBAL_MISC_NO_H265MEDIACODEC", false);

	public static final String srtpMode = tmedia_srtp_mode_t.tmedia_srtp_mode_none.toString();
	public static final String srtpType = tmedia_srtp_type_t.tmedia_srtp_type_dtls.toString();

	public static final boolean openBackCameraFirst = DeviceOverrides.getBoolean("OPEN_BACK_CAMERA_FIRST", false);

    /**
     * Returns degrees. With isSamsung() true it gives 0 only for the alternative below SDK 14 when
     * the model contains none of the listed digit strings, else 90; with isHtc() true it gives 90;
     * three exact models get fixed pairs; otherwise 0 only for the alternative when isNotSgp771()
     * is false.
     */
    public static int getFrontCameraRotation(boolean isAlternative) {
        if(NgnApplication.isSamsung()) {
            if(isAlternative && (Build.VERSION.SDK_INT < 14) && !(Build.MODEL.contains("9100") || Build.MODEL.contains("9300") ||
                    Build.MODEL.contains("9308") || Build.MODEL.contains("939") ||
                    Build.MODEL.contains("7100") || Build.MODEL.contains("7108") ||
                    Build.MODEL.contains("719") || Build.MODEL.contains("7510") ||
                    Build.MODEL.contains("7500") || Build.MODEL.contains("6200") ||
                    Build.MODEL.contains("9500") || Build.MODEL.contains("9505") ||
                    Build.MODEL.contains("9508") || Build.MODEL.contains("959")))
                return 0;
            return 90;
        }else if(NgnApplication.isHtc()) {
            return 90;
        } else if (Build.MODEL.equals("A1_07")) {
            return isAlternative ? 270 : 90;
        }else if (Build.MODEL.equals("EBEN T6")) {
            return isAlternative ? 90 : 270;
        } else if (Build.MODEL.equals("TP mini")) {
            return isAlternative ? 0 : 90;
        }
        return isAlternative && !NgnApplication.isNotSgp771() ? 0 : 90;
    }

	public static int getBackCameraRotation(boolean isAlternative){
		if(NgnApplication.isSamsung()){
			// The alternative follows the front camera: 0 when its alternative is 0, otherwise
			// 270.
			return isAlternative ? (getFrontCameraRotation(isAlternative) ==0 ? 0 : 270) : 90;
		}else if(NgnApplication.isHtc()){
			return isAlternative ? 270 : 90;
		}
		// These models return a fixed value whether or not the alternative is asked for.
		if (Build.MODEL.equals("EBEN T6")) {
			return 270;
		} else if (Build.MODEL.startsWith("MagicBox") || Build.MODEL.equals("M100")) {
			return 0;
		}

		// The alternative is 270 except on the listed models, which stay at 90; the xt882 test
		// lowercases the model, so it ignores case.
		return isAlternative && !Build.MODEL.toLowerCase().contains("xt882") && !Build.MODEL.equals("W3HD")  && !Build.MODEL.equals("YP-G70")
				&& !Build.MODEL.equals("A1_07") && !Build.MODEL.equals("U10GT-S") ? 270 : 90;
	}

	public static boolean isHardwareAllowed()
	{
		// False on release strings starting with "2.2" or on the listed models; true everywhere
		// else.
		return !(Build.VERSION.RELEASE.startsWith("2.2") ||
				Build.MODEL.toLowerCase().contains("xt882") ||
				Build.MODEL.equals("W3HD") ||
				Build.MODEL.equals("U10GT-S") ||
				Build.MODEL.equals("Newpad P9")
		);
	}

    public static  boolean isDisabledForDevice() {
        return false;
    }

	// Per-device overrides, keyed by setting name and then by model, "BRAND:" or "HARDWARE:" entry
	static class DeviceOverrides {

		/**
		 * Setting name to a map from device key to integer, booleans stored as 1 or 0; declared
		 * before the static block so it exists when that block fills it.
		 */
		static Map<String, Map<String, Integer>> deviceSettings = new HashMap<>();

		static void putValue(String name, String device, int value) {
			getDeviceMap(name).put(device, value);
		}

		/**
		 * value is unboxed, so it must not be null.
		 */
		static void putFlag(String name, String device, Boolean value) {
			getDeviceMap(name).put(device, value ? 1 : 0);
		}

		/**
		 * A miss creates and stores an empty map, so looking up an unknown name also leaves an
		 * empty entry behind.
		 */
		static Map<String, Integer> getDeviceMap(String name) {
			if (deviceSettings.containsKey(name)) {
				return deviceSettings.get(name);
			} else {
				Map<String, Integer> map = new HashMap<>();
				deviceSettings.put(name, map);
				return map;
			}
		}

		/**
		 * Keys are tried in the order given and the first hit wins, so a model entry beats a brand
		 * entry; null or empty keys are skipped, matching is exact and case-sensitive, and null
		 * means no match.
		 */
		static Integer lookupSetting(String name, String... devices) {
			final Map<String, Integer> deviceOverides = getDeviceMap(name);
			for (String device : devices) {
				if (device == null || device.length() <= 0)
					continue;
				if (deviceOverides.containsKey(device)) {
					return deviceOverides.get(device);
				}
			}
			return null;
		}

		static int getInt(String name, int defaultValue) {
			Integer setting = lookupSetting(name, Build.MODEL, "BRAND:" + Build.BRAND, "HARDWARE:" + Build.HARDWARE);

			if (setting != null) {
				return setting;
			}
			return defaultValue;
		}

		static boolean getBoolean(String name, boolean defaultValue) {
			// Any nonzero value is true: the alignment entry stored as 16<<8 = 4096 reads as true
			// here.
			return getInt(name, defaultValue ? 1 : 0) != 0;
		}

		static {

			// A later put for the same name and key replaces the earlier value.
			putFlag("GENERAL_AEC", "S8600", false);

			putValue("GLOBAL_MISC_AUDIO_STREAM_TYPE", "SCH-i909", android.media.AudioManager.STREAM_MUSIC);

			putValue("GLOBAL_MISC_AUDIO_STREAM_TYPE", "AD683G", android.media.AudioManager.STREAM_MUSIC);
			putValue("GLOBAL_MISC_AUDIO_STREAM_MODE", "SCH-i909", 2);

			putValue("GLOBAL_MISC_AUDIO_STREAM_MODE", "XT882", 0);
			putValue("GLOBAL_MISC_AUDIO_STREAM_MODE", "BRAND:Xiaomi",
					android.media.AudioManager.STREAM_MUSIC);


			putValue("GLOBAL_MISC_AUDIO_SOURCE.V1", "ST18i", 1);
			putValue("GLOBAL_MISC_USE_FIXED_FRAME_RATE", "XT882", 30);

			putValue("GLOBAL_MISC_USE_FIXED_FRAME_RATE", "AD683G", 30);
			putValue("GLOBAL_MISC_USE_FIXED_FRAME_RATE", "EBEN T6", 30);
			putFlag("GLOBAL_MISC_NO_QCIF", "SCH-N719", true);
			putFlag("GLOBAL_MISC_NO_QCIF", "SCH-i939", true);
			putFlag("GLOBAL_MISC_NO_QCIF", "GT-N7100", true);
			putFlag("GLOBAL_MISC_NO_QCIF", "GT-I9300", true);
			putFlag("GLOBAL_MISC_NO_QCIF", "GT-N7108", true);
			putFlag("GLOBAL_MISC_NO_QCIF", "GT-I9308", true);
			putFlag("GLOBAL_MISC_NO_QCIF", "GT-N7105", true);
			putFlag("GLOBAL_MISC_NO_QCIF", "GT-I9305", true);
			putFlag("GLOBAL_MISC_NO_QCIF", "SM-G900H", true);
			putFlag("GLOBAL_MISC_NO_QCIF", "SHV-E250S", true);

			putFlag("GLOBAL_MISC_USE_QVGA", "GT-I9100", true);
			putFlag("GLOBAL_MISC_USE_QVGA", "GT-P7510", true);
			putFlag("GLOBAL_MISC_USE_QVGA", "GT-P6200", true);
			putFlag("GLOBAL_MISC_USE_QVGA", "GT-N7000", true);

			putFlag("GLOBAL_MISC_NO_SCREEN_ROTATION", "Newpad P9", true);

			putFlag("GLOBAL_MISC_PREVIEW_WITH_SIZE", "SCH-i909", true);
			putFlag("GLOBAL_MISC_PREVIEW_WITH_SIZE", "SCH-I809", true);

			putFlag("GLOBAL_MISC_SET_MAX_DURATION", "XT882", true);
			putFlag("GLOBAL_MISC_SWITCH_UV.V1", "HTC One 801e", true);
			putFlag("GLOBAL_MISC_SWITCH_UV.V1", "Nexus 7", true);
			putFlag("GLOBAL_MISC_SWITCH_UV.V1", "GT-I9505", true);
			putFlag("GLOBAL_MISC_SWITCH_UV.V1", "GT-I9500", true);
			putFlag("GLOBAL_MISC_SWITCH_UV.V1", "SM-G900H", true);
			putFlag("GLOBAL_MISC_SWITCH_UV.V1", "SHV-E250S", true);
			putFlag("GLOBAL_MISC_SWITCH_UV.V1", "ALE-TL100", true);
			putFlag("GLOBAL_MISC_SWITCH_UV.V1", "HTC_7060", false);
			
			putValue("GLOBAL_MISC_HW_ALIGNMENT", "GT-I9505", 16<<8);
			
			putFlag("GLOBAL_MISC_NO_MEDIACODEC", "GT-I9500", true);
			putFlag("GLOBAL_MISC_NO_MEDIACODEC", "GT-I9508", true);
			putFlag("GLOBAL_MISC_NO_MEDIACODEC", "SCH-i939", true);
			putFlag("GLOBAL_MISC_NO_MEDIACODEC", "K900", false);

			putFlag("GLOBAL_MISC_NO_NATIVE_AUDIO.V1", "BRAND:htc", true);
			putFlag("GLOBAL_MISC_NO_NATIVE_AUDIO.V1", "BRAND:samsung", true);
			putFlag("GLOBAL_MISC_NO_NATIVE_AUDIO.V1", "BRAND:Sony", true);
			putFlag("GLOBAL_MISC_NO_NATIVE_AUDIO.V1", "BRAND:google", true);
			putFlag("GLOBAL_MISC_NO_NATIVE_AUDIO.V1", "L-01F", true);
			putFlag("GLOBAL_MISC_NO_NATIVE_AUDIO.V1", "BRAND:Xiaomi", true);

			putFlag("GLOBAL_MISC_NO_H265MEDIACODEC", "HARDWARE:mt6752", true);
			putFlag("GLOBAL_MISC_NO_H265MEDIACODEC", "HARDWARE:mt6595", true);

			putFlag("OPEN_BACK_CAMERA_FIRST", "Hi3798MV100", true);
		}
	}
}
