/*
 * Previews a video passed as the intent's data URI and, when the done button is clicked, runs an
 * ffmpeg sharpen command on it, then opens PreviewVideoActivity with the result. onCreate installs
 * the ffmpeg binary into the cache directory, resolves the URI to a file path, and shows a
 * thumbnail with a touch-to-play overlay. The path stored in videopath is later used by onClick to
 * build the command, which FFmpegAsyncTask runs before calling back onFFmpegCompleted. The player
 * handed to onPrepared is kept in mp and read by the once-a-second polling thread, and the play
 * flag is toggled by touches and reset on completion.
 */
package com.lorvibex.videoeditor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorvibex.videoeditor.utils.FFmpegAsyncTask;
import com.lorvibex.videoeditor.utils.FFmpegCommandUtil;
import com.lorvibex.videoeditor.utils.OutputFileUtil;
import com.lorvibex.videoeditor.utils.VideoUtil;

import java.io.File;
import java.io.IOException;

public class SharpenActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener, FFmpegAsyncTask.OnFFmpegCompleteListener {

	private VideoView mVideoView = null;
	private ImageView mImgTouchToPlay = null;
	private ImageView mImgInitialThumb = null;
	private SeekBar mSeekBarStartTime = null;
	private MediaPlayer mp;
	private boolean play;
	/**
	 * Loop condition of the polling thread; the thread also ends when reading the position throws
	 * or the thread is interrupted.
	 */
	private boolean musicThreadFinished = false;
	private String outputVideoPath;

	private FFmpegAsyncTask ffmpegAsyncTask;
	private static final String TAG = "FFMPEG";

	String videopath;
	private Uri mVideoUri = null;

