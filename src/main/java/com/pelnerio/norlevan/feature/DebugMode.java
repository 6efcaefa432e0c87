package com.pelnerio.norlevan.feature;

import com.pelnerio.norlevan.NorleVan;
import org.norlevan.ngn.utils.secure.PreferenceBuilder;

/**
 * Describes all of different debug options.
 *
 */
public class DebugMode {

	/**
	 * Debug mode enabled or not
	 */
	private static boolean debugEnabled;

	/**
	 * Loads debug mode from the app preferences
	 */
	public static void load() {
		PreferenceBuilder prefs = new PreferenceBuilder(NorleVan.getContext(), NorleVan.getContext().getPackageName());
		debugEnabled = prefs.getBoolean("norlevan.debugmode", false);
	}

	/**
	 * Defined debug options to be used within the app and coresponding UI components.
	 */
	public enum DebugOption {
		AEC("Enable AEC"), DENOISE("Enable Denoise"), AGC("Enable AGC"), HARDWARE_ENCODER("Enable Hardware Encoder"),
		HARDWARE_DECODER("Enable Hardware Decoder"), BLUE_FACE("Blue face");

		/**
		 * Corresponding option title in settings pane
		 */
		private String mTitle;

		private DebugOption(String title) {
			mTitle = title;
		}

		/**
		 * Returns the title of debug option
		 */
		@Override
		public String toString() {
			return mTitle;
		}
	}

}
