package com.lorvibex.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appInstallsFfmpegAndShowsMainMenu() throws Exception {
        File ffmpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ffmpeg");
        assertTrue(ffmpeg.canExecute());
        assertTrue(EditorTestSupport.run(ffmpeg.getPath(), "-version").startsWith("ffmpeg version"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] {R.id.buttonTrimVideo, R.id.buttonMergeVideo, R.id.buttonSplitVideo,
                R.id.buttonRotateVideo, R.id.buttonCropVideo, R.id.buttonResizeVideo, R.id.buttonBlurVideo,
                R.id.buttonExtractAudio, R.id.buttonSharpenVideo, R.id.buttonReverseVideo}) {
            Button button = main.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.getText().length() > 0);
        }
    }
}
