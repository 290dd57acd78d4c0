/*
 * Lets the user pick two local videos, convert each with ffmpeg, concatenate the results and open
 * the merged file in a viewer. Each pick goes through onActivityResult into populateViews, which
 * reads the file path, a frame for the size and thumbnail, and the duration. Merging runs as a
 * chain of FFmpegMultiCommandTask jobs: onClick starts the first conversion, and each
 * onFFmpegCompleted call starts the next step, keyed on cmIndex. The steps share path.txt on
 * external storage, an ffmpeg concat list that changeVideoCodec appends to and the final merge
 * command reads.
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
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class MergeActivity extends BaseActivity implements View.OnClickListener, FFmpegMultiCommandTask.OnFFmpegCompleteListener{

	private Uri mVideoUri1 = null;
	private Uri mVideoUri2 = null;

	/**
	 * Slot (1 or 2) that the pending video pick fills; selectVideo's result is routed by it in
	 * onActivityResult and populateViews.
	 */
	private int videoIndex;
	private String videopath1, videopath2;
	private Bitmap bitmapVideoFirst, bitmapVideoSecond;
	private final static int PICK_VIDEO_MERGE = 101;
	private Point videosize1, videosize2;

	private ImageView mImgInitialThumb1 = null;
	private ImageView mImgInitialThumb2 = null;
	private int duration1, duration2;

	protected static final String TAG = "FFMPEG";
	private FFmpegMultiCommandTask ffmpegAsyncTask;
	private ProgressDialog pDialog;
	/**
	 * Number of finished ffmpeg steps; onFFmpegCompleted increments it and switches on it to run
	 * the next step.
	 */
	private int cmIndex;
	private boolean isSingleCommandFlow;
	private String outputVideoPath;
	private int progress;
	/**
	 * Progress denominator in milliseconds: both durations counted twice, once for conversion and
	 * once for the merge.
	 */
	private int totalCommandDuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merge);

		mImgInitialThumb1 = (ImageView) findViewById(R.id.imageViewVideoScreenShot1);
		mImgInitialThumb2 = (ImageView) findViewById(R.id.imageViewVideoScreenShot2);
		// Starts with no concat list, so entries left from an earlier session are not merged.
		resetFilePaths();

		Tracker t = ((ApplicationController) getApplication()).getTracker();
		t.setScreenName("MergeVideo");
		t.send(new HitBuilders.AppViewBuilder().build());

		if(AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}
	}

	private void resetFilePaths(){
		// The concat list lives at the root of external storage; changeVideoCodec and
		// saveVideoFilePath write the same file.
		File file = new File(Environment.getExternalStorageDirectory(), "path.txt");
		if (file != null && file.exists()){
			file.delete();
			Log.e("lp", "file deleted");
		}
	}

	// Appends the path as a "file '...'" entry to the ffmpeg concat list in path.txt
	public void saveVideoFilePath(String path){
		File file = new File(Environment.getExternalStorageDirectory(),"path.txt" );
		// A new file gets the first entry with no trailing newline; an existing file is read back
		// in full and rewritten with the new entry appended.
		if(!file.exists()){
			try{
				file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				PrintWriter pw = new PrintWriter(out);
				pw.append("file '"+path+"'");
				pw.flush();
				pw.close();
				out.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			try {
				FileInputStream fIn = new FileInputStream(file);
				BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
				String aDataRow = "";
				String aBuffer = "";
				try {
					// Each existing line is re-added with a newline, so entries stay one per line;
					// after two calls the file holds "file 'a'", then "file 'b'" and a final
					// newline from println.
					while ((aDataRow = myReader.readLine()) != null) {
						aBuffer += aDataRow + "\n";
					}
					aBuffer += "file '"+path+"'";
					FileOutputStream out = new FileOutputStream(file);
					PrintWriter pw = new PrintWriter(out);
					pw.println(aBuffer);
					pw.flush();
					pw.close();
					myReader.close();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override 
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		case R.id.buttonMerge:
			if(videopath1 == null || videopath2 == null){
				Toast.makeText(this, getString(R.string.msg_plz_sel_two_vid), Toast.LENGTH_SHORT).show();
				return;
			}
			// Drops the entries written while picking, so the concat list holds only the converted
			// outputs that changeVideoCodec appends.
			resetFilePaths();
			// True when either video fits within 1280 in both width and height;
			// openVideoViewerScreen uses it to choose the viewer activity.
			if((videosize1 != null && videosize1.x <= 1280 && videosize1.y <= 1280) || 
					(videosize2 != null && videosize2.x <= 1280 && videosize2.y <= 1280))
				isSingleCommandFlow = true;
			else
				isSingleCommandFlow = false;
			pDialog = new ProgressDialog(this);
			pDialog.setCancelable(false);
			pDialog.setMessage("converting ... please wait");
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setMax(100);
			pDialog.setProgress(0);
			pDialog.show();

			cmIndex = 0;
			progress = 0;
			// E.g. durations of 10000 and 20000 ms give 60000.
			totalCommandDuration = duration1 + duration2 + duration1 + duration2;
			// First step of the chain: converts video one to "output0"; the rest continues from
			// onFFmpegCompleted.
			changeVideoCodec(videopath1, "output"+cmIndex, videosize1, totalCommandDuration);
			break;
		default:
			break;
		}
	}
	public void merge(String firstVideourl,String secondVideourl){
		Toast.makeText(getBaseContext(), "merge Video", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		intent.setClass(MergeActivity.this, PreviewVideoActivity.class);
		// Opens the preview with the first picked URI under "url1" and closes this screen.
		intent.putExtra("url1", mVideoUri1.toString());
		startActivity(intent);
		finish();
	}

	public String formatDuration(long duration) {
		// Input is in seconds; 3725 gives hh 1, min 2, sec 5, formatted "01:02:05". Values of 10
		// or more are not padded.
		long sec = duration % 60;
		long min = duration / 60 % 60;
		long hh = duration / 3600;

		String format = (hh / 10 >= 1 ? hh : ("0" + hh)) + ":"
				+ (min / 10 >= 1 ? min : ("0" + min)) + ":"
				+ (sec / 10 >= 1 ? sec : ("0" + sec));
		return format;
	}

	public Bitmap getVideoFrame(File video) {
		Bitmap thumb = null;
		if (video.exists()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(video.getAbsolutePath());
			// Time is in microseconds, so this asks for the sync frame at or after 20 seconds; if
			// none is returned, a full-screen thumbnail is made instead.
			thumb = retriever.getFrameAtTime(20000000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
			if (thumb == null)
				thumb = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		}
		// Null when the file does not exist or neither frame source returns one.
		return thumb;
	}

	@Override
	public void onError() {

	}

	@Override
	public void onFFmpegCompleted(String result) {
		// With 10000 and 20000 ms of a 60000 total, steps 1, 2 and 3 add 16, 33 and 33, giving 16,
		// 49 and 82 percent.
		cmIndex++;
		switch (cmIndex) {
		case 1:
			progress += (int)(((float)duration1 / totalCommandDuration) * 100f);
			pDialog.setProgress(progress);
			// Step 1: converts video two to "output1", passing videosize1, so it gets the first
			// video's width and height.
			changeVideoCodec(videopath2, "output"+cmIndex, videosize1, totalCommandDuration);
			break;
		case 2:
			progress += (int)(((float)duration2 / totalCommandDuration) * 100f);
			pDialog.setProgress(progress);
			FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
			outputVideoPath = OutputFileUtil.createOutputString(videopath1);
			// Step 2: merges the files listed in path.txt into a path built from video one's path,
			// using the full total as this task's duration.
			String mergeVideos[] = fFmpegCommand.mergeVideoFile(Environment.getExternalStorageDirectory()+"/path.txt", outputVideoPath);
			StringBuilder sb = new StringBuilder();
			for(String cbm : mergeVideos)
				sb.append(cbm+" ");
			Log.e("Command", ""+sb.toString());
			ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, totalCommandDuration, this);
			ffmpegAsyncTask.setCommandStrings(mergeVideos);
			ffmpegAsyncTask.setFilePath(outputVideoPath);
			ffmpegAsyncTask.execute("sh");
			break;
		case 3:
			// Step 3: the merge finished, so the dialog closes and the result is opened.
			progress += (int)(((float)duration2 / totalCommandDuration) * 100f);
			pDialog.setProgress(progress);
			pDialog.dismiss();
			openVideoViewerScreen();
			break;
		default:
			break;
		}
	}

	public void openVideoViewerScreen(){
		// Both branches pass the merged file as "url1" and finish this activity; only the target
		// activity differs.
		if(isSingleCommandFlow){
			Intent intent = new Intent();
			intent.setClass(MergeActivity.this, PreviewVideoActivity.class);
			intent.putExtra("url1", outputVideoPath);
			startActivity(intent);
			finish();
		}else{
			Intent intent = new Intent();
			intent.setClass(MergeActivity.this, PlayerActivity.class);
			intent.putExtra("url1", outputVideoPath);
			startActivity(intent);
			finish();
		}
	}

	public void onClickSelectVideo1(View v) {
		videoIndex = 1;
		selectVideo();
	}

	public void onClickSelectVideo2(View v) {
		videoIndex = 2;
		selectVideo();
	}

	private void selectVideo() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		// The chosen URI comes back in onActivityResult under PICK_VIDEO_MERGE.
		startActivityForResult(Intent.createChooser(intent, "Choose first video to merge "), PICK_VIDEO_MERGE);
	}

	public String msToString(long ms) {
		// Input is in milliseconds; 65000 gives "00:01:05", and 3725000 gives "1:02:05" with the
		// hour left unpadded.
		long totalSecs = ms / 1000;
		long hours = totalSecs / 3600;
		long mins = (totalSecs / 60) % 60;
		long secs = totalSecs % 60;
		String minsString = (mins == 0)
				? "00"
						: ((mins < 10) ? "0" + mins : "" + mins);
		String secsString = (secs == 0)
				? "00"
						: ((secs < 10) ? "0" + secs : "" + secs);
		if (hours > 0) {
			return hours + ":" + minsString + ":" + secsString;
		} else if (mins > 0) {
			return "00:" + minsString + ":" + secsString;
		} else{
			return "00:00:" + secsString;
		}
	}

	private void populateViews() {
		if (mVideoUri1!= null && videoIndex == 1) {
			videopath1 = FileUtils.getDocApiPath(this, mVideoUri1);
			if(videopath1 != null){

				bitmapVideoFirst = getVideoFrame(new File(videopath1));
				// The video size is taken from the grabbed frame; with no frame it is 0x0, which
				// is rejected below.
				if(bitmapVideoFirst != null)
					videosize1 = new Point(bitmapVideoFirst.getWidth(), bitmapVideoFirst.getHeight());
				else
					videosize1 = new Point(0, 0);	
				// A usable size needs both sides above zero; otherwise the path is cleared and the
				// size dialog shown.
				if(videosize1.x > 0 && videosize1.y > 0){
					if(bitmapVideoFirst!=null && bitmapVideoSecond!=null){
						int firstVideoWidth=bitmapVideoFirst.getWidth();
						int firstVideoheight=bitmapVideoFirst.getHeight();
						float ratio1=(float)firstVideoWidth/firstVideoheight;
						int secondVideoWeight=bitmapVideoSecond.getWidth();
						int secondVideoheight=bitmapVideoSecond.getHeight();
						float ratio2=(float)secondVideoWeight/secondVideoheight;
						// If the other video is already picked and the ratios differ, the pick is
						// dropped before the path is saved, the thumbnail is shown or the duration
						// is read.
						if(ratio1 != ratio2){
							Toast.makeText(this,getString(R.string.msg_select_same_sizes), Toast.LENGTH_SHORT).show();
							videopath1 = null;
							return;
						}
					}
					saveVideoFilePath(videopath1);
					mImgInitialThumb1.setVisibility(View.VISIBLE);
					mImgInitialThumb1.setImageBitmap(bitmapVideoFirst);
					// Duration is in milliseconds from MediaPlayer; a null player means the file
					// can't be played, so the select layout stays visible for another pick.
					if((!mVideoUri1.toString().contains("http") || !TextUtils.isEmpty(videopath1)) && mVideoUri1 != null){
						MediaPlayer mp = MediaPlayer.create(this, mVideoUri1);
						if(mp != null){
							duration1 = mp.getDuration();
							mp.release();
							findViewById(R.id.layout_select_video1).setVisibility(View.GONE);
						}else{
							Toast.makeText(this, "video can`t be played. please select another video", Toast.LENGTH_SHORT).show();
							findViewById(R.id.layout_select_video1).setVisibility(View.VISIBLE);
						}
					}
				}else{
					videopath1 = null;
					DialogUtils.showVideoSizeDialog(this, false);
				}
			}
		}

		if (mVideoUri2!=null && videoIndex == 2) {
			videopath2 = FileUtils.getDocApiPath(this, mVideoUri2);
			if(videopath2 != null){
				
				bitmapVideoSecond = getVideoFrame(new File(videopath2));
				if(bitmapVideoSecond != null)
					videosize2 = new Point(bitmapVideoSecond.getWidth(), bitmapVideoSecond.getHeight());
				else
					videosize2 = new Point(0, 0);	
				if(videosize2.x > 0 && videosize2.y > 0){
					if(bitmapVideoFirst!=null && bitmapVideoSecond!=null){
						int firstVideoWidth=bitmapVideoFirst.getWidth();
						int firstVideoheight=bitmapVideoFirst.getHeight();
						float ratio1=(float)firstVideoWidth/firstVideoheight;
						int secondVideoWeight=bitmapVideoSecond.getWidth();
						int secondVideoheight=bitmapVideoSecond.getHeight();
						float ratio2=(float)secondVideoWeight/secondVideoheight;
						// Same aspect ratio check as for slot one, here clearing videopath2; e.g.
						// 1920x1080 against 640x480 gives about 1.78 and 1.33, so the pick is
						// rejected.
						if(ratio1 != ratio2){
							Toast.makeText(this,getString(R.string.msg_select_same_sizes), Toast.LENGTH_SHORT).show();
							videopath2 = null;
							return;
						}
					}
					saveVideoFilePath(videopath2);
					mImgInitialThumb2.setVisibility(View.VISIBLE);
					mImgInitialThumb2.setImageBitmap(bitmapVideoSecond);
					// Reads video two's duration the same way; duration2 feeds the progress total
					// and the step 2 and 3 increments.
					if((!mVideoUri2.toString().contains("http") || !TextUtils.isEmpty(videopath2)) && mVideoUri2 != null){
						MediaPlayer mp = MediaPlayer.create(this, mVideoUri2);
						if(mp != null){
							duration2 = mp.getDuration();
							mp.release();
							findViewById(R.id.layout_select_video2).setVisibility(View.GONE);
						}else{
							Toast.makeText(this, "video can`t be played. please select another video", Toast.LENGTH_SHORT).show();
							findViewById(R.id.layout_select_video2).setVisibility(View.VISIBLE);
						}
					}
				}else{
					videopath2 = null;
					DialogUtils.showVideoSizeDialog(this, false);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When data is null, as on a cancelled pick, the stored URI is kept and populateViews
		// still runs for the current slot.
		if (data != null && requestCode == PICK_VIDEO_MERGE) {
			if (videoIndex == 1) {
				mVideoUri1 = data.getData();
			}
			else if (videoIndex == 2) {
				mVideoUri2 = data.getData();
			}
		}
		populateViews();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if(AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void changeVideoCodec(String inputPath, String outputName, Point videosize, int duration){
		FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
		String outputPath = OutputFileUtil.createOutputPathForCodecConversion(outputName);
		// The output path is added to the concat list before ffmpeg runs, so list order follows
		// call order: output0, then output1.
		saveVideoFilePath(outputPath);
		String mergeVideos[] = fFmpegCommand.changeVideoCodec(inputPath, videosize.x, videosize.y, outputPath);
		StringBuilder sb = new StringBuilder();
		for(String cbm : mergeVideos)
			sb.append(cbm+" ");
		// The task gets the shared dialog and a duration and reports back through
		// onFFmpegCompleted, which drives the next step.
		ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, duration, this);
		ffmpegAsyncTask.setCommandStrings(mergeVideos);
		ffmpegAsyncTask.setFilePath(outputPath);
		ffmpegAsyncTask.execute("sh");
	}

	@Override
	protected void onDestroy() {
		// Deletes the folder named by OutputFileUtil.TEMP before the activity is torn down.
		FileUtils.deleteFolder(OutputFileUtil.TEMP);
		super.onDestroy();
	}
}
