/*
 * Turns ffmpeg stats lines into elapsed milliseconds, which the task divides by the expected
 * duration for its progress percent.
 */
package com.lorvibex.videoeditor.utils;

import java.util.StringTokenizer;

public class ProgressUtil {

	/**
	 * Reads the "time=" value of an ffmpeg progress line in milliseconds, or -1 if the line has none.
	 */
	public static long parseTimeProgress(String progressString) throws NumberFormatException {
		// Only lines starting with "frame=", ffmpeg's periodic stats lines, are scanned; any other
		// line returns -1.
		if (progressString != null && progressString.startsWith("frame=")) {
			StringTokenizer progressStringTokenizer = new StringTokenizer(progressString);
			long progressTime = 0;
			while (progressStringTokenizer.hasMoreTokens()) {
				String token = progressStringTokenizer.nextToken();
				if (token != null && token.contains("time=")) {
					StringTokenizer timeTokenizer = new StringTokenizer(token.replace("time=", ""), ":");
					if (timeTokenizer.hasMoreTokens()) {
						// "time=00:01:02.50" gives 0 + 60000 + 2500 = 62500 ms; a non-numeric part
						// such as N/A throws NumberFormatException.
						progressTime += Integer.parseInt(timeTokenizer.nextToken()) * 1000 * 60 * 60; // hours
					}
					if (timeTokenizer.hasMoreTokens()) {
						progressTime += Integer.parseInt(timeTokenizer.nextToken()) * 1000 * 60; // minutes
					}
					if (timeTokenizer.hasMoreTokens()) {
						// The compound assignment narrows the float sum to long, dropping any
						// fraction of a millisecond.
						progressTime += Float.parseFloat(timeTokenizer.nextToken()) * 1000; // seconds
					}
					return progressTime;
				}
			}
		}
		return -1;
	}
}
