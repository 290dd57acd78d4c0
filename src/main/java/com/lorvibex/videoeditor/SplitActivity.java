/*
 * Lets the user pick a split point in a local video with a seek bar while it plays, then runs
 * FFmpeg commands that cut it into two files and opens a preview of both. onCreate reads the
 * duration, grabs one frame to learn the frame size, and chooses between splitting directly and
 * re-encoding first when either side exceeds 1280. The split button works only after onPrepared
 * has stored the playing MediaPlayer in mp. onFFmpegCompleted then chains the steps, using cmIndex
 * and the shared progress dialog, and finally starts the viewer. A background polling thread runs
 * until musicThreadFinished becomes true.
 */
package com.lorvibex.videoeditor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorvibex.videoeditor.exoplayer.PlayerActivity;
import com.lorvibex.videoeditor.utils.DialogUtils;
import com.lorvibex.videoeditor.utils.FFmpegCommandUtil;
import com.lorvibex.videoeditor.utils.FFmpegMultiCommandTask;
import com.lorvibex.videoeditor.utils.FileUtils;
import com.lorvibex.videoeditor.utils.OutputFileUtil;

import java.io.File;

public class SplitActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener, FFmpegMultiCommandTask.OnFFmpegCompleteListener {
	protected static final String TAG = "FFMPEG";

	private ProgressDialog pDialog;
	private Uri mVideoUri = null;

	private TextView mTxtStartTime = null, mTxtEndTime = null;
	private ImageView mImgInitialThumb = null;
	private SeekBar mSeekBarStartTime = null;

	/**
	 * Stop flag for the polling thread. onClick, onCompletion, onBackPressed and onPause set it to
	 * true; onResume sets it back to false before starting a new thread.
	 */
	private boolean musicThreadFinished = false;
	/**
	 * The split point and the video's end, as strings from msToString; they are passed with
	 * mStartTime to the split command.
	 */
	private String mMiddleTime, mEndTime;

	private String outputVideoPath, outputVideoPath1;
	private FFmpegMultiCommandTask ffmpegAsyncTask;
	private int progress;
	/**
	 * Number of FFmpeg steps finished in the two-step flow; onClick resets it to 0 and
	 * onFFmpegCompleted increments it.
	 */
	private int cmIndex;
	private MediaController mController;
	/**
	 * Player from the VideoView, stored by onPrepared; it stays null until playback is prepared,
	 * and the split button refuses to run while it is null.
	 */
	private MediaPlayer mp;
	private VideoView mVideoView;

	private boolean play;
	private int duration;
	private String totalDuration;
	/**
	 * True when both frame sides are at most 1280, so one split command is enough; otherwise the
	 * video is re-encoded before it is split.
	 */
	private boolean isSingleCommandFlow;
	/**
	 * Sum of the durations of all planned FFmpeg steps, in ms, used to scale the progress dialog:
	 * duration for one step, twice duration for two.
	 */
	private int totalCommandDuration;
	protected Point videosize;
	String videopath;

