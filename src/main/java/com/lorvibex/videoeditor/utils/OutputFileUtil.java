/*
 * Builds output file paths on external storage and creates their directories as a side effect.
 * Names take System.currentTimeMillis to stay distinct across calls, except the codec conversion
 * path, which is fixed by the given name.
 */
package com.lorvibex.videoeditor.utils;

import android.os.Environment;

import java.io.File;

public class OutputFileUtil {
	
	/**
	 * Computed once, when the class is first loaded.
	 */
	public static final String TEMP = Environment.getExternalStorageDirectory() + File.separator + "dexati" + File.separator + "temp";

	/**
	 * Returns lorvibex/editor/Editor<millis>.mp4 under external storage; the name comes only from
	 * the clock, not from videoPath.
	 */
	public static String createOutputString(String videoPath) {

		File externalRootDir = Environment.getExternalStorageDirectory();
		File subSubDir = new File(externalRootDir.getPath() + File.separatorChar + "lorvibex" + File.separatorChar + "editor");
		if (!subSubDir.exists()) {
			subSubDir.mkdirs();
		}

		File mVideo = new File(videoPath);
		int j = mVideo.getName().indexOf(".");
		File file = new File(subSubDir, "Editor" + System.currentTimeMillis() + ".mp4");
		return file.getPath();
	}

	/**
	 * Keeps the source name up to its first dot, so "clip.v2.mp4" gives "clip_<millis>.wav" under
	 * Pictures/VideoEditor; a name with no dot gives -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String createOutputStringForAudio(String videopath) {

		File subDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/VideoEditor");
		if (!subDir.exists()) {
			subDir.mkdirs();
		}

		File mVideo = new File(videopath);
		int j = mVideo.getName().indexOf(".");

		File file = new File(subDir, mVideo.getName().substring(0, j) + "_" + System.currentTimeMillis() + ".wav");
		return file.getPath();
	}

	public static String createOutputStringSecond(String videoPath) {

		File externalRootDir = Environment.getExternalStorageDirectory();
		File subSubDir = new File(externalRootDir.getPath() + File.separatorChar + "lorvibex" + File.separatorChar + "editor");
		if (!subSubDir.exists()) {
			subSubDir.mkdirs();
		}

		File mVideo = new File(videoPath);
		// Called right after createOutputString, often in the same millisecond, so the name differs.
		File file = new File(subSubDir, "Editor" + System.currentTimeMillis() + "_2.mp4");
		return file.getPath();
	}
	
	
	/**
	 * The same fileName always maps to TEMP/codec_conversion/<fileName>.mp4, so a later conversion
	 * with that name writes to the same file.
	 */
	public static String createOutputPathForCodecConversion(String fileName){

		File file1 = new File(TEMP);
		if (!file1.exists()) {
			file1.mkdirs();
		}

		File file = new File(file1,
				"codec_conversion");
		if (!file.exists()) {
			file.mkdirs();
		}

		File file2 = new File(file, fileName+".mp4");
		return file2.getPath();
	}
}
