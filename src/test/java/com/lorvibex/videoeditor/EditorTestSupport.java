package com.lorvibex.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Test videos made with the machine's ffmpeg, and the phone's knowledge of them. */
final class EditorTestSupport {

    private EditorTestSupport() {
    }

    /**
     * Makes a video with sound, a keyframe every second and no B-frames, as phones record, and
     * tells the phone's media framework of it.
     */
    static File makeVideo(String name, int width, int height, int seconds) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        File file = new File(dir, name);
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds), "-c:v", "libx264",
                "-g", "10", "-bf", "0", "-pix_fmt", "yuv420p", "-c:a", "aac", file.getPath());
        knowMedia(file.getPath(), Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 20000000L,
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** Gives the media player the real duration of the file under each name it is opened by. */
    static void knowMedia(String path, Uri... uris) throws Exception {
        int durationMs = (int) (probe(path)[0] * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        for (Uri uri : uris) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    /** Length in seconds, width and height of the file's first video stream (0 when it has none). */
    static double[] probe(String path) throws Exception {
        String out = run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=width,height",
                "-of", "default=noprint_wrappers=1", path);
        double[] result = new double[3];
        for (String line : out.split("\n")) {
            String[] kv = line.trim().split("=");
            int index = kv[0].equals("duration") ? 0 : kv[0].equals("width") ? 1 : kv[0].equals("height") ? 2 : -1;
            if (index >= 0 && result[index] == 0) {
                result[index] = Double.parseDouble(kv[1]);
            }
        }
        return result;
    }

    static void assertVideo(String path, double seconds, int width, int height) throws Exception {
        double[] info = probe(path);
        assertEquals("duration of " + path, seconds, info[0], 0.3);
        assertEquals("width of " + path, width, (int) info[1]);
        assertEquals("height of " + path, height, (int) info[2]);
    }

    static String run(String... command) throws IOException, InterruptedException {
        return new String(runForBytes(command), StandardCharsets.UTF_8);
    }

    static byte[] runForBytes(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).start();
        byte[] out = process.getInputStream().readAllBytes();
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + err);
        }
        return out;
    }

    /** Mean difference of the grey pixels of two videos' frames at the second. */
    static double frameDifference(String path1, String path2, double second) throws Exception {
        byte[] grey1 = greyFrame(path1, second), grey2 = greyFrame(path2, second);
        long sum = 0;
        for (int i = 0; i < grey1.length; i++) {
            sum += Math.abs((grey1[i] & 0xff) - (grey2[i] & 0xff));
        }
        return (double) sum / grey1.length;
    }

    private static byte[] greyFrame(String path, double second) throws Exception {
        return runForBytes("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", path,
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
    }

    /**
     * Runs the main looper until the activity starts another one (ffmpeg runs in the background),
     * which must be of the given class.
     */
    static Intent waitForNextActivity(Activity activity, Class<? extends Activity> expected)
            throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            // The clock moves on too, so the screens draw their frames as a phone's would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                assertEquals(expected.getName(), next.getComponent().getClassName());
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started by " + activity);
    }

    /** Clicks a main-menu button, answers the picker with the uri and opens the editor it starts. */
    static <T extends Activity> T pickFromMain(int buttonId, Uri uri) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(uri));
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** Opens the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        assertNotNull(intent);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return (T) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The VideoView's player gets ready, as the phone's would, and is returned. */
    static MediaPlayer prepare(Activity activity, int videoViewId, Uri uri) {
        VideoView videoView = activity.findViewById(videoViewId);
        MediaPlayer player = MediaPlayer.create(activity, uri);
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** The user drags the bar to the second while the player plays; true when the player went there. */
    static boolean seeksTo(Activity activity, int seekBarId, MediaPlayer player, int second) {
        SeekBar bar = activity.findViewById(seekBarId);
        player.start();
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, second, true);
        shadowOf(Looper.getMainLooper()).idle();
        return player.getCurrentPosition() == second * 1000;
    }

    /** One finger down at the first point, moved to the second and lifted. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
