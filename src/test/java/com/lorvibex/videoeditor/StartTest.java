/*
 * Runs the app under Robolectric and checks its start: an executable ffmpeg in the cache directory
 * that answers -version, ten visible labelled editing buttons, and the menu extras, whose started
 * intents are read back from the activity shadow and whose analytics hits are found in the log.
 */
package com.lorvibex.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appInstallsFfmpegAndShowsMainMenu() throws Exception {
        File ffmpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ffmpeg");
        // The file must already exist and be executable once the application is created, before
        // any activity is built.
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
    @Test
    public void mainExtrasSendTheirHitAndOpenTheirLinks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView label = main.findViewById(R.id.bottom_label);
        assertEquals("About Ads", label.getText().toString());
        // Offsets 0 to 9 span all nine characters of "About Ads", and exactly one underline span
        // must touch them.
        assertEquals(1, ((Spanned) label.getText()).getSpans(0, 9, UnderlineSpan.class).length);
        label.performClick();
        // This call removes the intent it returns, so the next call sees the intent from the next
        // click.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.vendor.example/adcross.html", page.getDataString());

        main.findViewById(R.id.buttonAd2).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the package id and the '&' after it are fixed; the rest of the query is not
        // checked.
        assertTrue(store.getDataString().startsWith("market://details?id=com.km.fotogrids&"));
        boolean eventSent = false;
        // With |=, a single log line holding both the category and the action is enough, wherever
        // it falls among the lines logged under Analytics.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            eventSent |= item.msg.contains("category=CrossPromotion") && item.msg.contains("action=App2");
        }
        assertTrue(eventSent);

        // With no app for store links, a promotion tap leaves the menu as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.buttonAd1).performClick();
        // If the store intent's failure escaped the click handler, the test would fail at the
        // click, before this line.
        assertFalse(main.isFinishing());
    }
}
