/*
 * Appends timestamped text to files under external storage. appendToFile skips work when media is
 * not mounted, creates the directory when needed and opens the file in append mode. logChat writes
 * each line at once, while logMeetingGroup buffers lines under a lock and writes them in batches;
 * flushMeetingGroupLog writes whatever is left.
 */
package com.pelnerio.norlevan;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class FileLogger {
	
	private static Object lock = new Object();
	/**
	 * Lines buffered since the last meeting-group write; read and reset only while holding lock.
	 */
	private static int pendingWrites; 
	private static StringBuilder buffer = new StringBuilder();
	
	public static void appendToFile(String path, String fileName, String text) {
		 if (!Environment.getExternalStorageState().equals(
				 Environment.MEDIA_MOUNTED)) {
			 // no external media mounted
			 return;
		 }
		 
		 // At this point external data is available
		 // We proceed to create the directories and save the file to it
		 try {
			 if (!(new File(path).exists())) {
				 // directory does not exist so we create it
				 (new File(path)).mkdirs();
			 }

			 // path must end with a separator because the file name is concatenated directly;
			 // every caller here passes a trailing slash.
			 FileOutputStream fOut = new FileOutputStream(path + fileName, true);
			 try {
				 fOut.write(text.getBytes());
				 fOut.flush();
			 } finally {
				 fOut.close();
			 }
		 
		 } catch (IOException e) {
			 e.printStackTrace();
		 }
	}

	public static void appendToLogDir(String fileName, String text) {
		 appendToFile(AppConfig.legacyDataDir+"/", fileName, text);
	}
	
	public static void logChat(String msg) {
		String date = new SimpleDateFormat("dd/MM/yyyy - hh:mm:ss").format(System.currentTimeMillis());
		String text = date + " :::: " + msg + '\n';
		appendToFile(AppConfig.storageRoot+ "/chat_log/", "chat_log.txt", text);
	}

	private static String formatLine(String msg) {
		String date = new SimpleDateFormat("dd/MM/yyyy - hh:mm:ss").format(System.currentTimeMillis());
		return date + " :::: " + msg + '\n';
	}

	public static void logMeetingGroup(String msg) {
		synchronized(lock){
			String text = formatLine(msg);
			pendingWrites++;
			buffer.append(text);
			// Writes once three lines are buffered: the third call writes all three and resets the
			// count and the buffer.
			if(pendingWrites > 2){
				appendToFile(AppConfig.storageRoot+ "/meeting_group_log/", "meeting_group_log.txt", buffer.toString());
				pendingWrites = 0;
				buffer = null;
				buffer = new StringBuilder();
			}
		}
	}
	public static void flushMeetingGroupLog() {
		synchronized(lock){
			// Writes only when lines are pending, so calling it with nothing buffered leaves the
			// file untouched.
			if(pendingWrites > 0){
				appendToFile(AppConfig.storageRoot+ "/meeting_group_log/", "meeting_group_log.txt", buffer.toString());
				pendingWrites = 0;
				buffer = new StringBuilder();
			}
		}
	}
}
