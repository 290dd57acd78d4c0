/*
 * Lets the user pick start and end seconds on two seek bars for a local video, then cuts that span
 * out with FFmpeg and opens the result in a viewer. onCreate reads the duration, grabs a frame to
 * learn the video's size, and sets up playback. Videos over 1280 pixels on either side take a
 * two-step path: a codec conversion, then a trim of the converted file. Smaller videos get a
 * single trim. Each FFmpeg task reports back through onFFmpegCompleted, which moves the shared
 * progress dialog forward and either starts the next step or opens the result screen.
 */
package com.lorvibex.videoeditor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import android.widget.Button;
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

public class TrimActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener, FFmpegMultiCommandTask.OnFFmpegCompleteListener {

    protected static final String TAG = "FFMPEG";

    private Uri mVideoUri = null;

    private TextView mTxtStartTime = null;
    private TextView mTxtEndTime = null;
    private ImageView mImgInitialThumb = null;
    private SeekBar mSeekBarStartTime = null;
    private SeekBar mSeekBarEndTime = null;

    private Button mbtnSetstartTime;
    private Button mBtnSetEndTime;
    private Button mBtnTrim;
    private ImageView mImgTouchToPlay;
    /**
     * Both time strings stay empty until a seek bar is released or a set button is pressed; the
     * trim button refuses to run while either is empty.
     */
    private String mSeekStartTime = "";
    private String mSeekEndTime = "";
    /**
     * Counts finished FFmpeg steps in the two-step flow. It is reset to 0 before the codec
     * conversion starts.
     */
    private int cmIndex;

