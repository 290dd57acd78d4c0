/*
 * Tests the sharpen and reverse screens, opened from the main screen, mostly with videos that have
 * a MediaStoreProvider row and a known path. Touching the play overlay shows the video view, and
 * completion brings the overlay back. The done and reverse buttons then open PreviewVideoActivity.
 * The last test covers file uris with no media store row, a row whose file is missing, and an
 * unknown media store id, which must leave the blur screen finishing. The provider's rows are
 * dropped after each test.
 */
package com.lorvibex.videoeditor;

import static com.lorvibex.videoeditor.EditorTestSupport.assertVideo;
import static com.lorvibex.videoeditor.EditorTestSupport.knowMedia;
import static com.lorvibex.videoeditor.EditorTestSupport.makeVideo;
import static com.lorvibex.videoeditor.EditorTestSupport.pickFromMain;
import static com.lorvibex.videoeditor.EditorTestSupport.waitForNextActivity;
import static com.lorvibex.videoeditor.EditorTestSupport.prepare;
import static com.lorvibex.videoeditor.EditorTestSupport.seeksTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SharpenAndReverseTest {

    @After
    public void forgetMediaStore() {
        // Keeps rows and ids from one test out of the next.
        MediaStoreProvider.reset();
    }

    @Test
    public void sharpenShowsA320x240Result() throws Exception {
        // The source is 640x360, yet the result is required to be 2 seconds at 320x240.
        File video = makeVideo("sharpen.mp4", 640, 360, 2);
        Uri uri = MediaStoreProvider.add(video);
        // The video gets a media store uri, and its path is tied to that uri before the screen
        // opens.
        knowMedia(video.getPath(), uri);
        SharpenActivity sharpen = pickFromMain(R.id.buttonSharpenVideo, uri);
        VideoView videoView = sharpen.findViewById(R.id.videoView);
        // Touching the overlay must make the video view visible.
        touchToPlay(sharpen);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        // At the end the touch overlay comes back to play the video again.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, sharpen.findViewById(R.id.imageViewVideoScreenTouchPlay).getVisibility());
        // Done before the player is ready
        sharpen.findViewById(R.id.buttonSharpenDone).performClick();

        Intent preview = waitForNextActivity(sharpen, PreviewVideoActivity.class);
        // Done is tapped without a prepared player, and a result must still reach the preview.
        assertVideo(preview.getStringExtra("url1"), 2, 320, 240);
    }

    @Test
    public void reversePlaysOnTouchAndOpensThePreview() throws Exception {
        File video = makeVideo("reverse.mp4", 320, 240, 2);
        Uri uri = MediaStoreProvider.add(video);
        knowMedia(video.getPath(), uri);
        ReverseActivity reverse = pickFromMain(R.id.buttonReverseVideo, uri);
        VideoView videoView = reverse.findViewById(R.id.videoView);
        // Before any touch the video view is hidden.
        assertEquals(View.GONE, videoView.getVisibility());

        touchToPlay(reverse);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        // The shadow view records that start was called and which uri was set.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        assertEquals(uri.toString(), shadowOf(videoView).getVideoURIString());
        // Preparing a player for the view lets the seek bar move playback to second 1.
        assertTrue(seeksTo(reverse, R.id.seekBarVideo, prepare(reverse, R.id.videoView, uri), 1));
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, reverse.findViewById(R.id.imageViewVideoScreenTouchPlay).getVisibility());

        reverse.findViewById(R.id.buttonReverse).performClick();
        // The preview is taken at once, with no wait, so reverse must start it on the click
        // itself.
        Intent preview = shadowOf(reverse).getNextStartedActivity();
        assertEquals(PreviewVideoActivity.class.getName(), preview.getComponent().getClassName());
        // url1 must be the picked media store uri string itself.
        assertEquals(uri.toString(), preview.getStringExtra("url1"));
    }

    @Test
    public void linksWithNoStoredPathOrFrameOpenOrCloseTheScreen() throws Exception {
        File video = makeVideo("linked.mp4", 320, 240, 2);
        ReverseActivity reverse = pickFromMain(R.id.buttonReverseVideo, Uri.fromFile(video));
        // A file uri with no media store row must still reach the video view unchanged.
        assertEquals(Uri.fromFile(video).toString(), shadowOf((VideoView) reverse.findViewById(R.id.videoView)).getVideoURIString());
        SharpenActivity sharpen = pickFromMain(R.id.buttonSharpenVideo, Uri.fromFile(video));
        // Sharpen given such a uri must keep its screen open.
        assertFalse(sharpen.isFinishing());

        // A stored path whose file is gone gives no frame.
        Uri gone = MediaStoreProvider.add(new File(video.getParentFile(), "gone.mp4"));
        reverse = pickFromMain(R.id.buttonReverseVideo, gone);
        // With no frame to show, the touch-to-play overlay must still be visible.
        assertEquals(View.VISIBLE, reverse.findViewById(R.id.imageViewVideoScreenTouchPlay).getVisibility());

        BlurActivity blur = pickFromMain(R.id.buttonBlurVideo, Uri.parse("content://media/external/video/media/99"));
        // Id 99 has no row, so the blur screen must be finishing.
        assertTrue(blur.isFinishing());
    }

    private static void touchToPlay(Activity activity) {
        // One timestamp serves as both the down time and the event time.
        long time = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) in the overlay's own coordinates, with meta state 0, is
        // sent straight to the overlay view.
        activity.findViewById(R.id.imageViewVideoScreenTouchPlay)
                .dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
