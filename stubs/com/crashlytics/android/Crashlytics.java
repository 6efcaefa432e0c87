// Stand-in for Crashlytics (com.crashlytics.android), which is not served. Nothing is reported: log
// lines go to logcat. The one-letter names are the ones the code calls: a(String) logs a line,
// b(String) sets the user name, c(String) sets the user identifier.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    static String userName, userIdentifier;

    public static void a(String msg) {
        log(msg);
    }

    public static void b(String name) {
        userName = name;
    }

    public static void c(String identifier) {
        userIdentifier = identifier;
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "exception (" + userIdentifier + ")", t);
    }
}
