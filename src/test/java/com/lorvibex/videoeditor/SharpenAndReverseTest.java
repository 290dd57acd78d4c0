package com.lorvibex.videoeditor;

import static com.lorvibex.videoeditor.EditorTestSupport.assertVideo;
import static com.lorvibex.videoeditor.EditorTestSupport.knowMedia;
import static com.lorvibex.videoeditor.EditorTestSupport.makeVideo;
import static com.lorvibex.videoeditor.EditorTestSupport.pickFromMain;
import static com.lorvibex.videoeditor.EditorTestSupport.waitForNextActivity;
import static com.lorvibex.videoeditor.EditorTestSupport.prepare;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
        MediaStoreProvider.reset();
    }

    @Test
    public void sharpenShowsA320x240Result() throws Exception {
        File video = makeVideo("sharpen.mp4", 640, 360, 2);
        Uri uri = MediaStoreProvider.add(video);
        knowMedia(video.getPath(), uri);
        SharpenActivity sharpen = pickFromMain(R.id.buttonSharpenVideo, uri);
        prepare(sharpen, R.id.videoView, uri);
        sharpen.findViewById(R.id.buttonSharpenDone).performClick();

        Intent preview = waitForNextActivity(sharpen, PreviewVideoActivity.class);
        assertVideo(preview.getStringExtra("url1"), 2, 320, 240);
    }

    @Test
    public void reversePlaysOnTouchAndOpensThePreview() throws Exception {
        Uri uri = MediaStoreProvider.add(makeVideo("reverse.mp4", 320, 240, 2));
        ReverseActivity reverse = pickFromMain(R.id.buttonReverseVideo, uri);
        VideoView videoView = reverse.findViewById(R.id.videoView);
        assertEquals(View.GONE, videoView.getVisibility());

        long time = SystemClock.uptimeMillis();
        reverse.findViewById(R.id.imageViewVideoScreenTouchPlay)
                .dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        assertEquals(uri.toString(), shadowOf(videoView).getVideoURIString());

        reverse.findViewById(R.id.buttonReverse).performClick();
        Intent preview = shadowOf(reverse).getNextStartedActivity();
        assertEquals(PreviewVideoActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(uri.toString(), preview.getStringExtra("url1"));
    }
}
