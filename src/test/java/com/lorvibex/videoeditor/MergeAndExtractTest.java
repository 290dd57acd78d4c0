/*
 * Drives the merge and audio-extract screens from the main screen with small clips made by
 * EditorTestSupport. The merge tests open MergeActivity through its main-screen button and answer
 * each picker with a file uri. They then check the joined video handed to PreviewVideoActivity, or
 * the toasts that refuse a missing second video or one of another frame shape. The extract test
 * checks the folder, name and length of the wav it writes, and that the audio preview builds one
 * player on that file and starts it.
 */
package com.lorvibex.videoeditor;

import static com.lorvibex.videoeditor.EditorTestSupport.assertVideo;
import static com.lorvibex.videoeditor.EditorTestSupport.knowMedia;
import static com.lorvibex.videoeditor.EditorTestSupport.makeVideo;
import static com.lorvibex.videoeditor.EditorTestSupport.open;
import static com.lorvibex.videoeditor.EditorTestSupport.pickFromMain;
import static com.lorvibex.videoeditor.EditorTestSupport.prepare;
import static com.lorvibex.videoeditor.EditorTestSupport.probe;
import static com.lorvibex.videoeditor.EditorTestSupport.seeksTo;
import static com.lorvibex.videoeditor.EditorTestSupport.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MergeAndExtractTest {

    @Test
    public void mergeJoinsTwoVideos() throws Exception {
        MergeActivity merge = openMerge();
        pick(merge, R.id.layout_select_video1, makeVideo("first.mp4", 320, 240, 2));
        pick(merge, R.id.layout_select_video2, makeVideo("second.mp4", 320, 240, 3));
        merge.findViewById(R.id.buttonMerge).performClick();

        Intent preview = waitForNextActivity(merge, PreviewVideoActivity.class);
        // Clips of 2 and 3 seconds at 320x240 must join into a 5-second video of the same size.
        assertVideo(preview.getStringExtra("url1"), 5, 320, 240);
    }

    @Test
    public void mergeWantsTwoVideosOfOneShape() throws Exception {
        MergeActivity merge = openMerge();
        pick(merge, R.id.layout_select_video1, makeVideo("first.mp4", 320, 240, 2));
        // Only the first slot holds a video, so the merge is refused with the two-videos toast.
        merge.findViewById(R.id.buttonMerge).performClick();
        assertEquals(merge.getString(R.string.msg_plz_sel_two_vid), ShadowToast.getTextOfLatestToast());

        // 16:9 against 4:3
        pick(merge, R.id.layout_select_video2, makeVideo("wide.mp4", 320, 180, 2));
        assertEquals(merge.getString(R.string.msg_select_same_sizes), ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the second select area visible for another try.
        assertEquals(View.VISIBLE, merge.findViewById(R.id.layout_select_video2).getVisibility());
        merge.findViewById(R.id.buttonMerge).performClick();
        // The refused clip did not fill the second slot, so merging still asks for two videos and
        // no screen opens.
        assertEquals(merge.getString(R.string.msg_plz_sel_two_vid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(merge).getNextStartedActivity());
    }

    @Test
    public void extractWritesTheSoundAsWavAndPlaysIt() throws Exception {
        File video = makeVideo("holiday.mp4", 320, 240, 3);
        ExtractActivity extract = pickFromMain(R.id.buttonExtractAudio, Uri.fromFile(video));
        // A player is prepared for the video view so the seek bar can move playback to second 1
        // before extracting, and the test needs that seek to succeed.
        assertTrue(seeksTo(extract, R.id.seekbar, prepare(extract, R.id.videoView, Uri.fromFile(video)), 1));
        extract.findViewById(R.id.buttonExtract).performClick();

        Intent audio = waitForNextActivity(extract, PreviewAudioActivity.class);
        File wav = new File(audio.getStringExtra("audiopath"));
        // The wav is written to a VideoEditor folder under the shared Pictures directory and named
        // after the source clip plus a number.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "VideoEditor"), wav.getParentFile());
        assertTrue(wav.getName().matches("holiday_\\d+\\.wav"));
        double[] info = probe(wav.getPath());
        // The source lasts 3 seconds, so the extracted sound must last 3 seconds within 0.1.
        assertEquals(3, info[0], 0.1);
        assertEquals(0, info[1], 0);

        // The wav's path is tied to its file uri before the preview opens, because the player is
        // then checked to use that uri.
        knowMedia(wav.getPath(), Uri.fromFile(wav));
        List<MediaPlayer> players = new ArrayList<>();
        // The listener collects every MediaPlayer built while the preview opens, so the test can
        // require exactly one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(audio);
        assertEquals(1, players.size());
        assertEquals(Uri.fromFile(wav), shadowOf(players.get(0)).getSourceUri());
        assertTrue(players.get(0).isPlaying());
    }

    private static MergeActivity openMerge() {
        // setup() takes the main screen through create, start and resume so its button can be
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonMergeVideo).performClick();
        // The merge screen is built from the intent that the main screen's click started.
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** Taps a select area and answers the picker it opens with the video. */
    private static void pick(MergeActivity merge, int selectId, File video) {
        // The click starts a picker. Its intent is taken and answered with RESULT_OK and the
        // video's file uri as data, as a chosen item would be.
        merge.findViewById(selectId).performClick();
        shadowOf(merge).receiveResult(shadowOf(merge).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(video)));
    }
}
