package com.lorvibex.videoeditor.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs an ffmpeg command and reports its progress to a ProgressDialog.
 */
public class FFmpegMultiCommandTask extends AsyncTask<String, Integer, Long>{
	/**
	 * setCommandStrings must be called before execute(); the execute() arguments are not used.
	 */
	private OnFFmpegCompleteListener listener;
	private String filePath = "";
	private String[] commandStrings;

	private ProgressDialog pDialog;
	private int maxDuration;
	private int currentProgress;

	public interface OnFFmpegCompleteListener {

		/**
		 * Called when the processing completes successfully.
		 * @param filePath
		 */
		public void onFFmpegCompleted(String filePath);

		/**
		 * Called when processing terminates on error.
		 */
		public void onError();
	}

	private static final String TAG = "DEXATI";

	/**
	 * @param pDialog an appropriate Android ProgressDialog which is either already visible or will be shown later
	 * @param duration the duration of the resulting video
	 * @param listener OnFFmpegCompleteListener implementing class to be notified of completion or error of the ffmpeg process
	 */
	public FFmpegMultiCommandTask(ProgressDialog pDialog, int duration, OnFFmpegCompleteListener listener) {
		this.listener = listener;
		this.pDialog = pDialog;
		this.maxDuration = duration;
		// This is the starting point, so this command's percentage adds onto progress already
		// shown by earlier commands in the same dialog.
		this.currentProgress = pDialog.getProgress();
	}

	@Override
	protected Long doInBackground(String... params) {
		try {
			// ffmpeg writes its progress to stderr. Merging it into stdout lets one reader see it
			// and keeps the process from stalling on an unread pipe.
			Process process = new ProcessBuilder().command(commandStrings).redirectErrorStream(true).start();

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder processOutput = new StringBuilder();

			String inputLine = "";
			while ((inputLine = bufferedReader.readLine()) != null) {
				Log.d(TAG, inputLine);
				try {
					long progressTime = ProgressUtil.parseTimeProgress(inputLine);
					// maxDuration must be in milliseconds to match parseTimeProgress; for example,
					// 15000 of 60000 gives 25.
					float percent = (float) progressTime / maxDuration * 100F;
					publishProgress((int)percent);
				} catch (NumberFormatException nfe) {
				}
				processOutput.append(inputLine+"\n");
			}
			bufferedReader.close();
			// A clean exit reports completion; any other exit reports an error.
			return process.waitFor() == 0 ? 0L : 1L;
		} catch (IOException | InterruptedException ioException) {
			ioException.printStackTrace();
		}
		// Starting or reading the process failed, so onPostExecute reports an error.
		return 1L;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		pDialog.setProgress(currentProgress + values[0]);
		super.onProgressUpdate(values);
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	protected void onPostExecute(Long result) {
		if (result == 0) {
			listener.onFFmpegCompleted(filePath);	
		} else if (result == 1) {
			// The dialog would stay up for good, as no completion follows an error.
			pDialog.dismiss();
			listener.onError();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void setCommandStrings(String[] commandStrings) {
		this.commandStrings = commandStrings;
	}

	public void setFilePath(String path) {
		this.filePath = path;
	}
}
