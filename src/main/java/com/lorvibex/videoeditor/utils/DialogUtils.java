package com.lorvibex.videoeditor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorvibex.videoeditor.R;

public class DialogUtils {

	/**
	 * Tells that the video's size can't be read. With finishActivity, OK also closes the screen;
	 * otherwise it stays open so another video can be picked.
	 */
	public static void showVideoSizeDialog(final Activity activity, final boolean finishActivity) {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.msg_video_size)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (finishActivity) {
							activity.finish();
						}
					}
				})
				.show();
	}
}
