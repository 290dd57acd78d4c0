/*
 * Plays a chosen video with a media controller, a seek bar and its total time, and extracts the
 * video's audio track when the extract button is clicked. onCreate resolves the URI to a file
 * path, reads the duration with a short-lived MediaPlayer and closes the screen for web URIs or
 * unresolvable paths. onClick builds an ffmpeg command array for that path and an output audio
 * path, then runs it on an FFmpegAsyncTask. onFFmpegCompleted then opens PreviewAudioActivity with
 * the stored output path. The play flag, set in onResume and cleared in onCompletion, decides
 * whether seek bar drags are applied.
 */
package com.lorvibex.videoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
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
import com.lorvibex.videoeditor.utils.FFmpegAsyncTask;
import com.lorvibex.videoeditor.utils.FFmpegCommandUtil;
import com.lorvibex.videoeditor.utils.FileUtils;
import com.lorvibex.videoeditor.utils.OutputFileUtil;

import java.io.File;

@SuppressWarnings({"IfStatementWithTooManyBranches", "ResultOfMethodCallIgnored"})
public class ExtractActivity extends BaseActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
        FFmpegAsyncTask.OnFFmpegCompleteListener {

    private static final String TAG = "FFMPEG";

    private VideoView mVideoView;
    private ImageView mImgInitialThumb = null;

    private Uri mVideoUri = null;


    // The player passed to onPrepared, used by the seek bar to seek. It is separate from the
    // temporary player in onCreate.
    private MediaPlayer mp;

    private ImageView mImgTouchToPlay;

    private boolean play;

    private MediaController mc;

    private String totalDuration;

    private String outputAudioPath;
    private String videopath;

    private TextView textviewTotalTime;
    private TextView textviewCurrentTime;

    private FFmpegAsyncTask ffmpegAsyncTask;

    private SeekBar seekBar;

    // Video length in milliseconds, read once in onCreate and handed to the ffmpeg task.
    private int duration;

    private boolean musicThreadFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_audio);
        mVideoUri = getIntent().getData();

        videopath = FileUtils.getDocApiPath(this, mVideoUri);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        mImgInitialThumb = (ImageView) findViewById(R.id.imageViewVideoScreenShot);
        mImgTouchToPlay = (ImageView) findViewById(R.id.imageViewVideoScreenTouchPlay);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        textviewCurrentTime = (TextView) findViewById(R.id.textview_current_time);
        textviewTotalTime = (TextView) findViewById(R.id.textview_total_time);

        mc = new MediaController(this);

        if (mVideoUri != null) {
            // Used only to read the duration and then released. The seek bar works in whole
            // seconds, so its maximum is duration / 1000.
            MediaPlayer mp = MediaPlayer.create(this, mVideoUri);
            if (mp != null) {
                duration = mp.getDuration();
                seekBar.setMax(duration / 1000);
                totalDuration = msToString(duration);
                mp.release();
                textviewTotalTime.setText(totalDuration);
            } else {
                Toast.makeText(this,
                        "video can`t be played. please select another video",
                        Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        ViewGroup.LayoutParams param = mVideoView.getLayoutParams();
        // The video view is given a height of half the screen width, which is a 2:1 box across the
        // full width.
        param.height = width / 2;
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;

        mVideoView.setLayoutParams(param);


        // Web URIs and URIs that give no local path are rejected, because the extraction works on
        // a file path.
        if (mVideoUri.toString().contains("http")
                || TextUtils.isEmpty(videopath)) {
            Toast.makeText(this, getString(R.string.msg_unable_to_load),
                    Toast.LENGTH_SHORT).show();
            this.finish();

        } else {
            mVideoView.setVideoURI(mVideoUri);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnCompletionListener(this);
            mImgInitialThumb.setVisibility(View.VISIBLE);
            mImgTouchToPlay.setVisibility(View.GONE);
            mVideoView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            mImgTouchToPlay.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            mc.setAnchorView(mVideoView);
            mc.setMediaPlayer(mVideoView);
            mc.setVisibility(View.VISIBLE);
            mVideoView.setMediaController(mc);
            // The path is set after the URI, so the same video is loaded from its file path.
            mVideoView.setVideoPath(videopath);
            mVideoView.requestFocus();

            seekBar.setOnSeekBarChangeListener(startTimeListener);
        }


        // ////////////////////////GoogleAnalytics send Hits///////////////////////////
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("ExtractAudio");
        t.send(new HitBuilders.AppViewBuilder().build());
        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }

    }

    // Converts milliseconds to text, padding minutes and seconds to two digits but not hours.
    // Example: 3,725,000 ms is 3725 s, giving "1:02:05". 65,000 ms gives "00:01:05".
    public String msToString(long ms) {
        String toreturn = "";

        long timesec = ms / 1000;
        long hours = timesec / 3600;
        long mins = (timesec / 60) % 60;
        long sec = timesec % 60;
        String minsStr, secStr;

        if (mins == 0) {
            minsStr = "00";
        } else if (mins < 10) {
            minsStr = "0" + mins;
        } else {
            minsStr = "" + mins;
        }
        if (sec == 0) {
            secStr = "00";
        } else if (sec < 10) {
            secStr = "0" + sec;
        } else {
            secStr = "" + sec;
        }

        if (hours > 0) {
            toreturn = hours + ":" + minsStr + ":" + secStr;
        } else if (mins > 0) {
            toreturn = "00:" + minsStr + ":" + secStr;
        } else {
            toreturn = "00:00:" + secStr;
        }
        return toreturn;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.buttonExtract:
                // Playback is paused so the video is not playing while extraction runs.
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mVideoView.pause();
                }

                FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);

                // The output path is kept in a field because onFFmpegCompleted reads it later
                // instead of the path the task passes back.
                outputAudioPath = OutputFileUtil.createOutputStringForAudio(videopath);

                String[] trimVideos = fFmpegCommand.extractAudioFromVideo(videopath, outputAudioPath);
                StringBuilder sb = new StringBuilder();

                for (String trimVideo : trimVideos) {
                    sb.append(trimVideo + " ");
                }
                Log.e("Command", "" + sb.toString());
                ffmpegAsyncTask = new FFmpegAsyncTask(this, this, duration);
                ffmpegAsyncTask.setCommandStrings(trimVideos);
                ffmpegAsyncTask.setFilePath(outputAudioPath);
                // The task's own argument array holds only "sh". The actual ffmpeg arguments go in
                // through setCommandStrings.
                String command[] = {"sh"};
                ffmpegAsyncTask.execute(command);

                break;

            default:
                break;
        }
    }

    // Starts PreviewAudioActivity with the source video URI rather than an audio path, then closes
    // this screen.
    public void extract(String result) {


        String msg = "Reversing video!";

        Log.e("rotateActivity", msg);
        Toast.makeText(getBaseContext(), "Rotating Video " + msg,
                Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        intent.setClass(ExtractActivity.this,
                PreviewAudioActivity.class);

        intent.setData(mVideoUri);

        startActivity(intent);
        ExtractActivity.this.finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Stores the prepared player so seek bar drags can seek it.
        this.mp = mp;
        long l = mp.getDuration() / 1000;
    }

    private SeekBar.OnSeekBarChangeListener startTimeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar sbar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar sbar) {

        }

        @Override
        public void onProgressChanged(SeekBar sbar, int progress,
                                      boolean fromUser) {
            // Seeks only for user drags while play is set and the player is running. The seek bar
            // value is in seconds, so it is multiplied by 1000 for seekTo.
            if (play) {
                if (fromUser) {
                    if (mp != null && mp.isPlaying()) {
                        mp.seekTo(progress * 1000);
                        long manuallyduration = (mp.getDuration() / 1000);

                        String tssString = formatDuration(manuallyduration);

                        String tcrString = formatDuration(progress);

                        textviewCurrentTime.setText(tcrString);
                        textviewTotalTime.setText(tssString);
                    }
                }
            }
        }
    };

    @SuppressWarnings("SameParameterValue")
    public String formatDuration(long duration) {
        long sec = duration % 60;
        long min = duration / 60 % 60;
        long hh = duration / 3600;

        String sec1 = sec / 10 >= 1 ? "" + sec : "0" + sec;
        String min1 = min / 10 >= 1 ? "" + min : "0" + min;
        String hh1 = hh / 10 >= 1 ? "" + hh : "0" + hh;

        return "" + hh1 + ":" + min1 + ":" + sec1;
    }

    public Bitmap getVideoFrame(File video) {

        Bitmap frame = null;

        if (video.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(video.getAbsolutePath());
            // Asks for the first sync frame at or after 20 seconds, given in microseconds. If none
            // is returned, it falls back to a thumbnail, and a missing file gives null.
            frame = retriever
                    .getFrameAtTime(20000000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            if (frame == null) {
                frame = ThumbnailUtils.createVideoThumbnail(
                        video.getAbsolutePath(), 2);

            }

        }
        return frame;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clearing play stops seek bar drags from seeking once playback has ended.
        play = false;
    }

    @Override
    protected void onPause() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Starts playback each time the screen resumes if it is not already playing, which also
        // allows seeking again.
        if (mVideoView != null && !mVideoView.isPlaying()) {
            mVideoView.start();
            play = true;
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        musicThreadFinished = true;


        if(AdMobManager.isReady(getApplication())){
            AdMobManager.show();
        }
        super.onBackPressed();
    }

    @Override
    public void onFFmpegCompleted(String filepath) {
        openAudeoViewerScreen();
    }

    @Override
    public void onError() {

    }

    // Passes the extracted audio file under the "audiopath" extra and closes this screen, so going
    // back from the preview skips it.
    public void openAudeoViewerScreen() {
        Intent intent = new Intent();
        intent.setClass(ExtractActivity.this, PreviewAudioActivity.class);
        intent.putExtra("audiopath", outputAudioPath);
        startActivity(intent);
        finish();
    }

}
