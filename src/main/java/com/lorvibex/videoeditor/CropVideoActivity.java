/*
 * Lets the user choose a crop rectangle over a frame of a local video and runs ffmpeg commands
 * that write the cropped copy. onCreate reads the video's duration, grabs a frame for its pixel
 * size, sets up the crop view, and sets up a touch-to-play preview whose position a background
 * thread polls once a second. The Save button runs either a single crop command, or a codec
 * conversion followed by a crop. Each finished command reports back through onFFmpegCompleted,
 * which moves the progress dialog forward, chains the next step by cmIndex and finally opens a
 * player screen with the result. The play flag, mp and musicThreadFinished are shared between the
 * UI thread, the touch and seek listeners, and the polling thread.
 */
package com.lorvibex.videoeditor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.lorvibex.videoeditor.utils.VideoUtil;

import java.io.File;
import java.io.IOException;

/**
 * This class holds crop screen of video
 *
 */
public class CropVideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener, FFmpegMultiCommandTask.OnFFmpegCompleteListener {
    /**
     * Orientation codes taken from the frame size; a square frame also counts as LANDSCAPE.
     */
    private final static int LANDSCAPE = 0, PORTRAIT = 1;
    /**
     * Static, so every instance shares it; SQUARE is the only mode the enum offers.
     */
    public static CUTMODE current_cut_mode = CUTMODE.SQUARE;
    private static final String TAG = "FFMPEG";
    private CropVideoView mView;
    private VideoView mVideoView;
    private ImageView mImgInitialThumb = null;
    private ImageView mImgTouchToPlay;
    private SeekBar mSeekBarCurrentTime = null;
    private Point screen, videosize;
    private MediaPlayer mp;
    private boolean play;
    private Uri mVideoUri;
    private ProgressDialog pDialog;
    private String outputVideoPath, videopath;
    private FFmpegMultiCommandTask ffmpegAsyncTask;
    /**
     * progress is the percent shown in the dialog, cmIndex counts finished commands in the
     * two-step flow, duration is in milliseconds, and totalCommandDuration is the summed duration
     * of all steps that progress is divided by.
     */
    private int progress, cmIndex, duration, totalCommandDuration;
    private TextView mTxtStartTime, mTxtEndTime;
    private int width, height, orientation;
    /**
     * True when the frame is at most 1280 pixels on both sides; it chooses one crop command over
     * codec conversion plus crop.
     */
    private boolean isSingleCommandFlow;
    private String totalDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware acceleration and the no-title feature are requested before setContentView,
        // since window features must be set before content is added.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_crop);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Screen size in pixels, later used to map the on-screen crop rectangle back to video
        // pixels.
        screen = getDisplaySize(display);
        mView = (CropVideoView) findViewById(R.id.sticker);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mImgInitialThumb = (ImageView) findViewById(R.id.imageViewVideoScreenShot);
        mImgTouchToPlay = (ImageView) findViewById(R.id.imageViewVideoScreenTouchPlay);
        mSeekBarCurrentTime = (SeekBar) findViewById(R.id.seekbar);
        mSeekBarCurrentTime.setOnSeekBarChangeListener(startTimeListener);
        mTxtStartTime = (TextView) findViewById(R.id.textview_current_time);
        mTxtEndTime = (TextView) findViewById(R.id.textview_total_time);
        mVideoUri = getIntent().getData();
        // The retriever, VideoView and ffmpeg all take a file path, so the Uri is turned into one
        // here.
        videopath = FileUtils.getDocApiPath(CropVideoActivity.this, mVideoUri);

