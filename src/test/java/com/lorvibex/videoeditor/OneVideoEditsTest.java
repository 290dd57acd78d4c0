/*
 * Runs the single-video edits opened from the main screen on generated clips: trim, split, rotate,
 * crop, resize and blur. Most tests check the length and frame size of what reaches
 * PreviewVideoActivity, and two check the toasts that refuse a bad trim range or split point.
 * pickFromMain opens an edit screen with a chosen uri. The test then moves bars, drags or taps,
 * and waitForNextActivity waits for the result screen's intent. Other cases require that a run on
 * unreadable data closes its progress dialog and opens nothing, and that a wide clip is converted
 * first and shown on the player screen.
 */
package com.lorvibex.videoeditor;

import static com.lorvibex.videoeditor.EditorTestSupport.assertVideo;
import static com.lorvibex.videoeditor.EditorTestSupport.drag;
import static com.lorvibex.videoeditor.EditorTestSupport.frameDifference;
import static com.lorvibex.videoeditor.EditorTestSupport.makeVideo;
import static com.lorvibex.videoeditor.EditorTestSupport.open;
import static com.lorvibex.videoeditor.EditorTestSupport.pickFromMain;
import static com.lorvibex.videoeditor.EditorTestSupport.prepare;
import static com.lorvibex.videoeditor.EditorTestSupport.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorvibex.videoeditor.exoplayer.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OneVideoEditsTest {

    @Test
    public void trimKeepsTheChosenSpan() throws Exception {
        File video = makeVideo("trim.mp4", 320, 240, 5);
        // pickFromMain taps the named main-screen button, answers its picker with the uri and
        // returns the edit screen that opened.
        TrimActivity trim = pickFromMain(R.id.buttonTrimVideo, Uri.fromFile(video));

        trimFrom1To3(trim);

        Intent preview = waitForNextActivity(trim, PreviewVideoActivity.class);
        // Keeping seconds 1 to 3 of a 5-second clip must leave a 2-second video at the source's
        // 320x240. url1 carries the output path.
        assertVideo(preview.getStringExtra("url1"), 2, 320, 240);
    }

    /** Sets the start at second 1 and the end at second 3 on the bars, then trims. */
    private static void trimFrom1To3(TrimActivity trim) {
        ((SeekBar) trim.findViewById(R.id.seekBarStartTime)).setProgress(1);
        trim.findViewById(R.id.buttonSetStartTime).performClick();
        ((SeekBar) trim.findViewById(R.id.seekBarEndTime)).setProgress(3);
        trim.findViewById(R.id.buttonSetEndTime).performClick();
        // Each bar is confirmed with its set button before the trim starts.
        trim.findViewById(R.id.buttonTrim).performClick();
    }

    @Test
    public void aFailedFfmpegRunOpensNoResult() throws Exception {
        File video = makeVideo("broken.mp4", 320, 240, 4);
        // The phone knows the video, but ffmpeg can't read what the file now holds.
        Files.write(video.toPath(), new byte[] {0, 1, 2, 3});
        // The clip is still picked the usual way, with its uri unchanged.
        TrimActivity trim = pickFromMain(R.id.buttonTrimVideo, Uri.fromFile(video));
        trimFrom1To3(trim);
        // The trim's dialog must close with no result screen before the same file is tried in
        // extract.
        assertNothingOpens(trim);
        ExtractActivity extract = pickFromMain(R.id.buttonExtractAudio, Uri.fromFile(video));
        // Extract runs with its seek bar left untouched.
        extract.findViewById(R.id.buttonExtract).performClick();
        assertNothingOpens(extract);
    }

    /** Runs the main looper until the progress dialog closes, which must open no other screen. */
    private static void assertNothingOpens(Activity activity) throws InterruptedException {
        // Runs at most 1200 rounds of 50 ms, about a minute. Each round advances the main looper's
        // clock and also sleeps, so that work on other threads can finish and post back.
        for (int i = 0; i < 1200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Fails here if the dialog is still up when the time runs out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed run must start no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void trimRefusesAnEndBeforeTheStart() throws Exception {
        // The set buttons are not pressed here, and the bars alone give a start of 3 after an end
        // of 2.
        TrimActivity trim = pickFromMain(R.id.buttonTrimVideo, Uri.fromFile(makeVideo("trim.mp4", 320, 240, 5)));
        ((SeekBar) trim.findViewById(R.id.seekBarStartTime)).setProgress(3);
        ((SeekBar) trim.findViewById(R.id.seekBarEndTime)).setProgress(2);
        trim.findViewById(R.id.buttonTrim).performClick();

        // The exact toast text is required, and no screen may start.
        assertEquals("End time should be greater than start time", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(trim).getNextStartedActivity());
    }

    @Test
    public void splitMakesTwoPartsThatAddUpToTheSource() throws Exception {
        File video = makeVideo("split.mp4", 320, 240, 5);
        SplitActivity split = pickFromMain(R.id.buttonSplitVideo, Uri.fromFile(video));
        // The video view gets a prepared player before the bar is moved to second 2.
        prepare(split, R.id.videoView, Uri.fromFile(video));

        ((SeekBar) split.findViewById(R.id.seekBarVideo)).setProgress(2);
        split.findViewById(R.id.buttonSetSplitStartTime).performClick();
        // Splitting a 5-second clip at second 2 must give parts of 2 and 3 seconds, both at
        // 320x240.
        split.findViewById(R.id.buttonSplit).performClick();

        Intent preview = waitForNextActivity(split, PreviewVideoActivity.class);
        assertVideo(preview.getStringExtra("url1"), 2, 320, 240);
        assertVideo(preview.getStringExtra("url2"), 3, 320, 240);
    }

    @Test
    public void splitRefusesTheStartAsSplitPoint() throws Exception {
        File video = makeVideo("split.mp4", 320, 240, 5);
        SplitActivity split = pickFromMain(R.id.buttonSplitVideo, Uri.fromFile(video));
        prepare(split, R.id.videoView, Uri.fromFile(video));
        // No split point was set, so it is still zero and the split must be refused.
        split.findViewById(R.id.buttonSplit).performClick();

        assertEquals("Starting time cannot be zero", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(split).getNextStartedActivity());
    }

    @Test
    public void rotateTurnsTheVideo() throws Exception {
        RotateActivity rotate = pickFromMain(R.id.buttonRotateVideo, Uri.fromFile(makeVideo("rotate.mp4", 320, 240, 2)));
        rotate.findViewById(R.id.radio_ninety_counter_clock).performClick();
        rotate.findViewById(R.id.buttonDone).performClick();

        Intent preview = waitForNextActivity(rotate, PreviewVideoActivity.class);
        // A quarter turn swaps width and height, so 320x240 must come back as 240x320.
        assertVideo(preview.getStringExtra("url1"), 2, 240, 320);
    }

    @Test
    public void cropCutsTheDraggedRectangle() throws Exception {
        Uri uri = Uri.fromFile(makeVideo("crop.mp4", 320, 240, 2));
        CropVideoActivity crop = pickFromMain(R.id.buttonCropVideo, uri);
        // Played to the end, the video plays again; as on a phone, the player refuses a wrong step.
        MediaPlayer player = prepare(crop, R.id.videoView, uri);
        // With ASSERT the shadow player fails on a call made in a wrong state, so the start after
        // completion must be a legal call, as on a device.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        player.start();
        // Calls the completion listener the screen set on its video view, as if playback had
        // ended.
        shadowOf((VideoView) crop.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(player);
        player.start();
        assertTrue(player.isPlaying());
        CropVideoView sticker = crop.findViewById(R.id.sticker);
        // A copy keeps the starting edges for the arithmetic below, whatever the drags do to the
        // view's rectangle.
        RectF start = new RectF(sticker.getCropRect());
        // Pull the right edge in by 40 px (both sides follow), then drag the rectangle 80 px left.
        drag(sticker, start.right, start.centerY(), start.right - 40, start.centerY());
        // Dragging from the centre moves the whole rectangle.
        drag(sticker, start.centerX(), start.centerY(), start.centerX() - 80, start.centerY());
        crop.findViewById(R.id.ButtonSave).performClick();

        Intent preview = waitForNextActivity(crop, PreviewVideoActivity.class);
        // Because both sides follow, the 40 px pull narrows the rectangle by 80, so a 240 px wide
        // start would give 160. The shift left changes no size, and the height must stay 240.
        assertVideo(preview.getStringExtra("url1"), 2, (int) start.width() - 80, 240);
    }

    @Test
    public void resizeMakesThePickedSize() throws Exception {
        ResizeVideoActivity resize = pickFromMain(R.id.buttonResizeVideo, Uri.fromFile(makeVideo("resize.mp4", 320, 240, 2)));
        Spinner sizes = resize.findViewById(R.id.spinner_size);
        // Position 2 of the size list must be 640x480.
        assertEquals("640x480", sizes.getItemAtPosition(2));
        sizes.setSelection(2);
        // Idling the main looper lets the spinner's selection callback run before Save is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        resize.findViewById(R.id.ButtonResizeSave).performClick();

        Intent preview = waitForNextActivity(resize, PreviewVideoActivity.class);
        // The 2-second 320x240 clip must come out at 640x480 with its length unchanged.
        assertVideo(preview.getStringExtra("url1"), 2, 640, 480);
    }

    @Test
    public void blurCoversTheRangeDraggedOnTheBar() throws Exception {
        File video = makeVideo("blur.mp4", 320, 240, 4);
        BlurActivity blur = pickFromMain(R.id.buttonBlurVideo, Uri.fromFile(video));
        // The range bar is the first child of the placeholder layout.
        RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) blur.findViewById(R.id.seekbar_placeholder)).getChildAt(0);
        // The thumb inset is a quarter of the bar height, and the track is the width less one
        // inset at each end. For example, a 100x40 bar gives an inset of 10 and a track of 80, so
        // second 1 of 4 lies at x 30.
        float thumb = bar.getHeight() / 4f, track = bar.getWidth() - 2 * thumb;
        // Seconds 1 to 3 of 4: the left thumb goes a quarter along the track, the right one three quarters.
        drag(bar, thumb, thumb, thumb + track / 4, thumb);
        drag(bar, thumb + track, thumb, thumb + track * 3 / 4, thumb);
        // The labels must show the seconds the thumbs landed on, in hh:mm:ss form.
        assertEquals("00:00:01", ((TextView) blur.findViewById(R.id.txtStartingTime)).getText().toString());
        assertEquals("00:00:03", ((TextView) blur.findViewById(R.id.txtEndingTime)).getText().toString());
        blur.findViewById(R.id.buttonBlurDone).performClick();

        Intent preview = waitForNextActivity(blur, PreviewVideoActivity.class);
        String result = preview.getStringExtra("url1");
        assertVideo(result, 4, 320, 240);
        // At second 2, inside the range, the frame must differ from the source by more than 2. At
        // 0.5 seconds, outside it, it must differ by less than 1.
        assertTrue(frameDifference(result, video.getPath(), 2) > 2);
        assertTrue(frameDifference(result, video.getPath(), 0.5) < 1);
    }

    @Test
    public void blurWithTheThumbsLeftAloneCoversTheWholeVideo() throws Exception {
        File video = makeVideo("blur.mp4", 320, 240, 4);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The listener records every player, so players.get(0) is the first one built while the
        // screen opens.
        BlurActivity blur = pickFromMain(R.id.buttonBlurVideo, Uri.fromFile(video));
        // The player that read the length is let go.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        blur.findViewById(R.id.buttonBlurDone).performClick();

        String result = waitForNextActivity(blur, PreviewVideoActivity.class).getStringExtra("url1");
        // Frames near both ends, at 0.5 and 3.5 seconds, must differ from the source, which shows
        // that the whole clip was covered.
        assertTrue(frameDifference(result, video.getPath(), 0.5) > 2);
        assertTrue(frameDifference(result, video.getPath(), 3.5) > 2);
    }

    @Test
    public void largeVideoIsConvertedFirstAndOpensThePlayer() throws Exception {
        // A 1300x200 clip is expected to go through conversion and reach PlayerActivity instead of
        // the preview.
        TrimActivity trim = pickFromMain(R.id.buttonTrimVideo, Uri.fromFile(makeVideo("large.mp4", 1300, 200, 4)));
        trimFrom1To3(trim);

        // The trim copies the converted stream from second 1, so it keeps its picture only from a keyframe there.
        Intent player = waitForNextActivity(trim, PlayerActivity.class);
        // The trim still gives 2 seconds at the full 1300x200.
        assertVideo(player.getStringExtra("url1"), 2, 1300, 200);
        PlayerActivity screen = open(player);
        // The player screen must play the exact path it was sent in url1.
        assertEquals(player.getStringExtra("url1"), shadowOf((VideoView) screen.findViewById(R.id.videoView1)).getVideoPath());
    }
}
