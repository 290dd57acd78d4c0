/*
 * Lets the user pick a target size from a spinner and re-encodes the chosen video to that size by
 * running ffmpeg command arrays through FFmpegMultiCommandTask, showing a progress dialog.
 * onCreate reads the duration and grabs one frame, which sets videosize and picks one of two
 * flows. Frames up to 1280 on both sides get one resize pass. Larger ones first get a codec-change
 * pass at the original size, and its output is then resized. onFFmpegCompleted is the callback
 * that moves the flow forward, and openVideoViewerScreen hands the result to a player screen.
 */
package com.lorvibex.videoeditor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorvibex.videoeditor.exoplayer.PlayerActivity;
import com.lorvibex.videoeditor.utils.DialogUtils;
import com.lorvibex.videoeditor.utils.FFmpegCommandUtil;
import com.lorvibex.videoeditor.utils.FFmpegMultiCommandTask;
import com.lorvibex.videoeditor.utils.FileUtils;
import com.lorvibex.videoeditor.utils.OutputFileUtil;
import com.lorvibex.videoeditor.utils.VideoUtil;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class ResizeVideoActivity extends BaseActivity implements
		View.OnClickListener,FFmpegMultiCommandTask.OnFFmpegCompleteListener{

	protected static final String TAG = "FFMPEG";
	protected Point videosize;
	private Uri mVideoUri;
	private String videopath;
	TextView textViewVideoSize;
	private int duration;
	private String outputVideoPath;

	private FFmpegMultiCommandTask ffmpegAsyncTask;
	private ProgressDialog pDialog;
	private int progress;
	private Spinner mSpinnerSize = null;
	private String[] mArraySizes;
	private int targetWidth;
	private int targetHeight;
	private ImageView view;
	/**
	 * Set in onCreate from the sampled frame: true only when both sides are at most 1280, e.g.
	 * 1280x720 gives true and 1920x1080 gives false.
	 */
	private boolean isSingleCommandFlow;
	/**
	 * Divisor for progress: equal to duration for one pass and twice duration for two, so each
	 * finished pass adds its share of 100.
	 */
	private int totalCommandDuration;
	/**
	 * Number of finished passes in the two-pass flow, reset to 0 on each save and advanced in
	 * onFFmpegCompleted.
	 */
	private int cmIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resize);

		mArraySizes = getResources().getStringArray(R.array.video_resize);

		mSpinnerSize = (Spinner) findViewById(R.id.spinner_size);
		textViewVideoSize = (TextView) findViewById(R.id.textview_current_videosize);
		view = (ImageView) findViewById(R.id.sticker);

		mVideoUri = getIntent().getData();
		videopath = FileUtils.getDocApiPath(this, mVideoUri);

		if (mVideoUri != null) {
			MediaPlayer mp = MediaPlayer.create(this, mVideoUri);
			if(mp!=null){
				// MediaPlayer reports the length in milliseconds; it is kept only for progress
				// arithmetic.
				duration = mp.getDuration();
				mp.release();
			}else{
				Toast.makeText(this, "video can`t be played. please select another video", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		// Remote (http) URIs and URIs with no resolvable file path are refused, because the frame
		// grab and ffmpeg both need a local file.
		if (mVideoUri == null || mVideoUri.toString().contains("http")
				|| TextUtils.isEmpty(videopath)) {
			Toast.makeText(this, getString(R.string.msg_unable_to_load), Toast.LENGTH_SHORT).show();
			finish();

		} else {
			Bitmap image = getVideoFrame(new File(videopath));
			if (image == null) {
				Toast.makeText(this, getString(R.string.msg_unable_to_load), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// The size comes from the decoded frame's bitmap, not from metadata, and it is
				// used both for the flow choice and as the codec pass's output size.
				videosize = new Point(image.getWidth(), image.getHeight());
				textViewVideoSize.setText("Current Video Size : "+ videosize.x + " x " + videosize.y);
				if (videosize.x > 0 && videosize.y > 0) {
					if(videosize.x<=1280&&videosize.y<=1280){
						isSingleCommandFlow=true;
					}else{
						isSingleCommandFlow=false;
					}
					Log.e("trim", "isSingleCommandFlow :" + isSingleCommandFlow);
					view.setImageBitmap(image);
				} else {
					DialogUtils.showVideoSizeDialog(this, true);
				}
			}
		}

		// Preloads the first spinner entry so a target size exists before the user makes any
		// selection.
		updateVideoSize(mArraySizes[0]);
		mSpinnerSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
				updateVideoSize(mArraySizes[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		//GoogleAnalytics
				Tracker t = ((ApplicationController) getApplication()).getTracker();
				t.setScreenName("ResizeVideo");
				t.send(new HitBuilders.AppViewBuilder().build());
				if(AdMobManager.isReady(getApplication()))AdMobManager.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(AdMobManager.isReady(getApplication())){
				AdMobManager.show();
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a clock string with two-digit minutes and seconds, e.g. 3725000 ms gives 1:02:05,
	 * 65000 gives 00:01:05, 5000 gives 00:00:05; hours are not padded.
	 */
	public String msToString(long ms) {
        long totalSecs = ms/1000;
        long hours = (totalSecs / 3600);
        long mins = (totalSecs / 60) % 60;
        long secs = totalSecs % 60;
        String minsString = (mins == 0)
            ? "00"
            : ((mins < 10) ? "0" + mins : "" + mins);
        String secsString = (secs == 0)
            ? "00"
            : ((secs < 10) ? "0" + secs : "" + secs);
        return (hours > 0) ? hours + ":" + minsString + ":" + secsString : ((mins > 0) ? "00:" + minsString + ":" + secsString : "00:00:" + secsString);
    }

	/**
	 * Splits an entry such as "640x360" at 'x' and trims each token; an entry without two numeric
	 * tokens throws NoSuchElementException or NumberFormatException.
	 */
	private void updateVideoSize(String str) {
		StringTokenizer tokenizer = new StringTokenizer(str, "x");
		targetWidth = Integer.parseInt(tokenizer.nextToken().trim());
		targetHeight = Integer.parseInt(tokenizer.nextToken().trim());
	}

	/**
	 * Copies the ffmpeg binary from the raw resource into the cache directory only when the file
	 * is absent, but marks it executable on every call.
	 */
	public void installFfmpeg() {
		File mFfmpegFile = new File(getCacheDir(), "ffmpeg");
		String mFfmpegInstallPath = mFfmpegFile.toString();
		Log.d(TAG, "ffmpeg install path: " + mFfmpegInstallPath);

		if (!mFfmpegFile.exists()) {
			try {
				mFfmpegFile.createNewFile();
				Log.v(TAG, "Created FFMPEG File. Need to write to it");
			} catch (IOException e) {
				Log.e(TAG, "Failed to create new file!", e);
			}

			VideoUtil.installBinaryFromRaw(this, R.raw.ffmpeg, mFfmpegFile);
		} else {
			Log.d(TAG, "It was already installed");
		}

		mFfmpegFile.setExecutable(true);
		Log.d(TAG, String.valueOf(mFfmpegFile.canExecute()));
	}
	
	@Deprecated
	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
		Point point = new Point();
		try {
			display.getSize(point);
		} catch (NoSuchMethodError e) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}
	
	public Bitmap getVideoFrame(File f){
		Bitmap image=null;
		if(f.exists()){
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        	retriever.setDataSource(f.getAbsolutePath());
        	// The time is in microseconds, so this asks for the first sync frame at or after 20
        	// seconds; shorter clips can return null, which triggers the thumbnail fallback.
        	image = retriever.getFrameAtTime(20000000L, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        	if(image==null){
        		 image = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        		}
		}
		return image;
		
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		switch (id) {

		case R.id.ButtonResizeSave:
			pDialog = new ProgressDialog(this);
			pDialog.setCancelable(false);
			pDialog.setMessage("converting ... please wait");
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setMax(100);
			pDialog.setProgress(0);
			pDialog.show();
			progress = 0;
			// The single flow resizes directly. The other flow starts at cmIndex 0 with a codec
			// pass writing to "output0", keeping the original size.
			if(isSingleCommandFlow){
				totalCommandDuration =  duration;
				executeResizeCommand(videopath);
			}else{
				cmIndex = 0;
				totalCommandDuration = duration*2;
				changeVideoCodec(videopath, "output"+cmIndex, videosize, totalCommandDuration);
			}
			break;
		}
	}

	/**
	 * Writes to a path derived from its input and starts the resize task. In the two-pass flow the
	 * input is the codec pass's output.
	 */
	private void executeResizeCommand(String videopath) {
		FFmpegCommandUtil ffmpegCommand = new FFmpegCommandUtil(this);
		outputVideoPath = OutputFileUtil.createOutputString(videopath);

		Log.e(TAG, "target size:" + targetWidth + "x" + targetHeight);

		final String[] mergeVideos = ffmpegCommand.resizeVideo(videopath,
				outputVideoPath, targetWidth, targetHeight);

		StringBuilder sbInput = new StringBuilder();
		for (String tmp : mergeVideos) {
			sbInput.append(tmp + " ");

		}
		Log.e("Command", "" + sbInput.toString());

		// The task gets totalCommandDuration, as the codec change before it does, so in the
		// two-pass flow each pass fills half the bar.
		ffmpegAsyncTask = new FFmpegMultiCommandTask(this.pDialog, totalCommandDuration,
				ResizeVideoActivity.this);
		ffmpegAsyncTask.setCommandStrings(mergeVideos);
		ffmpegAsyncTask.setFilePath(outputVideoPath);
		ffmpegAsyncTask.execute(new String[] { "sh" });

	}

	@Override
	public void onError() {

	}

	@Override
	public void onFFmpegCompleted(String resultpath) {
		if(isSingleCommandFlow){
			// duration over totalCommandDuration is 1 here, adding 100. In the two-pass flow each
			// branch adds 50, e.g. 60000/120000*100.
			progress += (int) ((duration/(float)totalCommandDuration)*100);
			if (pDialog != null){
				pDialog.setProgress(progress);
				pDialog.dismiss();
			}
			openVideoViewerScreen(resultpath);
		}else{
			// The pass count selects the next step: 1 means the codec pass finished and its output
			// goes to resize, 2 means resizing finished.
			cmIndex++;
			switch (cmIndex) {
			case 1:
				progress += (int) ((duration/(float)totalCommandDuration)*100);
				pDialog.setProgress(progress);
				executeResizeCommand(resultpath);
				break;
			case 2:
				progress += (int) ((duration/(float)totalCommandDuration)*100);
				if (pDialog != null){
					pDialog.setProgress(progress);
					pDialog.dismiss();
				}
				openVideoViewerScreen(resultpath);
				break;
			}
		}
	}
	/**
	 * Both branches pass the result path as "url1" and finish this screen. The single flow opens
	 * PreviewVideoActivity and the two-pass flow opens PlayerActivity.
	 */
	public void openVideoViewerScreen(String resultpath){
		if(isSingleCommandFlow){
			Intent intent = new Intent();
			intent.setClass(ResizeVideoActivity.this,
					PreviewVideoActivity.class);
			intent.putExtra("url1", resultpath);
			startActivity(intent);
			finish();
		}else{
			Intent intent = new Intent();
			intent.setClass(ResizeVideoActivity.this,
					PlayerActivity.class);
			intent.putExtra("url1", resultpath);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Re-encodes at the given width and height, and the caller passes the original size. The
	 * duration argument is the doubled total, so progress is spread over both passes.
	 */
	private void changeVideoCodec(String inputpath, String outputName,
			Point videosize, int duration) {
		FFmpegCommandUtil ffmpegCommand = new FFmpegCommandUtil(this);
		String outputPath = OutputFileUtil
				.createOutputPathForCodecConversion(outputName);

		final String[] mergeVideos = ffmpegCommand.changeVideoCodec(inputpath,
				videosize.x, videosize.y, outputPath);

		StringBuilder sbInput = new StringBuilder();
		for (String tmp : mergeVideos) {
			sbInput.append(tmp + " ");

		}

		ffmpegAsyncTask = new FFmpegMultiCommandTask(this.pDialog, duration,
				ResizeVideoActivity.this);
		ffmpegAsyncTask.setCommandStrings(mergeVideos);
		ffmpegAsyncTask.setFilePath(outputPath);
		ffmpegAsyncTask.execute(new String[] { "sh" });

	}

	@Override
	protected void onDestroy() {
		// Removes the folder at OutputFileUtil.TEMP whenever the activity is destroyed.
		FileUtils.deleteFolder(OutputFileUtil.TEMP);
		super.onDestroy();
	}
}
