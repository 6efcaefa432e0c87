/*
 * Forwards debug, warn and error messages to the Android log through println, which drops null
 * messages, and holds file-logging settings read once from the config service when the class
 * loads.
 */
package org.norlevan.ngn.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.doubango.tinyWRAP.DDebugCallback;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.wifi.NgnProject;

public class LogUtils {

	public static final boolean isDebug = !NgnProject.enabled;

	/**
	 * isDebug is declared above, so it is already set when used here as the default.
	 */
	public static boolean writeFileLog = NgnEngine
			.getDefaultConfigService().getBooleanOrDefault("GLOBAL_WRITE_FILE_LOG", isDebug);

	/**
	 * Falls back to Log.DEBUG when the config holds no value.
	 */
	public static int fileLogLevel = NgnEngine.getDefaultConfigService()
			.getIntOrDefault("GLOBAL_FILE_LOG_LEVEL", Log.DEBUG);

	protected static Pattern newlinePattern = Pattern.compile("\n");

	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"MM-dd HH:mm:ss.SSS");
	private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat(
			"MMddHHmm");
	/**
	 * The name is fixed at class load to the minute, as "norlevan_" plus MMddHHmm plus ".log".
	 */
	private static final String logFileName = String.format("norlevan_%s.log",
			fileNameFormat.format(new Date()));


	static private DDebugCallback debugCallback;


	public static int debug(String tag, String msg) {
		return println(Log.DEBUG, tag, msg);
	}

	public static int warn(String tag, String msg) {
		return println(Log.WARN, tag, msg);
	}

	public static int error(String tag, String msg) {
		return println(Log.ERROR, tag, msg);
	}

	public static int println(int priority, String tag, String msg) {
		// A null msg returns -1 without logging; otherwise Log.println's result, the number of
		// bytes written, is passed through.
		if (msg == null) {
			return -1;
		}

		return android.util.Log.println(priority, tag, msg);
	}
}
