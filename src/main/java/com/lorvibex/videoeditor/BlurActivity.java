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
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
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
 * Lets the user pick a time range and blur it with FFmpeg. Frames up to 1280 px on both sides take
 * one command; larger ones are re-encoded first, then blurred.
 */
public class BlurActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener, FFmpegMultiCommandTask.OnFFmpegCompleteListener {
    protected static final String TAG = "FFMPEG";
    private VideoView mVideoView = null;

    private Uri mVideoUri = null;

    private MediaPlayer mPlayer;

    private TextView mTxtShowStartingTime, mTxtShowEndingTime;

    private ImageView mImgInitialThumb = null;

    private ImageView mImgTouchToPlay = null;

    private Handler myHandler = new Handler();

    /**
     * Start and end seconds passed to the blur command; they start as the seek bar's full range
     * and follow it when it reports a change.
     */
    private int mMinSecond = 0;

    private int mEndSecond;

    private String mStartingTime, mEndingTime;

    private int mMaxVaue;

    private MediaController mediaController;

    private String videopath;
    protected Point videosize;
    private FFmpegMultiCommandTask ffmpegAsyncTask;
    private ProgressDialog pDialog;
    private boolean isSingleCommandFlow;
    private String outputVideoPath;
    private int totalDuration;
    private int cmIndex;
    private int progress;
    private int totalCommandDuration;

