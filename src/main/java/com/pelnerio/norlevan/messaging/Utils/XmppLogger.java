/*
 * Writes each message to logcat at error level and appends it, prefixed by time and tag, to a
 * per-day file named with DebugLog's day format, unless logging is turned off.
 */
package com.pelnerio.norlevan.messaging.Utils;

import android.util.Log;

import com.pelnerio.norlevan.EsfpProject;

import java.util.Date;

import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.FileUtils;

/**
 * Logs XMPP connection events to logcat and to that day's "_xmpp.txt" file.
 */
public class XmppLogger {

    public static void log(String tag, String text) {
        if (EsfpProject.disableLogging) {
            return;
        }
        Log.e(tag, text);
        Date date = new Date(System.currentTimeMillis());
        String day, time;
        // The shared DebugLog formatters are used under the DebugLog class lock, since date format
        // objects are not thread-safe.
        synchronized (DebugLog.class) {
            day = DebugLog.dayFormat.format(date);
            time = DebugLog.timeFormat.format(date);
        }
        // The day string names the file; a message goes in as the formatted time, a space, the
        // tag, ": ", the text and a newline.
        FileUtils.appendToLogFile(day + "_xmpp.txt", time + " " + tag + ": " + text + "\n");
    }
}
