/*
 * Runs the external command in commandStrings as a process on a background thread, merging its
 * error output into standard output. Each output line is parsed for a time value, turned into a
 * percentage of maxDuration and shown on a horizontal progress dialog. When the process ends, the
 * dialog is dismissed and the listener is told of success with filePath, or of an error.
 * setCommandStrings must be called before execute, and filePath is only handed back to the
 * listener.
 */
package com.lorvibex.videoeditor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Asynchronous Command Processor
 */
public class FFmpegAsyncTask extends AsyncTask<String, Integer, Long> {
	private static final String TAG = "DEXATI";
	private OnFFmpegCompleteListener listener;
	private ProgressDialog progressDialog;
	private Context rootActivity;

	private String[] commandStrings;
	private String filePath = "";
	/**
	 * Total length in the unit returned by ProgressUtil.parseTimeProgress, used as the divisor for
	 * percentages; the constructor replaces the -1 default.
	 */
	private long maxDuration = -1;

	public FFmpegAsyncTask(Context rootActivity,
			OnFFmpegCompleteListener listener, long videoDuration) {
		super();
		this.rootActivity = rootActivity;
		this.listener = listener;
		maxDuration = videoDuration;
	}

	/**
	 * The command comes from commandStrings, not from the execute arguments.
	 */
	protected Long doInBackground(String... arg0) {
		try {
			Process process = new ProcessBuilder()
					.command(commandStrings).redirectErrorStream(true).start();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				Log.d(TAG, line);
				int progress = 0;
				try {
					// Lines without a time value throw NumberFormatException and publish no
					// progress.
					long progressTime = ProgressUtil.parseTimeProgress(line);
					Log.e("progress1", "progress : " + progressTime);
					// Float division keeps fractions; for example, progressTime 30000 with
					// maxDuration 120000 gives 0.25 × 100 = 25.
					progress = (int) ((float) progressTime / maxDuration * 100);


					publishProgress(progress);
				} catch (NumberFormatException e) {

				}

				builder.append(line + "\n");
			}
			bufferedReader.close();
			// 0 when ffmpeg exits cleanly, so the listener receives onFFmpegCompleted with filePath;
			// any other exit gives 1 and onError.
			return process.waitFor() == 0 ? 0L : 1L;
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		return 1L;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	protected void onPostExecute(Long result) {
		// The dialog is dismissed and cleared before the listener runs, so a listener that starts
		// another task does not find this dialog still showing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (result == 0)
			listener.onFFmpegCompleted(filePath);
		else if (result == 1) {
			listener.onError();
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog cannot be cancelled, and its 0 to 100 range matches the percentages published
		// from doInBackground.
		progressDialog = new ProgressDialog(rootActivity);
		progressDialog.setMessage("Converting...Please Wait ");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.show();
	}

	public void setCommandStrings(String[] commandStrings) {
		this.commandStrings = commandStrings;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressDialog.setProgress(values[0]);
		super.onProgressUpdate(values);
	}

	/**
	 * Interface to be used by activity component
	 */
	public static interface OnFFmpegCompleteListener {
		public void onFFmpegCompleted(String filePath);

		public void onError();
	}
}