	SeekBar.OnSeekBarChangeListener startTimeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The slider only logs its value; the sharpen command built in onClick does not read
			// it.
			Log.e("SharpenActivity", "sharpen percentage ; " + progress + " %");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharpen);

		Intent i = getIntent();
		// Get the video uri.
		mVideoUri = i.getData();

		// Get the widget reference from xml layout
		mVideoView = (VideoView) findViewById(R.id.videoView);

		mImgInitialThumb = (ImageView) findViewById(R.id.imageViewVideoScreenShot);
		mImgTouchToPlay = (ImageView) findViewById(R.id.imageViewVideoScreenTouchPlay);
		mSeekBarStartTime = (SeekBar) findViewById(R.id.seekBarVideo);

		// Runs before any command is built, so the binary is in place when onClick starts the
		// task.
		installFfmpeg();

		mVideoView.setVideoURI(mVideoUri);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);

		mImgInitialThumb.setVisibility(View.VISIBLE);
		mImgTouchToPlay.setVisibility(View.VISIBLE);
		mVideoView.setVisibility(View.GONE);

		mImgTouchToPlay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The handler does not check the event action and returns true, consuming every
				// touch. When already playing it only clears the flag; otherwise it starts
				// playback and polling and swaps the overlay for the video view.
				if (play) {
					play = false;

				} else {
					play = true;

					mVideoView.start();
					startThread();

					mImgInitialThumb.setVisibility(View.GONE);
					mImgTouchToPlay.setVisibility(View.GONE);
					mVideoView.setVisibility(View.VISIBLE);
				}

				return true;
			}
		});

		// May be null when the content provider has no DATA column row for this URI.
		videopath = getPathFromURI(mVideoUri);
		// A URI with no local path gets no thumbnail, because a File is built from the path.
		if (mVideoUri.toString().contains("http")
				|| TextUtils.isEmpty(videopath)) {

		} else {
			Bitmap bitmap = getVideoFrame(new File(videopath));
			mImgInitialThumb.setImageBitmap(bitmap);
		}

		mVideoView.getDuration();

		// Get the device screen dimension.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;

		// Set the videoview height to half the screen width
		ViewGroup.LayoutParams param = mVideoView.getLayoutParams();
		// The height comes from the screen width, for example 1080 pixels wide gives a 540 pixel
		// tall view.
		param.height = width / 2;
		param.width = ViewGroup.LayoutParams.MATCH_PARENT;
		mVideoView.setLayoutParams(param);
		mSeekBarStartTime.setOnSeekBarChangeListener(startTimeListener);

	}

	public void installFfmpeg() {
		File ffmpegFile = new File(getCacheDir(), "ffmpeg");
		String mFfmpegInstallPath = ffmpegFile.toString();
		Log.d(TAG, "ffmpeg install path: " + mFfmpegInstallPath);

		// An existing file is kept as it is, so the raw resource is copied only on the first run.
		if (!ffmpegFile.exists()) {
			try {
				ffmpegFile.createNewFile();
				Log.v(TAG, "Created FFMPEG File. Need to write to it");
			} catch (IOException e) {
				Log.e(TAG, "Failed to create new file!", e);
			}

			VideoUtil.installBinaryFromRaw(this, R.raw.ffmpeg, ffmpegFile);
		} else
			Log.d(TAG, "It was already installed");

		// Marked executable on every call, including when the file already existed.
		ffmpegFile.setExecutable(true);
		Log.d(TAG, String.valueOf(ffmpegFile.canExecute()));
	}

	protected void startThread() {
		Thread musicThread = new Thread(new Runnable() {
			public void run() {
				// mp is null until onPrepared runs, so an early poll throws on getCurrentPosition
				// and the catch ends the thread.
				while (!musicThreadFinished) {
					long current_position, total_duration;
					try {
						Thread.sleep(1000);
						current_position = mp.getCurrentPosition() / 1000;
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						return;
					}

					// Both values are converted from milliseconds to whole seconds before
					// formatting.
					total_duration = mp.getDuration() / 1000;
					final String total = formatDuration(total_duration);
					final String current = formatDuration(current_position);

					runOnUiThread(new Runnable() {
						public void run() {
						}
					});
				}
			}
		});
		musicThread.start();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonSharpenDone:
			FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
			// The output name is derived from the source path, so a URI without a local path
			// passes null here.
			outputVideoPath = OutputFileUtil.createOutputString(videopath);
			Log.e("Path", Environment.getExternalStorageDirectory() + "/path.txt");
			String[] mergeVideos = fFmpegCommand.sharpenVideo(videopath,
					outputVideoPath);
			// The joined command is only logged; the task receives the array itself.
			StringBuilder sb = new StringBuilder();
			for (String string : mergeVideos) {
				sb.append(string + " ");
			}
			Log.e("Command", "" + sb.toString());
			// The view's player gives the duration in milliseconds once prepared, and -1 before,
			// which leaves the progress at 0.
			ffmpegAsyncTask = new FFmpegAsyncTask(this, this, mVideoView.getDuration());
			ffmpegAsyncTask.setCommandStrings(mergeVideos);
			ffmpegAsyncTask.setFilePath(outputVideoPath);
			ffmpegAsyncTask.execute("sh");
			break;
		default:
			break;
		}

	}

	/**
	 * Start the preview of the current video.
	 * 
	 * @param videoUrl
	 * @param sharpenPercentage
	 */
	public void sharpen(String videoUrl, int sharpenPercentage) {
		Toast.makeText(getBaseContext(), "Sharpen in progress",
				Toast.LENGTH_SHORT).show();

		Intent intent = new Intent();
		// Neither parameter is read; the preview receives the source URI rather than a sharpened
		// file.
		intent.setClass(this, PreviewVideoActivity.class);
		intent.putExtra("url1", mVideoUri.toString());
		startActivity(intent);
		// Finishing removes this screen from the back stack.
		finish();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.mp = mp;
		long duration = mp.getDuration() / 1000;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Resetting the flag lets the next touch start playback again from the overlay.
		play = false;
		mImgInitialThumb.setVisibility(View.VISIBLE);
		mImgTouchToPlay.setVisibility(View.VISIBLE);
		mVideoView.setVisibility(View.GONE);
	}

	public String getPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Video.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle. The DATA column is read from
		// the first row; with no cursor or no row the path is null.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			return null;
		}
		// getColumnIndexOrThrow throws IllegalArgumentException if the projection's column is
		// absent from the cursor.
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		return cursor.getString(column_index);
	}

	/**
	 * Utility function to convert media duration from long to formatted string
	 * 
	 * @param duration
	 * @return
	 */
	public String formatDuration(long duration) {

		long seconds, hours, minutes;
		// Takes whole seconds and splits them into hours, minutes and seconds, zero-padding each
		// to two digits. For example, 3725 gives seconds 5, then 62 minutes in total, which is
		// minutes 2 and hours 1, so the result is "01:02:05". Hours above 99 print with all their
		// digits.
		seconds = duration % 60;
		duration /= 60;
		minutes = duration % 60;
		hours = duration / 60;

		String curTime = (hours / 10) >= 1 ? String.valueOf(hours) : "0"
				+ hours;

		curTime += (":" + ((minutes / 10) >= 1 ? String.valueOf(minutes) : "0"
				+ minutes));

		curTime += (":" + ((seconds / 10) >= 1 ? String.valueOf(seconds) : "0"
				+ seconds));

		return curTime;
	}

	public Bitmap getVideoFrame(File video) {
		Bitmap b = null;
		// A missing file returns null, so the thumbnail view is given no bitmap.
		if (video.exists()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(video.getAbsolutePath());
			// Time is in microseconds (20 seconds).
			b = retriever.getFrameAtTime(20000000,
					MediaMetadataRetriever.OPTION_NEXT_SYNC);
			// OPTION_NEXT_SYNC seeks to a sync frame at or after the time; if none is found, for
			// example in a shorter video, this falls back to a full-screen thumbnail from
			// ThumbnailUtils.
			if (b == null) {
				b = ThumbnailUtils.createVideoThumbnail(
						video.getAbsolutePath(),
						MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			}
		}
		return b;
	}

	@Override
	public void onError() {
	}

	@Override
	public void onFFmpegCompleted(String filePath) {
		Intent intent = new Intent();
		intent.setClass(this, PreviewVideoActivity.class);
		// The output file path goes to the preview under the same extra key that sharpen uses for
		// the source URI.
		intent.putExtra("url1", filePath);
		startActivity(intent);
		finish();
	}
}
