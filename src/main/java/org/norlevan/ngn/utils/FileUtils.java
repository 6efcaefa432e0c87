/*
 * Writes, appends and reads text files, with a fixed log directory under external storage. The
 * write methods are synchronized on the class, so concurrent appends don't interleave; reads are
 * not. Failures print a stack trace and are swallowed, so callers never see IOException.
 */
package org.norlevan.ngn.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {

	/**
	 * Resolved once at class load; it has no trailing separator.
	 */
	public static final String storageRoot = String.format("%s/%s", Environment
			.getExternalStorageDirectory().getAbsolutePath(),
			"Android/data/com.example.videocall/files");

	public synchronized static void appendToFile(String path, String fileName,
			String strContent) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				if (!new File(path).exists())
					new File(path).mkdirs();
				// path and fileName are joined with no separator, so path must end with one, as
				// appendToLogFile ensures. Bytes use the platform default charset.
				FileOutputStream stream = new FileOutputStream(path + fileName,
						true);
				try {
					stream.write(strContent.getBytes());
					stream.flush();
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized static void appendToLogFile(String normalName,
			String strContent) {
		// A null or empty name falls back to log.txt; the nested synchronized call re-enters the
		// same class lock.
		appendToFile(String.format("%s/", storageRoot),
				TextUtils.isEmpty(normalName) ? "log.txt" : normalName, strContent);

	}

	public synchronized static void writeFile(String absolutePath,
			String strContent, boolean append) {
		try {
			FileOutputStream stream = new FileOutputStream(absolutePath, append);
			try {
				stream.write(strContent.getBytes());
				stream.flush();
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String readFile(String path, String fileName) {
		File file = new File(path, fileName);
		StringBuilder sb = new StringBuilder();
		BufferedReader reader;
		String line;
		try {
			reader = new BufferedReader(new FileReader(file));
			try {
				while ((line = reader.readLine()) != null) {
					// Every line gets a newline, so CRLF becomes LF and the result ends with one;
					// a missing file yields an empty string.
					sb.append(line).append("\n");
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Closes c when it is not null; a failing close is ignored.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
