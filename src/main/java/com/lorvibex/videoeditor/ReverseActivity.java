/*
 * Plays the video whose URI arrives as the intent data, behind a thumbnail overlay that is
 * replaced by the VideoView on touch, and shows elapsed and total time on a seek bar and text
 * views. The player reaches the activity only through onPrepared, which stores it in mp; the
 * one-second progress thread and the seek listener both read that field afterwards. Touching the
 * overlay starts playback and a progress thread, and onCompletion puts the overlay back. The
 * reverse button sends the same URI to PreviewVideoActivity and closes this screen.
 */
package com.lorvibex.videoeditor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class ReverseActivity extends Activity implements MediaPlayer.OnCompletionListener,
   MediaPlayer.OnPreparedListener, View.OnClickListener {

  /**
   * Comes from the launching intent and is used for playback, for the file-path lookup and as the
   * extra passed on by reverse.
   */
  private Uri mVideoUri = null;
  /**
   * Null until onPrepared stores the VideoView's player here.
   */
  private MediaPlayer mp;
  /**
   * Set by a touch that starts playback, cleared by a second touch or by onCompletion.
   */
  private boolean play;
  private VideoView mVideoView;
  private TextView mTxtStartTime = null;
  private TextView mTxtEndTime = null;
  private int trimStartTime;
  private int trimEndTime;
  private ImageView mImgInitialThumb = null;
  private ImageView mImgTouchToPlay = null;
  private SeekBar mSeekBarPlay = null;
  private boolean musicThreadFinished = false;
  /**
   * Selects the text view the progress thread writes to: 1 means the start-time view.
   */
  private int setTime = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_reverse);
      mVideoUri = this.getIntent().getData();
      mVideoView = (VideoView) findViewById(R.id.videoView);
      mImgInitialThumb = (ImageView) findViewById(R.id.imageViewVideoScreenShot);
      mImgTouchToPlay= (ImageView) findViewById(R.id.imageViewVideoScreenTouchPlay);
      mTxtStartTime = (TextView) findViewById(R.id.textViewStartTime);
      mTxtEndTime = (TextView) findViewById(R.id.textViewEndTime);
      mSeekBarPlay = (SeekBar) findViewById(R.id.seekBarVideo);
      mSeekBarPlay.setOnSeekBarChangeListener(startTimeListener);

      mVideoView.setVideoURI(mVideoUri);
      mVideoView.setOnPreparedListener(this);
      mVideoView.setOnCompletionListener(this);

      mImgInitialThumb.setVisibility(View.VISIBLE);
      mImgTouchToPlay.setVisibility(View.VISIBLE);
      mVideoView.setVisibility(View.GONE);

      mImgTouchToPlay.setOnTouchListener(new View.OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
              // A touch while playing only clears the flag and does not pause the video; each
              // touch from the stopped state starts one more progress thread.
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

      mVideoView.getDuration();
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      int height = dm.heightPixels;
      int width = dm.widthPixels;

      ViewGroup.LayoutParams param = mVideoView.getLayoutParams();
      // The video area is half as tall as the screen is wide, so a 1080-pixel-wide screen gives
      // 540 pixels.
      param.height = width / 2;
      param.width = ViewGroup.LayoutParams.MATCH_PARENT;

      mVideoView.setLayoutParams(param);

      String videopath = getPathFromURI(mVideoUri);
      // Frame extraction needs a local file path, so URIs containing "http" or with no resolvable
      // path keep the thumbnail empty.
      if (!mVideoUri.toString().contains("http")
              && !TextUtils.isEmpty(videopath)) {

          Bitmap bitmap = getVideoFrame(new File(videopath));
          // null for a missing file or one with no frame, which keeps the thumbnail empty
          if (bitmap != null) {
              Bitmap bm = scaleBitmapProportianally(bitmap, width);

              mImgInitialThumb.setImageBitmap(bm);
          }
      }
  }

  /**
   * Returns a new bitmap exactly maxWidth wide whose height keeps the source's aspect ratio; the
   * source bitmap is only read.
   */
  private Bitmap scaleBitmapProportianally(Bitmap bitmap, int maxWidth) {
      final float originalWidth = bitmap.getWidth();
      final float originalHeight = bitmap.getHeight();

      final float scalePx = (float) maxWidth / originalWidth;
      final int updatedHeight = (int) (originalHeight * scalePx);

      final Bitmap background = Bitmap.createBitmap(maxWidth, updatedHeight,
              Bitmap.Config.ARGB_8888);

      final float xTranslation = 0.0f;
      // The canvas height comes from the same scale, so yTranslation only absorbs the int
      // truncation: 1280x720 at 1080 wide gives scale 0.84375, height 607 and yTranslation -0.25.
      final float yTranslation = (updatedHeight - originalHeight * scalePx) / 2.0f;

      final Canvas canvas = new Canvas(background);
      final Matrix transformation = new Matrix();
      transformation.postTranslate(xTranslation, yTranslation);
      // preScale after postTranslate makes the matrix translate·scale, so the bitmap is scaled
      // first and then shifted by yTranslation.
      transformation.preScale(scalePx, scalePx);
      final Paint paint = new Paint();
      paint.setFilterBitmap(true);
      canvas.drawBitmap(bitmap, transformation, paint);

      return background;
  }

  protected void startThread() {
      new Thread(new Runnable() {

          @Override
          public void run() {
              // Wakes once a second and pushes the player's position to the seek bar and a time
              // label.
              while (!musicThreadFinished) {
                  String totalTime;
                  String curTime;
                  int currentPosition;
                  try {
                      Thread.sleep(1000);
                      // Position is in whole seconds, matching the seek bar's unit; any exception
                      // from the player, including mp still being null before onPrepared, ends the
                      // loop.
                      currentPosition = mp.getCurrentPosition() / 1000;
                  } catch (InterruptedException e) {
                      return;
                  } catch (Exception e) {
                      return;
                  }
                  int total = mp.getDuration() / 1000;
                  totalTime = formatDuration(total);
                  curTime = formatDuration(currentPosition);
                  // The maximum is three seconds short of the duration, so a 65-second video gives
                  // a maximum of 62.
                  mSeekBarPlay.setMax(total-3);
                  mSeekBarPlay.setProgress(currentPosition);
                  // The label text is set through runOnUiThread because this loop runs on its own
                  // thread.
                  runOnUiThread(new Runnable() {

                      @Override
                      public void run() {
                          if (setTime == 1) {
                              mTxtStartTime.setText(curTime + "/" + totalTime);
                          } else {
                              mTxtEndTime.setText(curTime + "/" + totalTime);
                          }
                      }
                  });
              }
          }
      }).start();
  }

  @Override
  public void onClick(View v) {
      int id = v.getId();
      switch (id) {
      case R.id.buttonReverse:
          reverse(mVideoUri.toString());
          break;

      default:
          break;
      }
  }

  /**
   * Logs and toasts a message, opens PreviewVideoActivity with mVideoUri's string under the extra
   * "url1", and finishes so Back does not return here.
   */
  public void reverse(String videoUrl) {
      String msg = "Reversing video!";
      Log.e("rotateActivity",msg);
      Toast.makeText(getBaseContext(),
              "Rotating Video " + msg, Toast.LENGTH_SHORT).show();
      Intent intent = new Intent();
      intent.setClass(ReverseActivity.this, PreviewVideoActivity.class);
      intent.putExtra("url1", mVideoUri.toString());
      startActivity(intent);
      finish();
  }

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
          // Only user drags seek, and only while playing; progress is in seconds, so dragging to
          // 30 seeks to 30000 ms and shows 00:00:30 in the start label.
          if (fromUser == true) {
              if (mp != null && mp.isPlaying()) {
                  Log.e("Tag", "progress : " + progress);
                  mp.seekTo(progress * 1000);
                  int total = mp.getDuration() / 1000;
                  String totalTime = formatDuration(total);
                  String curTime = formatDuration(progress);
                  mTxtStartTime.setText(curTime + "/" + totalTime);
              }
          }
      }
  };

  SeekBar.OnSeekBarChangeListener endTimeListener = new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
           boolean fromUser) {
          if (fromUser == true) {
              if (mp != null && mp.isPlaying()) {
                  Log.e("Tag", "progress : " + progress);
                  mp.seekTo(progress * 1000);
                  int total = mp.getDuration() / 1000;
                  String totalTime = formatDuration(total);
                  String curTime = formatDuration(progress);
                  mTxtEndTime.setText(curTime + "/" + totalTime);
              }
          }
      }
  };

  @Override
  public void onPrepared(MediaPlayer mp) {
      this.mp = mp;
      // Duration arrives in milliseconds and is truncated to seconds, so 125400 ms shows as
      // "00:00/00:02:05".
      long sec = mp.getDuration() / 1000;
      mTxtStartTime.setText("00:00/" + formatDuration(sec));
      mTxtEndTime.setText("00:00/" + formatDuration(sec));
  }

  public String getPathFromURI(Uri contentUri) {
      // The DATA column of the media store holds the file path for the content URI.
      String[] proj = { MediaStore.Video.Media.DATA };

      // managedQuery ties the cursor to this activity's lifecycle; the path comes from the first
      // row, and is null when there is no cursor or no row.
      Cursor cursor = managedQuery(contentUri, proj, null, null, null);
      if (cursor == null || !cursor.moveToFirst()) {
          return null;
      }
      // Throws if the cursor lacks the DATA column rather than returning a missing value.
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

      return cursor.getString(column_index);
  }

  /** Formats a duration in seconds as hh:mm:ss. */
  public String formatDuration(long duration) {
      // Peels seconds, then minutes, then leaves whole hours: 3725 gives sec 5, then 62 minutes as
      // min 2, then hh 1, printed "01:02:05".
      long sec = duration % 60;
      duration /= 60;
      long min = duration % 60;
      duration /= 60;
      long hh = duration;

      // Values below 10 get a leading zero; hours of 100 or more are printed in full, so the first
      // field can be wider than two digits.
      String str = (hh / 10 >= 1) ? hh + "" : "0" + hh;
      str += ":";
      str += (min / 10 >= 1) ? min + "" : "0" + min;
      str += ":";
      str += (sec / 10 >= 1) ? sec + "" : "0" + sec;

      return str;
  }

  public Bitmap getVideoFrame(File mVideo) {
      Bitmap bitmap = null;
      MediaMetadataRetriever mRetriever;

      // A missing file skips the retriever and returns null.
      if (mVideo.exists()) {
          mRetriever = new MediaMetadataRetriever();
          mRetriever.setDataSource(mVideo.getAbsolutePath());
          // getFrameAtTime takes microseconds, so this asks for the first sync frame at or after
          // the 20-second mark.
          bitmap = mRetriever.getFrameAtTime(20000000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
          if (bitmap == null) {
              // Fallback for a null frame, for instance a clip shorter than 20 seconds; this call
              // may also return null.
              bitmap = ThumbnailUtils.createVideoThumbnail(mVideo.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
          }
      }
      return bitmap;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
      // Resetting play and showing the overlay again means the next touch takes the start branch
      // and replays from the start.
      play = false;
      mImgInitialThumb.setVisibility(View.VISIBLE);
      mImgTouchToPlay.setVisibility(View.VISIBLE);
      mVideoView.setVisibility(View.GONE);
  }
}