	/**
	 * Seek bar progress is in whole seconds, because onCreate sets its max to duration / 1000; for
	 * example, a 95,500 ms video gives a max of 95.
	 */
	SeekBar.OnSeekBarChangeListener startTimeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags made while the player is playing move playback; programmatic changes
			// and drags before onPrepared do nothing.
			if (fromUser) {
				if (mp != null)
					if (mp.isPlaying()) {

						Log.e("Tag", "progress : " + progress);

						// Converts the seconds on the seek bar to the milliseconds that seekTo
						// expects, then refreshes both time labels.
						mp.seekTo(progress * 1000);

						long total = mp.getDuration() / 1000;

						String totalTime = formatDuration(total);
						String curTime = formatDuration(progress);

						mTxtStartTime.setText(curTime);
						mTxtEndTime.setText(totalTime);
					}
			}
		}
	};
	/**
	 * Performs the same seek as startTimeListener, but only once playVideo has set play; no view
	 * shown here registers it.
	 */
	SeekBar.OnSeekBarChangeListener endTimeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (play)
					if (mp.isPlaying()) {
						mp.seekTo(progress * 1000);
					}
			}
		}
	};
	private boolean isCompleted = false;
	/**
	 * The first part always starts at zero; only the middle point comes from the user.
	 */
	private String mStartTime = "00:00:00";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_split);
		mVideoUri = getIntent().getData();
		videopath = FileUtils.getDocApiPath(this, mVideoUri);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mImgInitialThumb = (ImageView) findViewById(R.id.imageViewVideoScreenShot);
		mTxtStartTime = (TextView) findViewById(R.id.textViewStartTime);
		mTxtEndTime = (TextView) findViewById(R.id.textViewEndTime);
		mSeekBarStartTime = (SeekBar) findViewById(R.id.seekBarVideo);
		if (mVideoUri != null) {
			
			// This local player only reads the duration and is released at once; the field mp is
			// set later by onPrepared.
			MediaPlayer mp = MediaPlayer.create(this, mVideoUri);
			if (mp != null) {
				duration = mp.getDuration();
				// The seek bar max is in seconds, matching the progress * 1000 seeks in the
				// listeners.
				mSeekBarStartTime.setMax(duration / 1000);
				totalDuration = msToString(duration);
				mp.release();
			} else {
				Toast.makeText(this, "video can`t be played. please select another video", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		mController = new MediaController(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		ViewGroup.LayoutParams param = mVideoView.getLayoutParams();
		// The video area spans the full width at half that height; for example, a 1080 px wide
		// screen gives 540 px.
		param.height = width / 2;
		param.width = -1;
		mVideoView.setLayoutParams(param);
		mTxtEndTime.setText(totalDuration);
		// Remote URIs are rejected, because the frame grab and FFmpeg both need a file path from
		// getDocApiPath.
		if (!mVideoUri.toString().contains("http")) {
			if (!TextUtils.isEmpty(videopath)) {
				Bitmap bitmap = getVideoFrame(new File(videopath));
				if (bitmap != null) {
					videosize = new Point(bitmap.getWidth(), bitmap.getHeight());
					// The frame bitmap's size stands in for the video size; a zero side shows the
					// size dialog instead of starting playback.
					if (videosize != null && videosize.x > 0 && videosize.y > 0) {
						if (videosize != null && videosize.x <= 1280 && videosize.y <= 1280) {
							isSingleCommandFlow = true;
						} else {
							isSingleCommandFlow = false;
						}
						mController.setAnchorView(mVideoView);
						mController.setMediaPlayer(mVideoView);
						mController.setVisibility(View.VISIBLE);
						mVideoView.setMediaController(mController);
						mImgInitialThumb.setImageBitmap(bitmap);
						mVideoView.setVideoURI(mVideoUri);
						mVideoView.setOnPreparedListener(this);
						mVideoView.setOnCompletionListener(this);
						mVideoView.start();

						mImgInitialThumb.setVisibility(View.GONE);
						mVideoView.setVisibility(View.VISIBLE);
						mSeekBarStartTime.setOnSeekBarChangeListener(startTimeListener);
					} else {

						DialogUtils.showVideoSizeDialog(this, true);
					}
				} else {
					Toast.makeText(this, getString(R.string.msg_unable_to_load), Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				Toast.makeText(this, getString(R.string.msg_unable_to_load), Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			Toast.makeText(this, getString(R.string.msg_unable_to_load), Toast.LENGTH_SHORT).show();
			finish();
		}
		// Records an analytics screen view for this screen on every creation.
		Tracker t = ((ApplicationController) getApplication()).getTracker();
		t.setScreenName("SplitVideo");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// show admob ads
				if (AdMobManager.isReady(getApplication())) {
					AdMobManager.show();
				}

	}

	/**
	 * Toggles pause and resume once play is set; the first call only starts playback and the
	 * polling thread.
	 */
	private void playVideo() {
		if (play) {
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				if (mp != null)
					mp.pause();

			} else {
				mVideoView.start();
				if (mp != null)
					mp.start();
			}
		} else {
			play = true;
			mVideoView.start();
			startThread();
			mImgInitialThumb.setVisibility(View.GONE);
			mVideoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wakes once a second and updates the seek bar max from the player's duration in seconds. Any
	 * exception, such as mp being null or an interrupt, ends the thread.
	 */
	protected void startThread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (!musicThreadFinished) {
					int current;
					try {
						Thread.sleep(1000);
						current = mp.getCurrentPosition() / 1000;
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						return;
					}
					long total = mp.getDuration() / 1000;

					String totalTime = formatDuration(total);
					String curTime = formatDuration(current);

					mSeekBarStartTime.setMax((int) total);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.buttonSetSplitStartTime:
			setSplitTime();
			break;

		case R.id.buttonSplit:
			// A split at second 0 would make the first part empty, so it is refused.
			if (mSeekBarStartTime.getProgress() == 0) {
				Toast.makeText(this, "Starting time cannot be zero", Toast.LENGTH_SHORT).show();
			} else {
				if (mp != null) {
					// Stops the polling thread, and setSplitTime fixes mMiddleTime from the seek
					// bar before any command is built.
					musicThreadFinished = true;
					setSplitTime();
					pDialog = new ProgressDialog(this);
					pDialog.setCancelable(false);
					pDialog.setMessage("converting ... please wait");
					pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pDialog.setMax(100);
					pDialog.setProgress(0);
					pDialog.show();
					cmIndex = 0;
					progress = 0;
					if (isSingleCommandFlow) {
						totalCommandDuration = duration;
						executeSplitCommand(videopath);
					} else {
						// larger videos are re-encoded first, then split
						totalCommandDuration = duration + duration;
						// Re-encodes into a file named output0; the split then runs on that file
						// from onFFmpegCompleted.
						changeVideoCodec(videopath, "output" + cmIndex, videosize, totalCommandDuration);
					}

				} else {
					Toast.makeText(this, "Please play video to split", Toast.LENGTH_SHORT).show();
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Builds the re-encode command for the given frame size and runs it on an
	 * FFmpegMultiCommandTask that reports back to onFFmpegCompleted; outputPath becomes the task's
	 * file path.
	 */
	private void changeVideoCodec(String inputPath, String outputName, Point videosize, int duration) {
		FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
		String outputPath = OutputFileUtil.createOutputPathForCodecConversion(outputName);
		String[] mergeVideos = fFmpegCommand.changeVideoCodec(inputPath, videosize.x, videosize.y, outputPath);
		StringBuilder sb = new StringBuilder();
		for (String string : mergeVideos) {
			sb.append(string + " ");
		}

		ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, duration, this);
		ffmpegAsyncTask.setCommandStrings(mergeVideos);
		ffmpegAsyncTask.setFilePath(outputPath);
		ffmpegAsyncTask.execute(new String[] { "sh" });
	}

	private void setSplitTime() {
		try {
			if (mp != null) {

				// Seek bar seconds become ms for msToString; for example, progress 75 gives 75000
				// and then "00:01:15".
				mMiddleTime = msToString(mSeekBarStartTime.getProgress() * 1000);

				Log.e("Middle time", mMiddleTime);

				mp.pause();
				mVideoView.pause();
				Toast.makeText(this, "Split time set", Toast.LENGTH_SHORT).show();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both output paths go out as url1 and url2; the single-command flow opens
	 * PreviewVideoActivity and the re-encoded flow opens PlayerActivity.
	 */
	public void openVideoViewerScreen() {
		if (isSingleCommandFlow) {
			Intent intent = new Intent();
			intent.setClass(this, PreviewVideoActivity.class);
			intent.putExtra("url1", outputVideoPath);
			intent.putExtra("url2", outputVideoPath1);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, PlayerActivity.class);
			intent.putExtra("url1", outputVideoPath);
			intent.putExtra("url2", outputVideoPath1);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.mp = mp;

		mEndTime = msToString(duration);
		// Looping keeps the video replaying while the user searches for a split point.
		this.mp.setLooping(true);

		Log.e("End time", mEndTime);

		long sec = mp.getDuration() / 1000;

		mTxtStartTime.setText("00:00:00");
		mTxtEndTime.setText(formatDuration(sec));
	}

	public String formatDuration(long duration) {

		long sec = duration % 60;
		long min = duration / 60 % 60;
		long hh = duration / 3600;

		// Each part below 10 gets a leading 0; for example, 3725 seconds gives hh 1, min 2, sec 5
		// and "01:02:05".
		String totalTime = ((hh / 10 >= 1) ? hh : 0 + "" + hh) + ":" + ((min / 10 >= 1) ? min : 0 + "" + min) + ":"
				+ ((sec / 10 >= 1) ? sec : 0 + "" + sec);
		return totalTime;
	}

	public Bitmap getVideoFrame(File video) {
		Bitmap bt = null;
		if (video.exists()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(video.getAbsolutePath());
			// The time is in microseconds, so this asks for the first sync frame at or after 20 s.
			bt = retriever.getFrameAtTime(20000000, MediaMetadataRetriever.OPTION_NEXT_SYNC);

			if (bt == null) {
				// Falls back to a plain thumbnail when the video has no frame at that time, for
				// example when it is shorter.
				bt = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), 2);
			}
		}
		return bt;
	}

	/**
	 * Resets the seek bar, stops polling and shows the thumbnail again in place of the video.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mSeekBarStartTime.setProgress(0);
		play = false;
		musicThreadFinished = true;
		mImgInitialThumb.setVisibility(View.VISIBLE);
		mVideoView.setVisibility(View.GONE);
	}

	public String msToString(long ms) {

		long totalSecs = ms / 1000;
		long hours = (totalSecs / 3600);
		long minutes = (totalSecs / 60) % 60;
		long seconds = totalSecs % 60;
		String minutesString = (minutes == 0) ? "00" : ((minutes < 10) ? "0" + minutes : "" + minutes);
		String secondsString = (seconds == 0) ? "00" : ((seconds < 10) ? "0" + seconds : "" + seconds);
		// Hours are not zero-padded while minutes and seconds are; for example, 3725000 ms gives
		// "1:02:05", and 65000 ms gives "00:01:05".
		if (hours > 0) {
			return hours + ":" + minutesString + ":" + secondsString;
		} else if (minutes > 0) {
			return "00" + ":" + minutesString + ":" + secondsString;
		} else {

			return "00" + ":" + "00" + ":" + secondsString;
		}
	}

	@Override
	public void onError() {
	}

	@Override
	public void onFFmpegCompleted(String filePath) {
		if (isSingleCommandFlow) {
			// One step makes up the whole total, so progress jumps from 0 to 100.
			progress += (int) ((float) duration / totalCommandDuration * 100.0F);
			pDialog.setProgress(progress);
			if (pDialog != null) {
				pDialog.dismiss();
			}
			openVideoViewerScreen();
		} else {
			// In the two-step flow, step 1 is the re-encode, whose output filePath feeds the
			// split; step 2 is the split itself. With totalCommandDuration twice duration, each
			// step adds 50.
			cmIndex++;
			switch (cmIndex) {
			case 1:
				progress += (int) ((float) duration / totalCommandDuration * 100.0F);
				pDialog.setProgress(progress);
				executeSplitCommand(filePath);
				break;
			case 2:
				progress += (int) ((float) duration / totalCommandDuration * 100.0F);
				pDialog.setProgress(progress);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				openVideoViewerScreen();
				break;
			default:
				break;
			}
		}

	}

	public void executeSplitCommand(String path) {
		FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
		outputVideoPath = OutputFileUtil.createOutputString(path);
		outputVideoPath1 = OutputFileUtil.createOutputStringSecond(path);
		// Cuts path at mMiddleTime into the range from mStartTime to mMiddleTime and the range
		// from mMiddleTime to mEndTime, written to outputVideoPath and outputVideoPath1.
		String[] trimVideos = fFmpegCommand.splitVideoFile(path, mStartTime, mMiddleTime, mEndTime, outputVideoPath,
				outputVideoPath1);
		StringBuilder sb = new StringBuilder();
		for (String string : trimVideos) {
			sb.append(string + " ");
		}
		Log.e("Command", "" + sb.toString());

		// The task's file path is the first output, and completion returns to onFFmpegCompleted.
		ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, totalCommandDuration, this);
		ffmpegAsyncTask.setCommandStrings(trimVideos);
		ffmpegAsyncTask.setFilePath(outputVideoPath);
		ffmpegAsyncTask.execute(new String[] { "sh" });
	}

	/**
	 * Stops the polling thread and shows an ad, if one is ready, before the activity closes.
	 */
	@Override
	public void onBackPressed() {
		musicThreadFinished = true;
		// show admob ads
		if (AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}
		super.onBackPressed();
	}
	@Override
	protected void onPause() {
		if(mVideoView != null && mVideoView.isPlaying()){
			mVideoView.pause();
		}
		// The polling thread ends here; onResume starts a new one.
		musicThreadFinished = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if(mVideoView != null && !mVideoView.isPlaying()){
			mVideoView.start();;
			musicThreadFinished = false;
			startThread();
		}
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Deletes the folder at OutputFileUtil.TEMP whenever this activity is destroyed.
		FileUtils.deleteFolder(OutputFileUtil.TEMP);
		super.onDestroy();
	}

}