    RangeSeekBar<Integer> seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur);
        mVideoUri = getIntent().getData();
        videopath = FileUtils.getDocApiPath(this, mVideoUri);
        mTxtShowStartingTime = (TextView) findViewById(R.id.txtStartingTime);
        mTxtShowEndingTime = (TextView) findViewById(R.id.txtEndingTime);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mImgInitialThumb = (ImageView) findViewById(R.id.imageViewVideoScreenShot);
        mImgTouchToPlay = (ImageView) findViewById(R.id.imageViewVideoScreenTouchPlay);
        mediaController = new MediaController(BlurActivity.this);
        // Only the duration is read here. totalDuration is in ms and mMaxVaue in whole seconds,
        // e.g. 65400 ms gives 65. With no path or no player, finish() does not leave onCreate, so
        // the rest still runs, with both values at 0.
        MediaPlayer mp = TextUtils.isEmpty(videopath) ? null : MediaPlayer.create(this, Uri.fromFile(new File(videopath)));
        if (mp != null) {
            totalDuration = mp.getDuration();
            mMaxVaue = mp.getDuration() / 1000;
            mp.release();
        } else {
            Toast.makeText(this, "video can`t be played. please select another video", Toast.LENGTH_SHORT).show();
            finish();
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        ViewGroup.LayoutParams param = mVideoView.getLayoutParams();
        // Height is half the screen width, e.g. 1080 px wide gives 540 px.
        param.height = width / 2;
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoView.setLayoutParams(param);

        // Only local files with a resolved path are loaded; any URI whose text contains "http" is
        // refused.
        if (!mVideoUri.toString().contains("http") && !TextUtils.isEmpty(videopath)) {
            Bitmap bitmap = getVideoFrame(new File(videopath));
            if (bitmap != null) {
                videosize = new Point(bitmap.getWidth(), bitmap.getHeight());

                // A frame with zero width or height shows the size dialog instead of setting up
                // playback.
                if (videosize.x > 0 && videosize.y > 0) {

                    // The size comes from the decoded frame, not from metadata. Both sides at most
                    // 1280 px runs the blur alone; anything larger takes the two-step flow.
                    if (videosize != null && videosize.x <= 1280 && videosize.y <= 1280) {
                        isSingleCommandFlow = true;
                    } else {
                        isSingleCommandFlow = false;
                    }

                    mImgInitialThumb.setImageBitmap(bitmap);
                    mVideoView.setVideoPath(videopath);
                    mVideoView.setOnPreparedListener(this);
                    mVideoView.setOnCompletionListener(this);

                    mImgInitialThumb.setVisibility(View.GONE);
                    mImgTouchToPlay.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.VISIBLE);

                    mediaController.setAnchorView(mVideoView);
                    mediaController.setMediaPlayer(mVideoView);
                    mediaController.setVisibility(View.VISIBLE);
                    mVideoView.setMediaController(mediaController);

                    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Toast.makeText(BlurActivity.this, "video can`t be played. please select another video",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                            return true;
                        }
                    });

                    mVideoView.requestFocus();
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
        createTwoThumbSeekbar();

        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("BlurVideo");
        t.send(new HitBuilders.AppViewBuilder().build());
        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }

    }

    /**
     * The range is in whole seconds from 0 to mMaxVaue. This also runs when onCreate has called
     * finish(), with a range of 0 to 0.
     */
    private void createTwoThumbSeekbar() {
        // create RangeSeekBar as Integer range between 0 and the video length in seconds
        seekBar = new RangeSeekBar<Integer>(0, mMaxVaue, BlurActivity.this);
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                mMinSecond = minValue;
                mEndSecond = maxValue;
                if (myHandler != null) {
                    mStartingTime = timeConversion(minValue);
                    mEndingTime = timeConversion(maxValue);
                    mTxtShowStartingTime.setText(mStartingTime);
                    mTxtShowEndingTime.setText(mEndingTime);
                }
            }
        });
        mEndSecond = mMaxVaue;
        mEndingTime = timeConversion(mMaxVaue);
        mTxtShowEndingTime.setText(mEndingTime);

        LinearLayout layout = (LinearLayout) findViewById(R.id.seekbar_placeholder);
        layout.addView(seekBar);
    }

    @Override
    protected void onPause() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        super.onPause();
    }

    /**
     * Formats seconds as HH:MM:SS with two-digit padding. Hours are not capped, e.g. 3725 gives
     * "01:02:05" and 360000 gives "100:00:00".
     */
    private static String timeConversion(int totalSeconds) {
        final int MINUTES_IN_AN_HOUR = 60;
        final int SECONDS_IN_A_MINUTE = 60;
        int seconds = totalSeconds % SECONDS_IN_A_MINUTE;
        int totalMinutes = totalSeconds / SECONDS_IN_A_MINUTE;
        int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
        int hours = totalMinutes / MINUTES_IN_AN_HOUR;
        String newHour = hours < 10 ? "0" + String.valueOf(hours) : String.valueOf(hours);
        String newMinutes = minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes);
        String newSeconds = seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds);
        return newHour + ":" + newMinutes + ":" + newSeconds;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.buttonBlurDone:
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
                // Not cancelable and scaled 0 to 100. The task gets this dialog, and
                // onFFmpegCompleted dismisses it after the last command.
                pDialog = new ProgressDialog(this);
                pDialog.setCancelable(false);
                pDialog.setMessage("converting ... please wait");
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setMax(100);
                pDialog.setProgress(0);
                pDialog.show();
                // Reset so that another tap starts the step count and the progress from zero.
                cmIndex = 0;
                progress = 0;
                if (isSingleCommandFlow) {
                    totalCommandDuration = totalDuration;
                    executeBlurCommand(videopath);
                } else {
                    // The video length is counted twice, once for the codec change and once for
                    // the blur, so each step fills half the bar.
                    totalCommandDuration = totalDuration + totalDuration; // change video codec duration

                    changeVideoCodec(videopath, "output" + cmIndex, videosize, totalCommandDuration);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs the blur command on the selected time range of the video.
     *
     * @param path input video path
     */
    private void executeBlurCommand(String path) {
        FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
        // The output path is derived from the input path; in the two-step flow that input is the
        // re-encoded file.
        outputVideoPath = OutputFileUtil.createOutputString(path);
        String[] mergeVideos = fFmpegCommand.blurVideo(path, mMinSecond, mEndSecond, outputVideoPath);

        StringBuilder sb = new StringBuilder();
        for (String s : mergeVideos) {
            sb.append(s + " ");
        }
        Log.e("Command", "" + sb.toString());
        // The task gets the total expected duration so its progress is scaled against every
        // command of the flow.
        ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, totalCommandDuration, BlurActivity.this);
        ffmpegAsyncTask.setCommandStrings(mergeVideos);
        ffmpegAsyncTask.setFilePath(outputVideoPath);
        ffmpegAsyncTask.execute("sh");

    }


    private void changeVideoCodec(String inputPath, String outputName, Point videosize, int duration) {
        FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
        // The intermediate file is named "output" plus cmIndex, which is "output0" here.
        String outputPath = OutputFileUtil.createOutputPathForCodecConversion(outputName);
        String[] mergeVideos = fFmpegCommand.changeVideoCodec(inputPath, videosize.x, videosize.y, outputPath);

        StringBuilder sb = new StringBuilder();
        for (String s : mergeVideos) {
            sb.append(s + " ");
        }
        ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, duration, BlurActivity.this);
        ffmpegAsyncTask.setCommandStrings(mergeVideos);
        ffmpegAsyncTask.setFilePath(outputPath);
        ffmpegAsyncTask.execute("sh");
    }

    public void blur(String videoUrl, int splitMilliseconds) {

        Toast.makeText(getBaseContext(), "Blur in progress", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setClass(BlurActivity.this, PreviewVideoActivity.class);
        intent.putExtra("url1", mVideoUri.toString());
        startActivity(intent);

        finish();
    }

    /**
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.
     * MediaPlayer)
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mPlayer = mp;
        // Loops so the preview keeps playing while the range is chosen.
        mPlayer.setLooping(true);
    }

    public String formatDuration(long duration) {
        long sec = duration % 60;
        long min = duration / 60 % 60;
        long hh = duration / 3600;
        return"" + (hh / 10 >= 1 ? hh : "0" + hh) + ":" + (min / 10 >= 1 ? min : "0" + min) + ":"
                + (sec / 10 >= 1 ? sec : "0" + sec);
    }

    public Bitmap getVideoFrame(File video) {
        Bitmap bm = null;

        if (video.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(video.getAbsolutePath());
            // Takes the next sync frame at or after 20,000,000 µs (20 s). If none is returned, for
            // example for a shorter clip, it falls back to a full-screen thumbnail. Returns null
            // when the file does not exist.
            bm = retriever.getFrameAtTime(20000000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            if (bm == null) {
                bm = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            }
        }
        return bm;
    }

    /**
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.
     * media.MediaPlayer)
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mImgInitialThumb.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
    }

    @Override
    public void onError() {

    }

    @Override
    public void onFFmpegCompleted(String path) {
        if (isSingleCommandFlow) {
            // One finished command adds totalDuration / totalCommandDuration * 100 percent: 100 in
            // the single flow, 50 per step in the two-step flow.
            progress += (int) ((float) totalDuration / totalCommandDuration * 100);
            pDialog.setProgress(progress);
            if (pDialog != null) {
                pDialog.dismiss();
            }
            openVideoViewerScreen(path);
        } else {
            // Counts finished commands: 1 means the codec change is done and its output is fed to
            // the blur; 2 means the blur is done.
            cmIndex++;
            switch (cmIndex) {
                case 1:
                    progress += (int) ((float) totalDuration / totalCommandDuration * 100);
                    pDialog.setProgress(progress);
                    executeBlurCommand(path);
                    break;
                case 2:
                    progress += (int) ((float) totalDuration / totalCommandDuration * 100);
                    pDialog.setProgress(progress);
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    openVideoViewerScreen(path);
                    break;
                default:
                    break;
            }
        }
    }

    public void openVideoViewerScreen(String path) {
        // The single flow opens PreviewVideoActivity and the two-step flow opens PlayerActivity.
        // Both pass the result path as "url1" and finish this screen.
        if (isSingleCommandFlow) {
            Intent intent = new Intent();
            intent.setClass(this, PreviewVideoActivity.class);
            intent.putExtra("url1", path);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent();
            intent.setClass(this, PlayerActivity.class);
            intent.putExtra("url1", path);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mVideoView != null)
            mVideoView.stopPlayback();
        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Restarts playback whenever the screen returns to the foreground, including the first
        // time it is shown.
        if (mVideoView != null) {
            if (!mVideoView.isPlaying()) {
                mVideoView.start();
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, so the temp folder is cleared each time this screen goes away.
        FileUtils.deleteFolder(OutputFileUtil.TEMP);
        super.onDestroy();

    }

}
