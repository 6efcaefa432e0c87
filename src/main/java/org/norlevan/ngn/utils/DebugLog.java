/*
 * Writes debug messages for several app areas both to logcat, at error level under a per-area tag,
 * and to a per-day text file through FileUtils.appendToLogFile. Every log method follows the same
 * steps: it formats the current time into a day stamp for the file name and a clock stamp for the
 * line, then appends the time, a space, the message and a newline.
 */
package org.norlevan.ngn.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugLog {
    /**
     * SimpleDateFormat is not thread-safe. The log methods are static synchronized, so their use
     * of these two shared instances is serialized on the class.
     */
    public static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
    /**
     * Clock stamp written at the start of each file line, in 12-hour form with milliseconds,
     * formatted with the default locale.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss.SSS");
    
	/**
	 * Accepts a message and drops it, writing nothing to logcat or to any file.
	 */
	public static void logIgnored(String s) {
	}
	
    /**
     * The file name is the day stamp followed by "_contact.txt", so each day's messages for this
     * area go to their own file. The other methods differ only in logcat tag and file suffix.
     */
    public static synchronized void logContact(String s) {
        Log.e("contact", s);
        Date date = new Date(System.currentTimeMillis());
        String dateIn = dayFormat.format(date);
        if (dateIn.contains("00")) {
            dateIn = dateIn.replace("00", "");
        }
        String time = timeFormat.format(date);
        FileUtils.appendToLogFile(dateIn + "_contact.txt", time + " " + s + "\n");
    }
    
    public static synchronized void logSip(String s) {
        Log.e("tinysip", s);
        Date date = new Date(System.currentTimeMillis());
        String dateIn = dayFormat.format(date);
        if (dateIn.contains("00")) {
            dateIn = dateIn.replace("00", "");
        }
        String time = timeFormat.format(date);
        FileUtils.appendToLogFile(dateIn + "_sipcon.txt", time + " " + s + "\n");
    }

    public static synchronized void logGroupChat(String s) {
        Log.e("groupchat", s);
        Date date = new Date(System.currentTimeMillis());
        String dateIn = dayFormat.format(date);
        if (dateIn.contains("00")) {
            dateIn = dateIn.replace("00", "");
        }
        String time = timeFormat.format(date);
        FileUtils.appendToLogFile(dateIn + "_groupchat.txt", time + " " + s + "\n");
    }

    public static synchronized void logCall(String s) {
        Log.e("nhat", s);
        Date date = new Date(System.currentTimeMillis());
        String dateIn = dayFormat.format(date);
        if (dateIn.contains("00")) {
            dateIn = dateIn.replace("00", "");
        }
        String time = timeFormat.format(date);
        FileUtils.appendToLogFile(dateIn + "_call.txt", time + " " + s + "\n");
    }
    
    public static synchronized void logCallHistory(String s) {
        Log.e("callhistory", s);
        Date date = new Date(System.currentTimeMillis());
        String dateIn = dayFormat.format(date);
        if (dateIn.contains("00")) {
            dateIn = dateIn.replace("00", "");
        }
        String time = timeFormat.format(date);
        FileUtils.appendToLogFile(dateIn + "_callhistory.txt", time + " " + s + "\n");
    }
    
    public static synchronized void logCamera(String s) {
        Log.e("crashcamera", s);
        Date date = new Date(System.currentTimeMillis());
        String dateIn = dayFormat.format(date);
        if (dateIn.contains("00")) {
            dateIn = dateIn.replace("00", "");
        }
        String time = timeFormat.format(date);
        FileUtils.appendToLogFile(dateIn + "_camera.txt", time + " " + s + "\n");
    }
}
