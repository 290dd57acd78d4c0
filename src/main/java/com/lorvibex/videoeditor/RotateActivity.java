/*
 * Lets the user preview a picked video, choose one of three rotation modes and convert it with
 * FFmpeg, then hands the result to a viewer screen. onCreate resolves the content URI to a file
 * path, reads the duration from a throwaway MediaPlayer and the frame size from a sampled frame.
 * It then picks a one-step flow (rotate only) or, for frames over 1280 pixels, a two-step flow
 * (codec conversion, then rotate). The Done button starts the first FFmpegMultiCommandTask, and
 * onFFmpegCompleted advances the progress dialog and either chains the next step or opens the
 * result. selectedValue, isSingleCommandFlow, cmIndex, progress and totalCommandDuration are
 * shared between the click handler and that callback.
 */
package com.lorvibex.videoeditor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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

/**
 * Serves as the click handler for the rotate and Done buttons and as the completion listener
 * passed to every FFmpeg task it starts, so each conversion step reports back here.
 */
public class RotateActivity extends BaseActivity implements
		OnCompletionListener, OnPreparedListener, OnClickListener,
		FFmpegMultiCommandTask.OnFFmpegCompleteListener {

	private Uri mVideoUri = null;
	private String videopath;
	private VideoView mVideoView;
	private TextView mTxtStartTime = null;
	private TextView mTxtEndTime = null;
	private MediaController mController;
	private MediaPlayer mp;
	private ProgressDialog pDialog;
	private FFmpegMultiCommandTask ffmpegAsyncTask;
	private String outputVideoPath;
	/**
	 * Source length in milliseconds, read in onCreate; stays 0 when the platform cannot open the
	 * video.
	 */
	private int duration;
	/**
	 * Percent shown in the progress dialog; reset to 0 on Done and raised as each FFmpeg step
	 * finishes.
	 */
	private int progress;
	/**
	 * Expected length in milliseconds of all steps of the current conversion: duration for one
	 * step, twice duration for two. Each step's share of 100 percent is duration /
	 * totalCommandDuration.
	 */
	private int totalCommandDuration;

	protected static final String TAG = "FFMPEG";
	/**
	 * Width and height of a sampled frame; chooses the flow and is passed to the codec conversion.
	 */
	protected Point videosize;
	private RadioButton mRadioClockwise;
	private RadioButton mRadioCounterClockwise;
	private RadioButton mRadioClockwiseVerticalFlip;
	/**
	 * Rotation mode handed to rotateVideoFile: 1, 2 or 3 from the three radio buttons. Starts at 1
	 * to match the clockwise button checked in onCreate.
	 */
	private int selectedValue = 1;
	private String totalDuration = "";
	/**
	 * True when both frame sides are at most 1280, so the video is rotated directly; otherwise it
	 * is converted first and the result opens in PlayerActivity instead of PreviewVideoActivity.
	 */
	private boolean isSingleCommandFlow;
	/**
	 * Count of finished steps in the two-step flow: 0 during conversion, 1 during rotation, 2 when
	 * done.
	 */
	private int cmIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rotate);

		mVideoUri = this.getIntent().getData();
		videopath = FileUtils.getDocApiPath(this, mVideoUri);

		mVideoView = (VideoView) findViewById(R.id.videoView);

		mTxtStartTime = (TextView) findViewById(R.id.textViewStartTime);
		mTxtEndTime = (TextView) findViewById(R.id.textViewEndTime);
		mRadioClockwise = (RadioButton) findViewById(R.id.radio_ninety);
		mRadioCounterClockwise = (RadioButton) findViewById(R.id.radio_ninety_counter_clock);
		mRadioClockwiseVerticalFlip = (RadioButton) findViewById(R.id.radio_ninety_clockwise);

		// The temporary player only reads the duration and is released at once; a null result
		// means the platform cannot open the URI.
		MediaPlayer mPlayer = MediaPlayer.create(this, mVideoUri);

		if (mPlayer != null) {
			duration = mPlayer.getDuration();
			totalDuration = msToString(duration);
			mPlayer.release();
		} else {
			Toast.makeText(
					this,
					"video can`t be played. please select another video",
					Toast.LENGTH_SHORT).show();
			finish();
		}

		mTxtStartTime.setText("00:00:00" + "/" + totalDuration);
		mTxtEndTime.setText("00:00:00" + "/" + totalDuration);

		mController = new MediaController(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		LayoutParams param = mVideoView.getLayoutParams();
		// The video area is half the screen width tall, e.g. 540 px on a 1080 px wide screen.
		param.height = width / 2;
		param.width = LayoutParams.MATCH_PARENT;
		mVideoView.setLayoutParams(param);

		// Remote URIs and URIs with no local file path are turned away, since frame sampling and
		// the FFmpeg commands both work on videopath as a file on disk.
		if (mVideoUri.toString().contains("http")
				|| TextUtils.isEmpty(videopath)) {
			Toast.makeText(this, getString(R.string.msg_unable_to_load),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Bitmap bitmap = getVideoFrame(new File(videopath));
			if (bitmap != null) {
				videosize = new Point(bitmap.getWidth(), bitmap.getHeight());
				if (videosize.x > 0 && videosize.y > 0) {
					// Videos larger than 1280 are re-encoded before being rotated
					if (videosize.x <= 1280 && videosize.y <= 1280) {
						isSingleCommandFlow = true;
					} else {
						isSingleCommandFlow = false;
					}
					Log.e("rotate", "isSingleCommandFlow :" + isSingleCommandFlow);
					mController.setAnchorView(mVideoView);
					mController.setMediaPlayer(mVideoView);
					mController.setVisibility(View.VISIBLE);
					mVideoView.setMediaController(mController);

					mVideoView.setVideoPath(videopath);
					mVideoView.setOnPreparedListener(this);
					mVideoView.setOnCompletionListener(this);
					mVideoView.setOnTouchListener(new View.OnTouchListener() {
						@SuppressLint("ClickableViewAccessibility")
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return false;
						}
					});
					// This listener replaces the activity set as listener just above, so it calls
					// onPrepared itself before starting looped playback.
					mVideoView.setOnPreparedListener(new OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							RotateActivity.this.onPrepared(mp);
							mp.setLooping(true);
							mp.start();
						}
					});
					mVideoView.requestFocus();
				} else {
					// A sampled frame with a zero side gives no usable size, so the size dialog is
					// shown instead of setting up the player.
					DialogUtils.showVideoSizeDialog(this, true);
				}
			} else {
				Toast.makeText(this, getString(R.string.msg_unable_to_load),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		// Each radio click only records its mode; the value is read when the rotate command is
		// built after Done.
		mRadioClockwise.setChecked(true);
		mRadioClockwise.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedValue = 1;
			}
		});

		mRadioCounterClockwise.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedValue = 2;
			}
		});

		mRadioClockwiseVerticalFlip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedValue = 3;
			}
		});

		// Google Analytics
		Tracker t = ((ApplicationController) this.getApplication()).getTracker();
		t.setScreenName("RotateVideo");
		t.send(new HitBuilders.AppViewBuilder().build());

		if(AdMobManager.isReady(this.getApplication())){
			AdMobManager.show();
		}

	}

	/**
	 * Converts milliseconds to a clock string; hours are not padded and are left out when zero.
	 * Example: 3725000 ms gives 3725 s, that is 1 h, 2 min and 5 s, so "1:02:05"; 65000 ms gives
	 * "00:01:05".
	 */
	public String msToString(long ms) {

		long totalSecs = ms / 1000;
		long hours = (totalSecs / 3600);
		long minutes = (totalSecs / 60) % 60;
		long seconds = totalSecs % 60;

		String minutesString = (minutes == 0) ? "00" : (minutes < 10) ? "0"
				+ minutes : "" + minutes;
		String secondsString = (seconds == 0) ? "00" : (seconds < 10) ? "0"
				+ seconds : "" + seconds;
		String result = (hours > 0) ? hours + ":" + minutesString + ":"
				+ secondsString
				: (minutes > 0) ? "00:" + minutesString + ":" + secondsString
						: "00:00:" + secondsString;
		return result;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		// These buttons run no conversion: rotate only shows a message and opens the preview with
		// the source URI.
		case R.id.buttonRotate2:
			rotate(mVideoUri.toString(), 180);
			break;
		case R.id.buttonRotate3:
			rotate(mVideoUri.toString(), 270);
			break;
		case R.id.buttonRotate4:
			rotate(mVideoUri.toString(), 360);
			break;
		case R.id.buttonDone:
			// Playback stops before converting; the dialog cannot be cancelled and runs from 0 to
			// 100, driven by onFFmpegCompleted.
			stopPlayBack();
			pDialog = new ProgressDialog(this);
			pDialog.setCancelable(false);
			pDialog.setMessage("converting ... please wait");
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setMax(100);
			pDialog.setProgress(0);
			pDialog.show();
			progress = 0;
			if(isSingleCommandFlow){
				totalCommandDuration = duration;
				executeRotateCommand(videopath);
			}else{
				cmIndex = 0;
				// Both steps process the full source, so the expected total is twice its length
				// and each finished step adds 50 percent. The first output is named "output0" from
				// cmIndex 0.
				totalCommandDuration = duration+duration;
				changeVideoCodec(videopath, "output" + cmIndex, videosize, totalCommandDuration);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Builds the rotate command for the current selectedValue, writing to an output path derived
	 * from the input, and runs it in the background. In the two-step flow the input is the
	 * converted file from the first step.
	 */
	private void executeRotateCommand(String inputpath) {
		FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
		outputVideoPath = OutputFileUtil.createOutputString(inputpath);
		String[] mergeVideos = fFmpegCommand.rotateVideoFile(inputpath, selectedValue, outputVideoPath);
		StringBuilder sb = new StringBuilder();
		for (String mergeStr : mergeVideos) {
			sb.append(mergeStr + " ");
		}
		ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, duration, this);
		ffmpegAsyncTask.setCommandStrings(mergeVideos);
		ffmpegAsyncTask.setFilePath(outputVideoPath);
		ffmpegAsyncTask.execute("sh");
	}

	/**
	 * Maps the angle to a toast label, then opens PreviewVideoActivity with the source URI and
	 * closes this screen.
	 */
	public void rotate(String videoUrl, int angle) {
		String msg = "";
		switch (angle) {
		case 90:
			msg = "flip verically and rotate by 90 ";
			break;
		case 180:
			msg = "rotate by 90 ";
			break;
		case 270:
			msg = " rotate by -90 ";
			break;
		case 360:
			msg = "flip verically and rotate by -90 ";
			break;

		default:
			break;
		}
		Toast.makeText(getBaseContext(), "Rotating Video " + msg,
				Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		intent.setClass(this, PreviewVideoActivity.class);
		intent.putExtra("url1", mVideoUri.toString());
		startActivity(intent);
		finish();

	}

	@Override
	public void onError() {

	}

	/**
	 * Keeps the player for the seek listeners and labels both times with the length in whole
	 * seconds. Example: 125000 ms gives 125 s, so "00:00/00:02:05".
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		this.mp = mp;
		mp.setLooping(true);
		long sec = mp.getDuration() / 1000;
		mTxtStartTime.setText("00:00" + "/" + formatDuration(sec));
		mTxtEndTime.setText("00:00" + "/" + formatDuration(sec));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * Seek listeners treat progress as seconds and act only on user drags while the video plays.
	 * Example: progress 30 seeks to 30000 ms and labels "00:00:30/" plus the total.
	 */
	OnSeekBarChangeListener startTimeListener = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				if (mp != null) {
					if (mp.isPlaying()) {
						mp.seekTo(progress * 1000);
						int total = mp.getDuration() / 1000;
						String totalTime = formatDuration(total);
						String curTime = formatDuration(progress);
						mTxtStartTime
								.setText(curTime + "/" + totalTime);
					}
				}
			}
		}
	};

	/**
	 * Same as startTimeListener but writes the end-time label.
	 */
	OnSeekBarChangeListener endTimeListener = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				if (mp != null) {
					if (mp.isPlaying()) {
						mp.seekTo(progress * 1000);
						int total = mp.getDuration() / 1000;
						String totalTime = formatDuration(total);
						String curTime = formatDuration(progress);
						mTxtEndTime.setText(curTime + "/" + totalTime);
					}
				}
			}
		}
	};

	/**
	 * Formats seconds as hh:mm:ss, padding each part below 10 with a leading zero. Example: 3725
	 * gives 1 h, 2 min and 5 s, so "01:02:05"; 100 hours or more print all their digits.
	 */
	public String formatDuration(long duration) {

		long sec = duration % 60;
		long min = duration / 60 % 60;
		long hh = duration / 3600;
		String format = ((hh / 10) >= 1 ? hh : "0" + hh) + ":"
				+ ((min / 10) >= 1 ? min : "0" + min) + ":"
				+ ((sec / 10) >= 1 ? sec : "0" + sec);
		return format;

	}

	/**
	 * Returns null when the file is missing. Otherwise it takes the first sync frame at or after
	 * 20 seconds (getFrameAtTime takes microseconds) and falls back to a full-screen thumbnail if
	 * that yields nothing.
	 */
	public Bitmap getVideoFrame(File video) {
		Bitmap bitmap = null;

		if (video.exists()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(video.getAbsolutePath());
			bitmap = retriever.getFrameAtTime(20000000,
					MediaMetadataRetriever.OPTION_NEXT_SYNC);
			if (bitmap == null) {
				bitmap = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
			}
		}

		return bitmap;
	}

	@Override
	public void onFFmpegCompleted(String resultPath) {
		// One-step flow: duration / totalCommandDuration is 1, so progress goes straight to 100
		// before the result opens.
		if(isSingleCommandFlow){
			progress += (int) (((float) duration / totalCommandDuration) * 100);
			if (pDialog != null) {
				pDialog.setProgress(progress);
				pDialog.dismiss();
			}
			openVideoViewerScreen(resultPath);
		}else{
			// Two-step flow: each step adds duration / (2 * duration) * 100 = 50. After step 1 the
			// converted file is fed to the rotate command; after step 2 the rotated file is
			// opened.
			cmIndex++;
			switch (cmIndex) {
			case 1:
				progress += (int) (((float) duration / totalCommandDuration) * 100);
				pDialog.setProgress(progress);
				executeRotateCommand(resultPath);
				break;
			case 2:
				progress += (int) (((float) duration / totalCommandDuration) * 100);
				if (pDialog != null) {
					pDialog.setProgress(progress);
					pDialog.dismiss();
				}
				openVideoViewerScreen(resultPath);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The viewer depends on the flow: large videos that were converted open in PlayerActivity,
	 * direct rotations in PreviewVideoActivity. Both get the path under "url1", and this screen
	 * closes.
	 */
	public void openVideoViewerScreen(String resultpath) {
		if(isSingleCommandFlow){
			Intent intent = new Intent();
			intent.setClass(this, PreviewVideoActivity.class);
			intent.putExtra("url1", resultpath);
			startActivity(intent);
			finish();

		}else{
			Intent intent = new Intent();
			intent.setClass(this, PlayerActivity.class);
			intent.putExtra("url1", resultpath);
			startActivity(intent);
			finish();
		}
	}

	private void stopPlayBack() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}

	@Override
	public void onBackPressed() {
		stopPlayBack();
		if(AdMobManager.isReady(this.getApplication())){
			AdMobManager.show();
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Pauses rather than stops, so the prepared video can go on later.
		if (mVideoView != null) {
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * First step for large videos: re-encodes the source at its sampled width and height into a
	 * codec-conversion path named by outputName. The task is given the two-step total duration.
	 */
	private void changeVideoCodec(String inputPath, String outputName, Point videosize,
			int duration) {
		FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
		String outputPath = OutputFileUtil
				.createOutputPathForCodecConversion(outputName);
		String[] mergeVideos = fFmpegCommand.changeVideoCodec(inputPath,
				videosize.x, videosize.y, outputPath);
		StringBuilder sb = new StringBuilder();
		for (String mergeStr : mergeVideos) {
			sb.append(mergeStr + " ");
		}
		ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, duration, this);
		ffmpegAsyncTask.setCommandStrings(mergeVideos);
		ffmpegAsyncTask.setFilePath(outputPath);
		ffmpegAsyncTask.execute("sh");
	}
	@Override
	protected void onDestroy() {
		// Runs on every destroy, including the finish after handing a result to a viewer, and
		// removes the folder at OutputFileUtil.TEMP.
		FileUtils.deleteFolder(OutputFileUtil.TEMP);
		super.onDestroy();
	}

}
