package com.pelnerio.norlevan.util;

import android.app.Activity;
import android.os.Bundle;

public class BundleUtils {
	/** Logs every key and value of the bundle, as {@link LogUtils#logBundle} does. */
	public static void logBundle(Activity activity, Bundle bundle) {
		LogUtils.logBundle(activity, bundle);
	}
}