    private TextView textViewStartTimeLabel, textViewEndTimeLabel;
    private String outputVideoPath;
    private VideoView mVideoView;
    /**
     * Video length in milliseconds, read once in onCreate; it is also the weight of each FFmpeg
     * step in the progress percentage.
     */
    private int duration;
    private String totalDuration;
    String videopath;
    protected Point videosize;
    MediaController mController;
    private FFmpegMultiCommandTask ffmpegAsyncTask;
    private ProgressDialog pDialog;
    /**
     * True when both frame sides are at most 1280 pixels, so one trim command is enough. This also
     * decides which viewer screen opens at the end.
     */
    private boolean isSingleCommandFlow;
    /**
     * totalCommandDuration is the sum of the durations of all steps that will run, so each step
     * adds duration / totalCommandDuration of the bar.
     */
    private int progress, totalCommandDuration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);

        mVideoUri = getIntent().getData();
        videopath = FileUtils.getDocApiPath(this, mVideoUri);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        mImgInitialThumb = (ImageView) findViewById(R.id.imageViewVideoScreenShot);
        mImgTouchToPlay = (ImageView) findViewById(R.id.imageViewVideoScreenTouchPlay);
        mTxtStartTime = (TextView) findViewById(R.id.textViewStartTime);
        mTxtEndTime = (TextView) findViewById(R.id.textViewEndTime);
        mSeekBarStartTime = (SeekBar) findViewById(R.id.seekBarStartTime);
        mSeekBarEndTime = (SeekBar) findViewById(R.id.seekBarEndTime);
        textViewEndTimeLabel = (TextView) findViewById(R.id.textViewEndTimeLabel);
        textViewStartTimeLabel = (TextView) findViewById(R.id.textViewStartTimeLabel);
        mbtnSetstartTime = (Button) findViewById(R.id.buttonSetStartTime);
        mBtnSetEndTime = (Button) findViewById(R.id.buttonSetEndTime);
        mBtnTrim = (Button) findViewById(R.id.buttonTrim);
        mController = new MediaController(this);

        mSeekBarEndTime.setProgress(0);
        mSeekBarStartTime.setProgress(0);

        if (mVideoUri != null) {
            // A throwaway MediaPlayer is used only to read the duration and is released at once.
            // The seek bars count whole seconds, so 95500 ms gives a maximum of 95.
            MediaPlayer mp = MediaPlayer.create(this, mVideoUri);
            if (mp != null) {
                duration = mp.getDuration();
                mSeekBarStartTime.setMax(duration / 1000);
                mSeekBarEndTime.setMax(duration / 1000);
                totalDuration = msToString(duration);
                mp.release();
            } else {
                Toast.makeText(this, "video can`t be played. please select another video", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        mTxtStartTime.setText("00:00:00/" + totalDuration);
        mTxtEndTime.setText("00:00:00/" + totalDuration);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        ViewGroup.LayoutParams param = mVideoView.getLayoutParams();
        // The video area is made half as tall as the screen is wide, for example 540 pixels high
        // on a 1080-pixel-wide screen.
        param.height = width / 2;
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoView.setLayoutParams(param);
        // only local videos with a resolvable file path can be trimmed
        if (mVideoUri.toString().contains("http") || TextUtils.isEmpty(videopath)) {
            Toast.makeText(this, getString(R.string.msg_unable_to_load), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Bitmap bitmap = getVideoFrame(new File(videopath));
            if (bitmap == null) {
                Toast.makeText(this, getString(R.string.msg_unable_to_load), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // The video size is taken from the extracted frame's bitmap dimensions rather than
                // from metadata. The trim button later checks it again.
                videosize = new Point(bitmap.getWidth(), bitmap.getHeight());
                if (videosize.x > 0 && videosize.y > 0) {
                    if (videosize.x > 1280 || videosize.y > 1280) {
                        isSingleCommandFlow = false;
                    } else {
                        isSingleCommandFlow = true;
                    }
                    Log.e("trim", "isSingleCommandFlow :" + isSingleCommandFlow);

                    Bitmap bm = scaleBitmapProportianally(bitmap, width);
                    mImgInitialThumb.setImageBitmap(bm);

                    mVideoView.setVideoURI(mVideoUri);
                    mVideoView.setOnPreparedListener(this);
                    mVideoView.setOnCompletionListener(this);
                    // The preview thumbnail and play overlay are hidden because the VideoView is
                    // shown straight away.
                    mImgInitialThumb.setVisibility(View.GONE);
                    mImgTouchToPlay.setVisibility(View.GONE);
                    mController.setAnchorView(mVideoView);
                    mController.setMediaPlayer(mVideoView);
                    mController.setVisibility(View.VISIBLE);
                    mVideoView.setMediaController(mController);
                    mVideoView.setVideoPath(videopath);
                    mVideoView.requestFocus();

                    mSeekBarStartTime.setOnSeekBarChangeListener(startTimeListener);
                    mSeekBarEndTime.setOnSeekBarChangeListener(endTimeListener);
                } else {
                    DialogUtils.showVideoSizeDialog(TrimActivity.this, true);
                }
            }
        }

        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("TrimVideo");
        t.send(new HitBuilders.AppViewBuilder().build());
        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }

    }


    /**
     * Scales the bitmap to the given width and keeps its aspect ratio. The height is truncated to
     * an int, and yTranslation centres away the fractional remainder. For a 640x360 frame at width
     * 1080, scale is 1.6875, height is 607 (from 607.5), and yTranslation is -0.25.
     */
    private Bitmap scaleBitmapProportianally(Bitmap bitmap, int width) {

        float originalWidth = bitmap.getWidth();
        float originalHeight = bitmap.getHeight();

        Bitmap background;
        float scale, xTranslation, yTranslation;

        scale = width / originalWidth;

        int height = ((int) (originalHeight * scale));
        background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        xTranslation = 0.0f;
        yTranslation = (height - originalHeight * scale) / 2.0f;

        Matrix transformation = new Matrix();
        transformation.postTranslate(xTranslation, yTranslation);
        // preScale places the scale before the translation in the matrix, so the bitmap is scaled
        // first and the sub-pixel shift is then applied in output pixels.
        transformation.preScale(scale, scale);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        Canvas canvas = new Canvas(background);

        canvas.drawBitmap(bitmap, transformation, paint);

        return background;
    }

    SeekBar.OnSeekBarChangeListener startTimeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // The chosen time is only recorded when the finger lifts. Dragging alone changes neither
        // the stored string nor the label.
        public void onStopTrackingTouch(SeekBar seekBar) {
            mSeekStartTime = msToString(mSeekBarStartTime.getProgress() * 1000);
            mTxtStartTime.setText(mSeekStartTime + "/" + totalDuration);
        }
    };

    SeekBar.OnSeekBarChangeListener endTimeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            mSeekEndTime = msToString(mSeekBarEndTime.getProgress() * 1000);
            mTxtEndTime.setText(mSeekEndTime + "/" + totalDuration);
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.buttonTrimVideo:

                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), 1);
                break;

            case R.id.buttonSetStartTime:

                mSeekStartTime = msToString(mSeekBarStartTime.getProgress() * 1000);
                Toast.makeText(this, "Start time set", Toast.LENGTH_SHORT).show();
                break;

            case R.id.buttonSetEndTime:
                // An end time is stored only when it is strictly after the start, in whole
                // seconds; equal positions are rejected.
                if (mSeekBarEndTime.getProgress() > mSeekBarStartTime.getProgress()) {
                    mSeekEndTime = msToString(mSeekBarEndTime.getProgress() * 1000);
                    Toast.makeText(this, "End time set", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Please set end time greater than start time", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.buttonTrim:
                // Both bars at 0 means nothing was chosen. A start of 0 with a later end is still
                // allowed.
                if (mSeekBarStartTime.getProgress() == 0 && mSeekBarEndTime.getProgress() == 0) {
                    Toast.makeText(this, "Please select start time and end time", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (mSeekBarEndTime.getProgress() > mSeekBarStartTime.getProgress()) {
                    if (mVideoView != null && mVideoView.isPlaying()) {
                        mVideoView.pause();
                    }
                    // matches("") is a regex test that succeeds only on an empty string, so this
                    // catches times that were never set by releasing a bar or pressing a set
                    // button.
                    if (mSeekStartTime.matches("") || mSeekEndTime.matches("") || (videosize.x <= 0 || videosize.y <= 0)) {
                        Toast.makeText(this, "Please set your values first", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    pDialog = new ProgressDialog(this);
                    pDialog.setCancelable(false);
                    pDialog.setMessage("converting ... please wait");
                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pDialog.setMax(100);
                    pDialog.setProgress(0);
                    pDialog.show();
                    progress = 0;
                    // The two-step path doubles totalCommandDuration so that conversion and trim
                    // each add half of the bar. For example, a 10000 ms video gives a total of
                    // 20000, and each step adds 50.
                    if (!isSingleCommandFlow) {
                        cmIndex = 0;
                        totalCommandDuration = duration + duration;
                        changeVideoCodec(videopath, "output" + cmIndex, videosize, totalCommandDuration);
                    } else {
                        totalCommandDuration = duration;
                        executeTrimCommand(videopath);
                    }

                } else {
                    Toast.makeText(this, "End time should be greater than start time", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    private void executeTrimCommand(String inputPath) {
        FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
        // The output name is always derived from the original video path, even when inputPath is
        // the intermediate converted file.
        outputVideoPath = OutputFileUtil.createOutputString(videopath);
        Log.e("trim", "start time :" + mSeekStartTime + " , end time :" + mSeekEndTime);
        String trimVideos[] = fFmpegCommand.trimVideoFile(inputPath, mSeekStartTime, mSeekEndTime, outputVideoPath);
        StringBuilder sb = new StringBuilder();
        for (String field : trimVideos) {
            sb.append(field + " ");
        }
        Log.e("Command", "" + sb.toString());
        // The task gets the shared progress dialog, this video's duration and this activity as the
        // completion listener, which triggers onFFmpegCompleted.
        ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, duration, this);
        ffmpegAsyncTask.setCommandStrings(trimVideos);
        ffmpegAsyncTask.setFilePath(outputVideoPath);
        ffmpegAsyncTask.execute(new String[]{"sh"});
        Toast.makeText(this, "Trimming started", Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts milliseconds to a clock string, dropping the leftover milliseconds. Hours are not
     * zero-padded: 3725000 ms becomes "1:02:05", 65000 becomes "00:01:05" and 5000 becomes
     * "00:00:05".
     */
    public String msToString(long ms) {

        long totalSecs = ms / 1000;
        long hours = (totalSecs / 3600);
        long mins = (totalSecs / 60) % 60;
        long secs = totalSecs % 60;
        String minsString = (mins == 0) ? "00" : ((mins < 10) ? "0" + mins : "" + mins);
        String secsString = (secs == 0) ? "00" : ((secs < 10) ? "0" + secs : "" + secs);

        return (hours > 0) ? hours + ":" + minsString + ":" + secsString : (mins > 0) ? "00:" + minsString + ":" + secsString : "00:00:" + secsString;
    }

    /**
     * Ignores its arguments and opens the preview screen with the original video URI, then closes
     * this screen.
     */
    public void trim(String videoUrl, int startMilliseconds, int endMilliseconds) {

        Toast.makeText(getBaseContext(), "Triming Video", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        intent.setClass(TrimActivity.this, PreviewVideoActivity.class);
        intent.putExtra("url1", mVideoUri.toString());
        startActivity(intent);
        finish();

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // If the player is already playing, it is stopped, released and replaced by a new,
        // unprepared MediaPlayer before start is called. Any exception is only printed.
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }
            mp.setLooping(false);
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        long sec = mp.getDuration() / 1000;

        // These labels overwrite the ones set in onCreate, using formatDuration on whole seconds.
        mTxtStartTime.setText("00:00/" + formatDuration(sec));
        mTxtEndTime.setText("00:00/" + formatDuration(sec));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onError() {
    }

    /** Formats a duration given in seconds as hh:mm:ss. */
    public String formatDuration(long duration) {
        long sec = (duration % 60);
        long min = duration / 60;
        long hh = min / 60;
        min = min % 60;
        return (hh / 10 >= 1 ? hh : ("0" + hh)) + ":" + (min / 10 >= 1 ? min : ("0" + min)) + ":" + (sec / 10 >= 1 ? sec : ("0" + sec));
    }

    /**
     * Returns null when the file does not exist. Otherwise it asks for the first sync frame at or
     * after 20 seconds (the time is in microseconds) and falls back to ThumbnailUtils when no
     * frame is returned.
     */
    public Bitmap getVideoFrame(File videoFile) {
        Bitmap bitmap = null;
        if (videoFile.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFile.getAbsolutePath());
            bitmap = retriever.getFrameAtTime(20000000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            if (bitmap == null)
                bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), 2);
        }
        return bitmap;
    }

    @Override
    public void onFFmpegCompleted(String resultPath) {

        // In the single flow, totalCommandDuration equals duration, so progress jumps straight to
        // 100 before the viewer opens.
        if (isSingleCommandFlow) {
            progress += (int) ((float) duration / totalCommandDuration * 100f);
            if (pDialog != null) {
                pDialog.setProgress(progress);
                pDialog.dismiss();
            }
            openVideoViewerScreen(resultPath);
        } else {
            // cmIndex 1 means the codec conversion is done, and its output becomes the trim input.
            // cmIndex 2 means the trim is done, at which point progress reaches 100 and the result
            // opens.
            cmIndex++;
            switch (cmIndex) {
                case 1:
                    progress += (int) ((float) duration / totalCommandDuration * 100f);
                    pDialog.setProgress(progress);
                    executeTrimCommand(resultPath);
                    break;
                case 2:
                    progress += (int) ((float) duration / totalCommandDuration * 100f);
                    if (pDialog != null) {
                        pDialog.setProgress(progress);
                        pDialog.dismiss();
                    }
                    openVideoViewerScreen(resultPath);
                    break;
            }
        }
    }

    public void openVideoViewerScreen(String resultpath) {
        // Results from the single flow open in PreviewVideoActivity and results from the two-step
        // flow open in PlayerActivity. Both receive the path under the key "url1", and this screen
        // finishes either way.
        if (isSingleCommandFlow) {
            Intent intent = new Intent();
            intent.setClass(this, PreviewVideoActivity.class);
            intent.putExtra("url1", resultpath);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent();
            intent.setClass(this, PlayerActivity.class);
            intent.putExtra("url1", resultpath);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }

        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }
        super.onBackPressed();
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
        // The VideoView's playback is stopped on every resume, including the first.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        super.onResume();
    }

    /**
     * The duration parameter shadows the field. The caller passes the doubled total, and that
     * value goes to the task instead of the single video length.
     */
    private void changeVideoCodec(String inputPath, String outputName, Point videosize, int duration) {
        FFmpegCommandUtil fFmpegCommand = new FFmpegCommandUtil(this);
        String outputPath = OutputFileUtil.createOutputPathForCodecConversion(outputName);
        // The frame size measured in onCreate is passed as the width and height for the converted
        // output.
        String mergeVideos[] = fFmpegCommand.changeVideoCodec(inputPath, videosize.x, videosize.y, outputPath);
        StringBuilder sb = new StringBuilder();
        for (String field : mergeVideos) {
            sb.append(field + " ");
        }
        ffmpegAsyncTask = new FFmpegMultiCommandTask(pDialog, duration, this);
        ffmpegAsyncTask.setCommandStrings(mergeVideos);
        ffmpegAsyncTask.setFilePath(outputPath);
        ffmpegAsyncTask.execute(new String[]{"sh"});
    }

    @Override
    protected void onDestroy() {
        // The folder named by OutputFileUtil.TEMP is deleted whenever this screen is destroyed,
        // including after a finished trim opens the viewer.
        FileUtils.deleteFolder(OutputFileUtil.TEMP);
        super.onDestroy();
    }
}
