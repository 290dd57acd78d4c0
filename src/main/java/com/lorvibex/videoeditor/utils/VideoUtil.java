package com.lorvibex.videoeditor.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoUtil {

	/**
	 * Copies the raw resource into the file, replacing what it held. A failed copy is only logged.
	 */
	public static void installBinaryFromRaw(Context context, int resId, File file) {
		try {
			InputStream in = context.getResources().openRawResource(resId);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			LogConfig.logE("VideoUtil", "Failed to install " + file, e);
		}
	}
}