        if (mVideoUri != null) {
            // A short-lived player only to read the duration, released at once; for example,
            // 95,400 ms gives a seek bar max of 95 seconds and the text "00:01:35".
            MediaPlayer mp = MediaPlayer.create(this, mVideoUri);
            if (mp != null) {
                duration = mp.getDuration();
                mSeekBarCurrentTime.setMax(duration / 1000);
                totalDuration = msToString(duration);
                mp.release();
                mTxtEndTime.setText(totalDuration);
            } else {
                Toast.makeText(this, "video can`t be played. please select another video", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Remote http URIs and Uris that resolve to no path are rejected.
        if (mVideoUri == null || mVideoUri.toString().contains("http") || TextUtils.isEmpty(videopath)) {
            Toast.makeText(this, getString(R.string.msg_unable_to_load), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Bitmap bitmap = null;
            // One frame serves as the thumbnail, as the crop view background, and as the source of
            // the video's pixel size.
            bitmap = getVideoFrame(new File(videopath));
            if (bitmap != null) {
                videosize = new Point(bitmap.getWidth(), bitmap.getHeight());
                Log.e(TAG, "video actual size:" + videosize.toString());

                // For example, 1920x1080 gives LANDSCAPE, 720x1280 gives PORTRAIT, and 1080x1080
                // gives LANDSCAPE.
                if (videosize.x > videosize.y) {
                    orientation = LANDSCAPE;
                } else if (videosize.x < videosize.y) {
                    orientation = PORTRAIT;
                } else {
                    orientation = LANDSCAPE;
                }

                // A frame with no width or height shows the video size dialog instead of setting
                // up playback.
                if (videosize.x <= 0 || videosize.y <= 0) {
                    DialogUtils.showVideoSizeDialog(this, true);
                } else {
                    // For example, 1920x1080 exceeds the limit and uses the two-step flow, while
                    // 1280x720 uses a single command.
                    if (videosize == null || videosize.x > 1280 || videosize.y > 1280) {
                        isSingleCommandFlow = false;
                    } else {
                        isSingleCommandFlow = true;
                    }
                    mImgInitialThumb.setImageBitmap(bitmap);
                    mView.setBitmap(bitmap);
                    //Set the source for the VideoView
                    mVideoView.setVideoPath(videopath);
                    mVideoView.setOnPreparedListener(this);
                    mVideoView.setOnCompletionListener(this);
                    // The thumbnail and play overlay cover the screen until the first touch; the
                    // VideoView stays hidden until then.
                    mImgInitialThumb.setVisibility(View.VISIBLE);
                    mImgTouchToPlay.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);

                    mImgTouchToPlay.setOnTouchListener(new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Acts only when the finger lifts, and returns true so the whole
                            // gesture is consumed.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (play) {
                                    play = false;
                                } else {
                                    play = true;
                                    mVideoView.start();
                                    // The stop flag is cleared before the polling thread starts,
                                    // otherwise its loop would exit at once.
                                    musicThreadFinished = false;
                                    startThread();
                                    mImgInitialThumb.setVisibility(View.GONE);
                                    mImgTouchToPlay.setVisibility(View.GONE);
                                    mVideoView.setVisibility(View.VISIBLE);
                                }
                            }
                            return true;
                        }
                    });
                }
            } else {
                Toast.makeText(this, getString(R.string.msg_unable_to_load), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        // The crop view gets the screen size and the video size to lay out its square; videosize
        // remains null when no frame was read.
        mView.setCutMode(CUTMODE.SQUARE, screen, videosize);
        //Get the tracker instance and set the screen name
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("CropVideo");
        t.send(new HitBuilders.AppViewBuilder().build());

        if (AdMobManager.isReady(getApplication()))
            AdMobManager.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean base = false;

        // When an ad is ready, Back shows it, closes this screen and consumes the key; otherwise
        // default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
            finish();
            base = true;
        } else {
            base = super.onKeyDown(keyCode, event);
        }
        return base;
    }

    /**
     * Converts milliseconds to h:mm:ss, dropping the fraction of a second; hours are not padded,
     * so 3,725,000 ms gives "1:02:05" and 45,000 ms gives "00:00:45".
     */
    public String msToString(long ms) {
        long totalSecs = ms / 1000;
        long hours = (totalSecs / 3600);
        long minutes = (totalSecs / 60) % 60;
        long seconds = totalSecs % 60;
        String minutesString = (minutes == 0)
                ? "00"
                : (minutes < 10)
                ? "0" + minutes
                : "" + minutes;
        String secondsString = (seconds == 0)
                ? "00"
                : (seconds < 10)
                ? "0" + seconds
                : "" + seconds;
        String finalString = hours > 0
                ? hours + ":" + minutesString + ":" + secondsString
                : (minutes > 0)
                ? "00:" + minutesString + ":" + secondsString
                : "00:00:" + secondsString;
        return finalString;
    }

