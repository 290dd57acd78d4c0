/*
 * Previews one or two video files, whose paths come from the intent extras "url1" and "url2", and
 * lets the user move each file into the device's camera folder, delete it, or close the screen.
 * Each VideoView starts playing as soon as it is prepared. At that point it stores its
 * MediaPlayer, sets its seek bar maximum to the duration in whole seconds, and starts a background
 * thread that polls the position once a second to update the seek bar and the time labels. The
 * seek-bar listeners touch the stored player only after the matching play flag has been set in
 * onPrepared. The finished flags end the polling loops; they are set on back press and when a
 * playing video is deleted. After each successful delete, finishOnNoVideo closes the activity once
 * no video file remains on disk.
 */
package com.lorvibex.videoeditor;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PreviewVideoActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "KM";
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	/**
	 * Content URI that addVideo inserts its MediaStore row into.
	 */
	private static final Uri STORAGE_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	
	private LinearLayout mLayoutVideo1, mLayoutVideo2;
	
	private String videoPath1, videoPath2;
	private VideoView mVideoView1, mVideoView2;

	private ImageView mImgInitialThumb1 = null;
	private ImageView mImgInitialThumb2 = null;
	private ImageView mImgTouchToPlay1 = null;
	private ImageView mImgTouchToPlay2 = null;
	private MediaPlayer mp1, mp2;
	private MediaController mMediaController1, mMediaController2;
	
	/**
	 * Set true in each onPrepared after the player has been stored. The seek listeners check them
	 * so they never call mp1 or mp2 before those are assigned, and the delete dialogs clear them.
	 */
	private boolean play1, play2 ;
	/**
	 * Loop condition for startThread's polling. It starts true so no thread runs until onPrepared
	 * clears it. Setting it true again ends the loop at its next check, about one second later.
	 */
	private boolean musicThreadFinished1 = true;
	private boolean musicThreafFinished2 = true;
	
	private SeekBar seekBarVideo1, seekBarVideo2;
	private TextView textviewCurrentTime1, textviewCurrentTime2, textviewTotalTime1,
	textviewTotalTime2;
	
	
	/**
	 * Progress is in whole seconds because the maximum is duration / 1000, so progress * 1000
	 * converts back to milliseconds; dragging to 75 seeks to 75000 ms. Only user drags are
	 * handled, because the polling thread also calls setProgress and those calls must not seek.
	 */
	private SeekBar.OnSeekBarChangeListener seekbar1Listener = new SeekBar.OnSeekBarChangeListener() {
		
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
				if (play1) {
					Log.e("Tag", "progress : " + progress);
					mp1.seekTo(progress * 1000);
				}
			}
		}
	};
	
	/**
	 * Same conversion as for video 1, with the user check and the play check combined into one
	 * condition.
	 */
	SeekBar.OnSeekBarChangeListener seekbar2Listener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser && play2) {
				Log.e("Tag", "progress : " + progress);
				mp2.seekTo(progress * 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		
		
		videoPath1 = getIntent().getStringExtra("url1");
		videoPath2 = getIntent().getStringExtra("url2");
		
		mVideoView1 = (VideoView) findViewById(R.id.videoView1);
		mVideoView2 = (VideoView) findViewById(R.id.videoView2);
		mImgInitialThumb1 = (ImageView) findViewById(R.id.imageViewVideoScreenShot1);
		mImgInitialThumb2 = (ImageView) findViewById(R.id.imageViewVideoScreenShot2);
		
		mImgTouchToPlay1 = (ImageView) findViewById(R.id.imageViewVideoScreenTouchPlay1);
		mImgTouchToPlay2 = (ImageView) findViewById(R.id.imageViewVideoScreenTouchPlay2);
		
		seekBarVideo1 = (SeekBar) findViewById(R.id.seekbar_video1);
		seekBarVideo2 = (SeekBar) findViewById(R.id.seekbar_video2);
		
		textviewCurrentTime1 = (TextView) findViewById(R.id.textview_video1_current_time);
		textviewCurrentTime2 = (TextView) findViewById(R.id.textview_video2_current_time);
		
		textviewTotalTime1 = (TextView) findViewById(R.id.textview_video1_total_time);
		textviewTotalTime2 = (TextView) findViewById(R.id.textview_video2_total_time);
		
		mLayoutVideo2 = (LinearLayout) findViewById(R.id.layoutVideo2);
		
		mLayoutVideo1 = (LinearLayout) findViewById(R.id.layoutVideo1);
		
		
		mMediaController1 = new MediaController(this);
		mMediaController2 = new MediaController(this);
		// Thumbnails and the touch-to-play overlays stay hidden and the video views are shown
		// directly, since playback starts on its own in onPrepared.
		mImgInitialThumb1.setVisibility(View.GONE);
		mImgInitialThumb2.setVisibility(View.GONE);
		mImgTouchToPlay1.setVisibility(View.GONE);
		mImgTouchToPlay2.setVisibility(View.GONE);
		
		mVideoView1.setVisibility(View.VISIBLE);
		mVideoView2.setVisibility(View.VISIBLE);
		
		
		 // Get the dimensions of the views 
		 DisplayMetrics dm = new DisplayMetrics(); 
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 int heightPixels = dm.heightPixels; 
		 int width = dm.widthPixels;
		 // Both views get this same LayoutParams object, so each is full width and half the screen
		 // width tall; a 1080 px wide screen gives 540 px.
		 ViewGroup.LayoutParams param = mVideoView1.getLayoutParams();
		 
		 param.height = width / 2; 
		 param.width = ViewGroup.LayoutParams.MATCH_PARENT;
		 
		 mVideoView1.setLayoutParams(param);
		 mVideoView2.setLayoutParams(param);
		 
		
		
		// With no first path, view 1 has no source, so its onPrepared never runs and mp1 stays
		// null.
		if(videoPath1 != null) {
			mVideoView1.setVideoPath(videoPath1);
		}
		
		// A missing second path hides the whole second video block, not just the view.
		if(videoPath2 != null) {
			mVideoView2.setVideoPath(videoPath2);
		} else {
			mLayoutVideo2.setVisibility(View.GONE);
		}
		
		// Codes not matched by either switch leave their message empty. Returning true marks the
		// error as handled, and the activity then closes.
		mVideoView1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String msg = "";
                switch (extra){
                    case MediaPlayer.MEDIA_ERROR_IO:
                        msg = "MEDIA_ERROR_IO";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        msg = "MEDIA_ERROR_MALFORMED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        msg = "MEDIA_ERROR_UNSUPPORTED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        msg = "MEDIA_ERROR_TIMED_OUT";
                        break;
                }
                String msg2 = "";
                switch (what){
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        msg2 = "MEDIA_ERROR_UNKNOWN";
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        msg2 = "MEDIA_ERROR_SERVER_DIED";
                        break;
                }
				Toast.makeText(PreviewVideoActivity.this, "video playback failed " + "msg=" + msg + ", msg2=" + msg2, Toast.LENGTH_SHORT).show();
				finish();
				return true;
			}
		});
		
		// Video 2 reports failure without any error codes and also closes the activity.
		mVideoView2.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
	            Toast.makeText(PreviewVideoActivity.this, "video playback failed ", Toast.LENGTH_SHORT).show();
				finish();
				return true;
			}
		});
		
		// The player is stored before the path check. Inside the check, the finished flag must be
		// cleared before startThread2 runs, or the polling loop would exit at once.
		mVideoView2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				
					mp2 = mp;
					if (videoPath2 != null) {
						// Integer division drops the last partial second; 95400 ms gives a maximum
						// of 95.
						seekBarVideo2.setMax(mp2.getDuration() / 1000);
						seekBarVideo2
								.setOnSeekBarChangeListener(seekbar2Listener);
						mMediaController2.setAnchorView(mVideoView2);
						mMediaController2.setMediaPlayer(mVideoView2);
						mMediaController2.setVisibility(View.VISIBLE);
						mVideoView2.setMediaController(mMediaController2);
						
						mVideoView2.start();
						play2 = true;
						musicThreafFinished2 = false;
						startThread2();
					}
				}
		});
		
		// Mirrors the video 2 handler: store the player, size the seek bar, attach the controller,
		// start playback, then start the polling thread.
		mVideoView1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				
					mp1 = mp;
					
					if (videoPath1 != null) {
						seekBarVideo1.setMax(mp1.getDuration() / 1000);
						seekBarVideo1
								.setOnSeekBarChangeListener(seekbar1Listener);
						mMediaController1.setAnchorView(mVideoView1);
						mMediaController1.setMediaPlayer(mVideoView1);
						mMediaController1.setVisibility(View.VISIBLE);
						mVideoView1.setMediaController(mMediaController1);
						
						mVideoView1.start();
						play1 = true;
						musicThreadFinished1 = false;
						startThread();
					}
				}
		});
		
		
		// Both branches read a frame from a local file. getVideoFrame returns null when that file
		// does not exist, so a URL path leaves the thumbnail unset.
		if(videoPath2 != null) {
			if(!videoPath2.toString().contains("http") && !TextUtils.isEmpty(videoPath2)) {
				Bitmap bitmap2 = getVideoFrame(new File(videoPath2));
				if (bitmap2 != null) {
					mImgInitialThumb2.setImageBitmap(bitmap2);
				}
			} else if(videoPath2 != null) {
				Bitmap bitmap2 = getVideoFrame(new File(videoPath2));
				if (bitmap2 != null) {
					mImgInitialThumb2.setImageBitmap(bitmap2);
				}
			}
		}
		
		
		
		// Obtain the shared Tracker instance.
		ApplicationController application = (ApplicationController) getApplication();
		// Sends one screen-view hit under the name "PreviewVideos" each time the activity is
		// created.
		Tracker t = application.getTracker();
		t.setScreenName("PreviewVideos");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		//Set AdMob Ads
		if(AdMobManager.isReady(getApplication())) {
			// The ad is shown only when the ad manager reports it is ready.
			AdMobManager.show();
		}
	}
	
	/**
	 * The thread sleeps before each read, so the first label update comes one second after
	 * playback starts. Any exception from the sleep or the position read ends the thread. Text
	 * changes are posted through runOnUiThread, while setProgress is called from this thread.
	 */
	protected void startThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!musicThreadFinished1) {
					final int currentPosition;
					try {
						Thread.sleep(1000);
						currentPosition = mp1.getCurrentPosition() / 1000;
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						return;
					}
					final int total = mp1.getDuration() / 1000;

					// Both values are whole seconds, so formatDuration receives seconds, not
					// milliseconds.
					final String totalTime1 = formatDuration(total);
					final String curTime1 = formatDuration(currentPosition);
					seekBarVideo1.setProgress(currentPosition);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							textviewTotalTime1.setText(totalTime1);
							textviewCurrentTime1.setText(curTime1);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Same loop as startThread, but driven by mp2, musicThreafFinished2 and the video 2 widgets.
	 */
	protected void startThread2() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!musicThreafFinished2) {
					final int currentPosition;
					try {
						Thread.sleep(1000);
						currentPosition = mp2.getCurrentPosition() / 1000;

					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						return;
					}
					final int total = mp2.getDuration() / 1000;
					final String totalTime2 = formatDuration(total);
					final String curTime2 = formatDuration(currentPosition);
					seekBarVideo2.setProgress(currentPosition);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							textviewTotalTime2.setText(totalTime2);
							textviewCurrentTime2.setText(curTime2);
						}
					});
				}
			}
		}).start();

	}
	
	/**
	 * Dispatches by view id: the gallery buttons move the matching path, the delete buttons ask
	 * for confirmation first, and the done button closes the screen.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button1_move_to_gallery:
			moveToGallery(videoPath1);
			break;
		case R.id.button2_move_to_gallery:
			moveToGallery(videoPath2);
			break;
		case R.id.button1_delete:
			showAlertDialogForVideo1();
			break;
		case R.id.button2_delete:
			showAlertDialogForVideo2();
			break;
		case R.id.buttonPreviewSplitDone:
			finish();
			break;
		}
	}
	
	
	/**
	 * The dialog cannot be cancelled, so the user must choose. On a successful delete, if video 1
	 * is playing, both views are paused and both polling loops are stopped. Video 1's widgets are
	 * then hidden and finishOnNoVideo decides whether to close. Choosing "No" resumes video 1 if
	 * it is not playing.
	 */
	private void showAlertDialogForVideo1() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Delete Confirmation");
		alertDialogBuilder.setMessage("Are you sure you want to delete?");
		alertDialogBuilder.setCancelable(false).setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						boolean b = deleteVideo(videoPath1);
						if (b) {
							if (mp1 != null && play1 && mp1.isPlaying()) {
								play1 = false;
								mVideoView1.pause();
								if(mVideoView2 != null && mVideoView2.isPlaying()) {
									mVideoView2.pause();
								}
								// Both flags are set, so video 2's labels also stop updating even
								// though video 2 stays on screen.
								musicThreadFinished1 = true;
								musicThreafFinished2 = true;
							}
							mLayoutVideo1.setVisibility(View.GONE);
							mVideoView1.setVisibility(View.GONE);
							mImgInitialThumb1.setVisibility(View.GONE);
							mImgTouchToPlay1.setVisibility(View.GONE);
							finishOnNoVideo();
							Toast.makeText(PreviewVideoActivity.this,"Video successfully deleted",Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(PreviewVideoActivity.this,"Video not found",Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(mVideoView1 != null && !mVideoView1.isPlaying()) {
					mVideoView1.start();
				}
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Same flow as for video 1, but there is no toast for success or failure, and "No" only
	 * dismisses the dialog.
	 */
	private void showAlertDialogForVideo2() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Delete Confirmation");
		alertDialogBuilder.setMessage("Are you sure you want to delete?");
		alertDialogBuilder.setCancelable(false).setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						boolean b = deleteVideo(videoPath2);
						if (b) {
							if (mp2 != null && play2 && mp2.isPlaying()) {
								play2 = false;
								mVideoView2.pause();
								if(mVideoView1 != null && mVideoView1.isPlaying()) {
									mVideoView1.pause();
								}
								musicThreadFinished1 = true;
								musicThreafFinished2 = true;
							}
							mLayoutVideo2.setVisibility(View.GONE);
							mVideoView2.setVisibility(View.GONE);
							mImgInitialThumb2.setVisibility(View.GONE);
							mImgTouchToPlay2.setVisibility(View.GONE);
							finishOnNoVideo();
						}
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	
	/**
	 * The path must be non-null, because the File constructor throws on null. The file is renamed
	 * into the camera directory with "LOV" prefixed; /x/clip.mp4 becomes <camera dir>/LOVclip.mp4.
	 * renameTo returns false when it cannot move the file, for example across mount points. On
	 * success the media scanner is asked to index the new path and the activity closes.
	 */
	public void moveToGallery(String path) {
		final File sd = getCameraDirectory();
		File file = new File(path);
		Log.v("KM", "Move to Gallery:" + path + ", File exist:" + file.exists());
		File destination = new File(sd, "LOV" + file.getName());
		Log.v("KM", "Move to Gallery Destination:" + destination.getAbsolutePath() + ", File exist:" + destination.exists());
		
		//move file to gallery named with 'LOV'
		boolean success = file.renameTo(destination);
		Log.v("KM", "Saving Status:" + success);
		if (success) {
			
			MediaScannerConnection.scanFile(PreviewVideoActivity.this, new String[] { 
					destination.toString() }, null, 
					new MediaScannerConnection.OnScanCompletedListener() { 
						public void onScanCompleted(String path, Uri uri) { 
							Log.v("KM","Scanned path=" + path + " , uri=" + uri); } }); 
			
			Toast.makeText(this, "Your Video is moved to Photo Gallery. " +
	                "Please check Gallery for Video next time.", Toast.LENGTH_LONG).show(); 
			finish();
		} else {
			Toast.makeText(this, "Video Cannot be moved to Gallery at this time.", Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Picks DCIM/Camera if it is a directory. Otherwise it picks the DCIM subfolder with the most
	 * entries, and if there is none, the Pictures directory.
	 */
	public File getCameraDirectory() {
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM);

		File cameraDirectory = new File(storageDir, "Camera");
		if (cameraDirectory.exists() && cameraDirectory.isDirectory()) {
			return cameraDirectory;
		} else {

			// pick the folder with the most files, skipping thumbnails and Facebook
			// null when DCIM is missing or unreadable, which leaves only the Pictures fallback
			File[] files = storageDir.listFiles();
			File bigDirectory = null;
			int mostFiles = 0;

			// The strict greater-than test means an empty folder never wins and, on a tie, the
			// first folder listed is kept. Folders named .thumbnails or Facebook are skipped in
			// any letter case.
			for (File CurFile : files != null ? files : new File[0]) {
				if (CurFile.isDirectory() && 
						CurFile.listFiles().length > mostFiles && 
						!CurFile.getName().equalsIgnoreCase(".thumbnails") && 
						!CurFile.getName().equalsIgnoreCase("Facebook")) {
					mostFiles = CurFile.listFiles().length;
					bigDirectory = CurFile;
				}
			}

			if (bigDirectory != null) {
				cameraDirectory = bigDirectory;
				return cameraDirectory;
			} else {
				cameraDirectory = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES);
				return cameraDirectory;
			}
		}
	}
	
	
	/**
	 * Copies the file into directory and, only if that move succeeds, registers it as an mp4
	 * video. degree must have at least one element; its first value becomes the orientation. If
	 * the move fails, nothing is inserted and no message is shown.
	 */
	public void addVideo(ContentResolver cr, String title, long dateTaken, 
            Location location, String directory, File filename, int[] degree) {
	String newFilePath = moveFile(filename.getPath(), new File(directory, filename.getName()).getPath());
	if(newFilePath != null) {
		File file = new File(newFilePath);
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Video.VideoColumns.TITLE, title);
		values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, Long.valueOf(dateTaken));
		values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.VideoColumns.ORIENTATION, Integer.valueOf(degree[0]));
		values.put(MediaStore.Video.VideoColumns.DATA, file.getPath());
		// insert returns null when the row is not created; the toast appears only on success.
		Uri uri = cr.insert(STORAGE_URI, values);
		
		if (uri != null) {
			Toast.makeText(this, "Image saved to galley", Toast.LENGTH_LONG).show();
		}
	}
}

	/**
	 * Copies in 1 KB chunks and deletes the source only after the copy is flushed and closed, so a
	 * failed copy leaves the original in place. Missing parent folders are created. Returns the
	 * output path, or null if any exception is thrown.
	 */
	private String moveFile(String inputFile, String outputFile) {
		try {
			File dir = new File(outputFile).getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = new FileInputStream(inputFile);
			OutputStream out = new FileOutputStream(outputFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// write the output file (You have now copied the file)
			out.flush();
			out.close();

			// delete the original file
			new File(inputFile).delete();
		} catch (FileNotFoundException fnfe1) {
			outputFile = null;

		} catch (Exception e) {
			outputFile = null;
		}

		return outputFile;
	}
	
	/**
	 * Returns true only if the file existed and File.delete succeeded; a missing file gives false,
	 * which the dialogs report as not found.
	 */
	private boolean deleteVideo(String url) {
		File file = new File(url);
		if(file != null && file.exists()) {
			boolean b = file.delete();
			if(b) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Ignores both paths and only closes the activity.
	 */
	public void merge(String firstVideourl, String secondVideourl) {
		finish();
	}
	
	
	/**
	 * Reads the DATA column of the first row, or returns null when the query gives no cursor or
	 * no row.
	 * managedQuery ties the cursor to this activity's lifecycle.
	 */
	public String getPathFromURI(Uri contentUri) {
	      String res = null;
	      String[] proj = { MediaStore.Images.Media.DATA };
	      Cursor cursor =  managedQuery(contentUri, proj, null, null, null); 
	      if(cursor != null && cursor.moveToFirst()) {
		         int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		         res = cursor.getString(column_index);
	      }
	      return res;
	}
	
	/**
	 * Turns a count of seconds into HH:MM:SS, padding values below 10 with a zero. Hours do not
	 * wrap. For example, 3725 gives 1 hour, 2 minutes and 5 seconds, so "01:02:05".
	 */
	public String formatDuration(final long duration) {
		final long sec = (duration % 60);
		final long min = ((duration / 60) % 60);
		final long hour = ((duration / 60) / 60);

		final String result = (hour / 10 >= 1 ? hour : ("0" + hour)) + ":"
				+ (min / 10 >= 1 ? min : "0" + min) + ":"
				+ (sec / 10 >= 1 ? sec : "0" + sec);
		return result;
	}
	
	/**
	 * Asks for the sync frame at or after 20,000,000 microseconds (20 seconds). If no frame comes
	 * back, it falls back to a full-screen thumbnail. Returns null when the file does not exist.
	 */
	public Bitmap getVideoFrame(File video) {
		Bitmap bitmap = null;
		if (video.exists()) {
			MediaMetadataRetriever retriver = new MediaMetadataRetriever();
			retriver.setDataSource(video.getAbsolutePath());
			bitmap = retriver.getFrameAtTime(20000000,
					MediaMetadataRetriever.OPTION_NEXT_SYNC);
			if (bitmap == null) {
				bitmap = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(),
						MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
			}
		}
		return bitmap;
	}
	
	/**
	 * With two paths, closes only when neither file exists; with one, when it is gone. A file
	 * moved to the gallery also counts as gone.
	 */
	private void finishOnNoVideo() {
		if(!TextUtils.isEmpty(videoPath2)) {
			File file1 = new File(videoPath1);
			File file2 = new File(videoPath2);
			if(!file1.exists() && !file2.exists()) {
				finish();
			}
		} else {
			File file = new File(videoPath1);
			if(!file.exists()) {
				finish();
			}
		}
	}
	
	/**
	 * Both polling loops are stopped before leaving, so neither thread keeps reading its player
	 * after the screen closes.
	 */
	@Override
	public void onBackPressed() {
		musicThreadFinished1 = true;
    	musicThreafFinished2 = true;
    	
    	if(AdMobManager.isReady(getApplication())) {
    		AdMobManager.show();
    	}
    	
		super.onBackPressed();
	}
}
