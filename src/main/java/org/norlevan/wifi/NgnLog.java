/*
 * Sends log text to Android Log under fixed tags, to DebugLog, or to both. logMonitor writes to
 * the given meeting writer first and needs it to be non-null, and debug simply forwards to
 * logMessage.
 */
package org.norlevan.wifi;

import android.util.Log;

import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.utils.DebugLog;

public class NgnLog {

    public static void logMonitor(MeetingSession.MeetingLogWriter meetingLogWriter, String s) {
        meetingLogWriter.writeLog(s);
        Log.e("mon", s);
    }


    public static void logMessage(String s) {
        DebugLog.logCall(s);
    }

    public static void debug(String s) {
        logMessage(s);
    }

    public static void logDataChannel(String log) {
        Log.e("datachannel", log);
    }

    public static void logCamera(String log) {
        Log.e("mycam", log);
        DebugLog.logSip("FROM @logCamera: " + log);
    }
}