    /**
     * Copies the ffmpeg binary from raw resources into the cache directory only when no file
     * exists there yet, then marks the file executable on every call.
     */
    public void installFfmpeg() {
        File ffmpegFile = new File(getCacheDir(), "ffmpeg");
        String mFfmpegInstallPath = ffmpegFile.toString();
        Log.d(TAG, "ffmpeg install path: " + mFfmpegInstallPath);

        if (!ffmpegFile.exists()) {
            try {
                ffmpegFile.createNewFile();
                Log.v(TAG, "Created FFMPEG File. Need to write to it");
            } catch (IOException e) {
                Log.e(TAG, "Failed to create new file!", e);
            }
            VideoUtil.installBinaryFromRaw(this, R.raw.ffmpeg, ffmpegFile);
        } else {
            Log.d(TAG, "It was already installed");
        }
        ffmpegFile.setExecutable(true);
        Log.d(TAG, String.valueOf(ffmpegFile.canExecute()));
    }

    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        // Display.getSize does not exist on very old platform versions, where calling it throws
        // NoSuchMethodError and the older getWidth and getHeight calls are used instead.
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError e) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }


    /**
     * Returns null when the file does not exist; otherwise it asks for the key frame at or after
     * 20,000,000 microseconds (20 seconds), and falls back to a full-screen thumbnail when that
     * gives no frame.
     */
    public Bitmap getVideoFrame(File file) {
        MediaMetadataRetriever retriever = null;
        Bitmap bm = null;
        if (file.exists()) {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            bm = retriever.getFrameAtTime(20000000L, MediaMetadataRetriever.OPTION_NEXT_SYNC); //unit in microsecond
            if (bm == null) {
                bm = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            }
        }
        return bm;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Pauses the preview and shows a non-cancelable 0 to 100 dialog; the counters are
            // reset so a repeated save starts from zero.
            case R.id.ButtonSave:
                if (mVideoView != null) {
                    if (mVideoView.isPlaying())
                        mVideoView.pause();
                }
                pDialog = new ProgressDialog(CropVideoActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("converting ... please wait");
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setMax(100);
                pDialog.setProgress(0);
                pDialog.show();
                cmIndex = 0;
                progress = 0;
                if (isSingleCommandFlow) {
                    // The single flow counts the duration once, and the two-step flow counts it
                    // twice so each step adds half; for example, 60,000 ms gives 120,000 and each
                    // step adds 50 percent.
                    totalCommandDuration = duration;
                    executeCropCommand(videopath);
                } else {
                    totalCommandDuration = duration + duration;
                    // The first step writes a file named from "output0"; its path comes back
                    // through onFFmpegCompleted.
                    changeVideoCodec(videopath, "output" + cmIndex, videosize, totalCommandDuration);
                }
                break;
        }
    }

    /**
     * Stops the polling thread, maps the crop rectangle to video pixels, builds a crop command
     * that writes to a new output path, and runs it in the background with this activity as its
     * completion listener.
     */
    private void executeCropCommand(final String path) {
        musicThreadFinished = true;
        RectF rect = getCroppingRectFromVideo();
        FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(CropVideoActivity.this);
        outputVideoPath = OutputFileUtil.createOutputString(videopath);
        int videowidth = (int) rect.width();
        int videoheight = (int) rect.height();
        int videoleft = (int) rect.left;
        int videotop = (int) rect.top;
        String[] mergeVideos = null;

        // For PORTRAIT, width with height and left with top are swapped when passed to cropVideo.
        switch (orientation) {
            case LANDSCAPE:
                mergeVideos = fFmpegCommand.cropVideo(videopath, videowidth, videoheight, videoleft, videotop, outputVideoPath);
                break;

            case PORTRAIT:
                mergeVideos = fFmpegCommand.cropVideo(videopath, videoheight, videowidth, videotop, videoleft, outputVideoPath);
                break;
        }

        // The command is joined with spaces only for logging.
        StringBuilder sb = new StringBuilder();
        for (String token : mergeVideos) {
            sb.append(token + " ");
        }
        Log.e("Command", "" + sb.toString());
        // The task gets the dialog and the duration to report progress.
        ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, duration, this);
        ffmpegAsyncTask.setCommandStrings(mergeVideos);
        ffmpegAsyncTask.setFilePath(outputVideoPath);
        ffmpegAsyncTask.execute(new String[]{"sh"});
    }

    /**
     * First step of the two-step flow: the whole video is re-encoded at the frame's full size into
     * a temporary path built from outputName; the duration passed in here is the two-step total.
     */
    private void changeVideoCodec(String inputPath, String outputName, Point videosize, int duration) {
        FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(CropVideoActivity.this);
        String outputPath = OutputFileUtil.createOutputPathForCodecConversion(outputName);
        String[] mergeVideos = fFmpegCommand.changeVideoCodec(inputPath, videosize.x, videosize.y, outputPath);
        StringBuilder sb = new StringBuilder();
        for (String token : mergeVideos) {
            sb.append(token + " ");
        }

        ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, duration, this);
        ffmpegAsyncTask.setCommandStrings(mergeVideos);
        ffmpegAsyncTask.setFilePath(outputPath);
        ffmpegAsyncTask.execute(new String[]{"sh"});
    }

    /**
     * Maps the crop view's rectangle from screen coordinates to frame pixels; the shown video
     * fills the screen minus the gapRect margins, which are taken as equal on both sides.
     */
    public RectF getCroppingRectFromVideo() {
        RectF bounds = mView.getCropRect();
        Bitmap bitmap = mView.getBitmap();
        float w = screen.x;   //  actual screen width
        float h = screen.y;   // actual screen height
        int intrinsicHeight = bitmap.getHeight(); //  video original  height
        int intrinsicWidth = bitmap.getWidth(); //  video original width
        int scaledHeight = (int) (h - (2 * mView.gapRect.top)); //  video new height according to screen
        int scaledWidth = (int) (w - (2 * mView.gapRect.left)); //  video new width according to screen
        // Frame pixels per screen pixel, computed for each axis; for example, a 1920-wide frame
        // shown across 1080 screen pixels with no left gap gives 1.777.
        float heightRatio = (1.0f * intrinsicHeight) / scaledHeight;
        float widthRatio = (1.0f * intrinsicWidth) / scaledWidth;
        // Each edge is shifted by the matching gapRect edge and then scaled; a crop left edge of
        // 100 with the ratio above maps to 177.7.
        float scaledImageOffsetXMin = bounds.left - mView.gapRect.left;
        float scaledImageOffsetXMax = bounds.right - mView.gapRect.right;
        float scaledImageOffsetYMin = bounds.top - mView.gapRect.top;
        float scaledImageOffsetYMax = bounds.bottom - mView.gapRect.bottom;
        float originalImageOffsetXMin = scaledImageOffsetXMin * widthRatio;
        float originalImageOffsetXMax = scaledImageOffsetXMax * widthRatio;
        float originalImageOffsetYMin = scaledImageOffsetYMin * heightRatio;
        float originalImageOffsetYMax = scaledImageOffsetYMax * heightRatio;
        // Coordinates are truncated to whole pixels, so 177.7 becomes 177.
        RectF dst = new RectF((int) originalImageOffsetXMin, (int) originalImageOffsetYMin, (int) originalImageOffsetXMax,
                (int) originalImageOffsetYMax);
        return dst;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback is over: the play flag, polling and seek bar are reset, the player goes back to
        // the start so a touch can play it again, and the thumbnail overlay is restored.
        play = false;
        musicThreadFinished = true;
        mp.seekTo(0);
        mSeekBarCurrentTime.setProgress(0);
        mImgInitialThumb.setVisibility(View.VISIBLE);
        mImgTouchToPlay.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The prepared player is kept for the seek listener and the polling thread, which both
        // read mp.
        this.mp = mp;
        width = mp.getVideoWidth();
        height = mp.getVideoHeight();
        mView.setVideoSize(width, height);
        // The end time is shown in whole seconds as zero-padded hh:mm:ss, replacing the text set
        // in onCreate.
        long sec = mp.getDuration() / 1000;
        mTxtStartTime.setText("00:00");
        mTxtEndTime.setText(formatDuration(sec));
    }

    @Override
    public void onError() {
    }

    @Override
    public void onFFmpegCompleted(String filePath) {
        // In the single flow the one step adds (int)(duration / duration * 100) = 100 percent,
        // then the dialog closes and the result opens.
        if (isSingleCommandFlow) {
            progress += (int) ((float) duration / totalCommandDuration * 100.0F);
            pDialog.setProgress(progress);
            if (pDialog != null)
                pDialog.dismiss();
            openVideoViewerScreen(filePath);
        } else {
            // In the two-step flow cmIndex counts finished commands: after the first, the
            // converted file's path goes to executeCropCommand; after the second, the result
            // opens. With a 60,000 ms video each step adds 50, so the dialog shows 50 and then
            // 100.
            cmIndex++;
            switch (cmIndex) {
                case 1:
                    progress += (int) ((float) duration / totalCommandDuration * 100.0F);
                    pDialog.setProgress(progress);
                    executeCropCommand(filePath);
                    break;
                case 2:
                    progress += (int) ((float) duration / totalCommandDuration * 100.0F);
                    pDialog.setProgress(progress);
                    if (pDialog != null)
                        pDialog.dismiss();
                    openVideoViewerScreen(filePath);
                    break;
            }
        }
    }

    /**
     * The single flow opens the preview screen and the two-step flow opens PlayerActivity; both
     * pass the path as "url1" and close this screen.
     */
    public void openVideoViewerScreen(String filePath) {
        if (isSingleCommandFlow) {
            Intent intent = new Intent();
            intent.setClass(CropVideoActivity.this, PreviewVideoActivity.class);
            intent.putExtra("url1", filePath);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent();
            intent.setClass(CropVideoActivity.this, PlayerActivity.class);
            intent.putExtra("url1", filePath);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Formats seconds as zero-padded hh:mm:ss: 3725 gives "01:02:05", 125 gives "00:02:05", and
     * hours of 100 or more are printed in full.
     */
    public String formatDuration(long duration) {
        long sec = duration % 60;
        long min = duration / 60 % 60;
        long hh = duration / 3600;
        return "" + (hh / 10 >= 1 ? hh : ("0" + hh)) + ":"
                + (min / 10 >= 1 ? min : ("0" + min)) + ":"
                + (sec / 10 >= 1 ? sec : ("0" + sec));
    }

    enum CUTMODE {
        SQUARE
    }

    private SeekBar.OnSeekBarChangeListener startTimeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Seeks only on user drags during playback; progress is in seconds, so dragging to 42
        // calls seekTo(42000) and shows "00:00:42".
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (play && fromUser && mp != null && mp.isPlaying()) {
                mp.seekTo(progress * 1000);
                int total = mp.getDuration() / 1000;
                String totalTime = formatDuration(total);
                String curTime = formatDuration(progress);
                mTxtStartTime.setText(curTime);
                mTxtEndTime.setText(totalTime);
            }
        }
    };
    /**
     * Stop flag for the polling thread; executeCropCommand, onCompletion and onDestroy set it, and
     * a touch to play clears it before each start.
     */
    private boolean musicThreadFinished = false;

    /**
     * Once a second, reads the position, updates the seek bar, and posts the time texts to the UI
     * thread; any exception while sleeping or reading the position ends the thread.
     */
    protected void startThread() {
        new Thread(new Runnable() {
            public void run() {
                while (!musicThreadFinished) {
                    int currentPosition = 0;
                    try {
                        Thread.sleep(1000);
                        currentPosition = mp.getCurrentPosition() / 1000;
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        return;
                    }
                    int total = mp.getDuration() / 1000;
                    String totalTime = formatDuration(total);
                    String curTime = formatDuration(currentPosition);
                    // The max is three seconds short of the duration; for example, 95 s gives a
                    // max of 92, so the seek bar clamps larger positions and shows full for the
                    // last seconds.
                    mSeekBarCurrentTime.setMax(total - 3);
                    mSeekBarCurrentTime.setProgress(currentPosition);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            mTxtStartTime.setText(curTime);
                            mTxtEndTime.setText(totalTime);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Deletes the temporary output folder when this screen is destroyed, and ends the polling.
        musicThreadFinished = true;
        FileUtils.deleteFolder(OutputFileUtil.TEMP);
        super.onDestroy();
    }
}
