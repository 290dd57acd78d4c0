/*
 * Static wrappers around android.util.Log in which each level is gated by a master switch and its
 * own switch, plus a reader that pulls matching lines from the device log. The switches are
 * private and not final, and nothing in the class changes them, so every call logs as written.
 * getLogs is separate from the level wrappers: it runs logcat as a child process and returns the
 * filtered text.
 */
package com.lorvibex.videoeditor.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging helpers that can be switched off per level.
 * 
 */
public class LogConfig {

	/**
	 * Master switch: each wrapper logs only when this flag and the flag for its level are both
	 * true.
	 */
	static private boolean LOG_ENABLED = true;
	static private boolean DEBUG_LOG_ENABLED = true;
	static private boolean ERROR_LOG_ENABLED = true;
	static private boolean INFO_LOG_ENABLED = true;
	static private boolean VERBOSE_LOG_ENABLED = true;
	static private boolean WARN_LOG_ENABLED = true;

	private LogConfig() {

	}

	/**
	 * Logs at debug level and splits the text into pieces of at most 4000 chars by recursing on
	 * the rest, so 9000 chars go out as 4000, 4000 and 1000; a null str throws
	 * NullPointerException.
	 */
	public static void longInfo(String tag, String str) {
		if (LOG_ENABLED && DEBUG_LOG_ENABLED) {
			if (str.length() > 4000) {
				LogConfig.logD(tag, str.substring(0, 4000));
				longInfo(tag, str.substring(4000));
			} else
				LogConfig.logD(tag, str);
		}
	}

	public static void logD(String tag, String msg) {
		if (LOG_ENABLED && DEBUG_LOG_ENABLED) {
			Log.d(tag, msg);
		}
	}

	public static void logD(String tag, String msg, Throwable tr) {
		if (LOG_ENABLED && DEBUG_LOG_ENABLED) {
			Log.d(tag, msg, tr);
		}
	}

	public static void logE(String tag, String msg) {
		if (LOG_ENABLED && ERROR_LOG_ENABLED) {
			Log.e(tag, msg);
		}
	}

	public static void logE(String tag, String msg, Throwable tr) {
		if (LOG_ENABLED && ERROR_LOG_ENABLED) {
			Log.e(tag, msg, tr);
		}
	}

	public static void logI(String tag, String msg) {
		if (LOG_ENABLED && INFO_LOG_ENABLED) {
			Log.i(tag, msg);
		}
	}

	public static void logI(String tag, String msg, Throwable tr) {
		if (LOG_ENABLED && INFO_LOG_ENABLED) {
			Log.i(tag, msg, tr);
		}
	}

	public static void logV(String tag, String msg) {
		if (LOG_ENABLED && VERBOSE_LOG_ENABLED) {
			Log.v(tag, msg);
		}
	}

	public static void logV(String tag, String msg, Throwable tr) {
		if (LOG_ENABLED && VERBOSE_LOG_ENABLED) {
			Log.v(tag, msg, tr);
		}
	}

	public static void logW(String tag, String msg) {
		if (LOG_ENABLED && WARN_LOG_ENABLED) {
			Log.w(tag, msg);
		}
	}

	public static void logW(String tag, String msg, Throwable tr) {
		if (LOG_ENABLED && WARN_LOG_ENABLED) {
			Log.w(tag, msg, tr);
		}
	}

	/**
	 * logcat -d dumps the current buffer and exits, so the read loop ends; only lines with the
	 * fixed tag marker or the word Exception are kept. Returns null when starting or reading
	 * logcat throws IOException.
	 */
	public static String getLogs() {

		Process mLogcatProc = null;
		BufferedReader reader = null;
		String logs = null;

		try {
			mLogcatProc = Runtime.getRuntime().exec("logcat -d -v long");

			reader = new BufferedReader(new InputStreamReader(
					mLogcatProc.getInputStream()));

			String line;
			StringBuilder log = new StringBuilder();
			String separator = System.getProperty("line.separator");

			while ((line = reader.readLine()) != null) {
				if (line.contains("[ GeoQpons ]") || line.contains("Exception")) {

					// The stamp is the time getLogs reads the line, not the time the entry was
					// logged.
					SimpleDateFormat dateformatter = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");
					Date currentTime = new Date();

					log.append(dateformatter.format(currentTime) + " : " + line + "\n");
				}
			}

			logs = log.toString();
			return logs;

		} catch (IOException ex) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		// Reached only after an IOException, when logs is still null.
		return logs;
	}
}
