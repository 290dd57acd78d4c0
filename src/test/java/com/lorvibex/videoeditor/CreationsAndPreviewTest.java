/*
 * Robolectric tests of the creations grid and the preview screen, driven from MainActivity as a
 * user would drive them. Videos come from makeVideo, and creation copies them into the editor
 * folder with a chosen modification time. Background loading and the once-a-second time updates
 * are awaited by sleeping and idling the main looper. Dialogs are answered through answer, which
 * idles the looper after each tap.
 */
package com.lorvibex.videoeditor;

import static com.lorvibex.videoeditor.EditorTestSupport.makeVideo;
import static com.lorvibex.videoeditor.EditorTestSupport.open;
import static com.lorvibex.videoeditor.EditorTestSupport.prepare;
import static com.lorvibex.videoeditor.EditorTestSupport.seeksTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CreationsAndPreviewTest {

    @Test
    public void creationsListNewestFirstAndOpenThePreview() throws Exception {
        // Modification times of 1_000_000 and 2_000_000 ms fix the order, so the newer file must
        // fill cell 0.
        File older = creation("Editor1.mp4", 1_000_000L);
        File newer = creation("Editor2.mp4", 2_000_000L);
        ViewSingleVideo creations = openCreations();
        GridView grid = creations.findViewById(R.id.gridview_books);
        // Both files are listed, so the empty-list message stays hidden.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, creations.findViewById(R.id.textViewNoVideoMSG).getVisibility());
        View firstCell = grid.getAdapter().getView(0, null, grid);
        String firstDate = date(firstCell);
        assertFalse(firstDate.isEmpty());
        // A cell scrolled out of sight comes back for another position with that position's date.
        String secondDate = date(grid.getAdapter().getView(1, null, grid));
        assertFalse(secondDate.equals(firstDate));
        // getView for position 1 is handed the view made for position 0 as its recycled cell, and
        // its date must switch to position 1's.
        assertEquals(secondDate, date(grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid)));

        // Tapping the newest cell opens the preview with that file's path in url1, and the other
        // file is left in place.
        grid.performItemClick(firstCell, 0, 0);
        Intent preview = shadowOf(creations).getNextStartedActivity();
        assertEquals(PreviewVideoActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(newer.getPath(), preview.getStringExtra("url1"));
        assertTrue(older.exists());
    }

    @Test
    public void longPressDeletesAfterConfirmation() throws Exception {
        File only = creation("Editor1.mp4", 1_000_000L);
        ViewSingleVideo creations = openCreations();
        GridView grid = creations.findViewById(R.id.gridview_books);

        // A long press brings up a list dialog whose first item is Delete; choosing it asks for
        // confirmation.
        grid.showContextMenuForChild(grid.getChildAt(0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The adapter is held from before the deletion so it can still be asked for a cell while
        // the list reloads.
        ListAdapter shown = grid.getAdapter();
        answer(DialogInterface.BUTTON_POSITIVE);
        // While the list reloads, the grid may still draw the cells it shows.
        Thread.sleep(300);
        // The old adapter must still build position 0 after that file is gone.
        shown.getView(0, null, grid);
        waitForIdle();

        // With the only creation deleted, its file is gone and the empty-list message shows.
        assertFalse(only.exists());
        assertEquals(View.VISIBLE, creations.findViewById(R.id.textViewNoVideoMSG).getVisibility());
    }

    @Test
    public void previewPlaysOneVideoAndMovesItToTheGallery() throws Exception {
        File result = makeVideo("Editor1.mp4", 320, 240, 2);
        // The move to the gallery targets the DCIM Camera folder, which is made first.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        PreviewVideoActivity preview = open(new Intent(Robolectric.setupActivity(MainActivity.class),
                PreviewVideoActivity.class).putExtra("url1", result.getPath()));
        VideoView videoView = preview.findViewById(R.id.videoView1);
        // A url1 on its own plays in the first VideoView and hides the second video's layout.
        assertEquals(result.getPath(), shadowOf(videoView).getVideoPath());
        assertEquals(View.GONE, preview.findViewById(R.id.layoutVideo2).getVisibility());
        // prepare fires the VideoView's prepared listener with a player that knows the 2 s length,
        // and playback starts.
        MediaPlayer player = prepare(preview, R.id.videoView1, Uri.fromFile(result));
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        // seeksTo drags the bar to second 1 and checks that the player went to 1000 ms.
        assertTrue(seeksTo(preview, R.id.seekbar_video1, player, 1));
        // Once a second the times under the video follow the player.
        TextView total = preview.findViewById(R.id.textview_video1_total_time);
        // Up to 40 rounds of 50 ms, about two seconds, for the label to show the 2 s length.
        for (int i = 0; i < 40 && !total.getText().toString().equals("00:00:02"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("00:00:02", total.getText().toString());

        // Moving puts the file into Camera under an "LOV" prefix, removes the original and closes
        // the screen.
        preview.findViewById(R.id.button1_move_to_gallery).performClick();
        assertFalse(result.exists());
        assertTrue(new File(camera, "LOVEditor1.mp4").exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void previewOfTwoPartsDeletesEachAfterConfirmation() throws Exception {
        File part1 = makeVideo("Editor1.mp4", 320, 240, 1);
        File part2 = makeVideo("Editor1_2.mp4", 320, 240, 1);
        PreviewVideoActivity preview = open(new Intent(Robolectric.setupActivity(MainActivity.class),
                PreviewVideoActivity.class).putExtra("url1", part1.getPath()).putExtra("url2", part2.getPath()));
        // When url2 is given, the second part plays in videoView2.
        assertEquals(part2.getPath(), shadowOf((VideoView) preview.findViewById(R.id.videoView2)).getVideoPath());

        // Confirming the delete of part 2 removes its file and hides its layout, while the screen
        // stays open for part 1.
        preview.findViewById(R.id.button2_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(part2.exists());
        assertEquals(View.GONE, preview.findViewById(R.id.layoutVideo2).getVisibility());
        assertFalse(preview.isFinishing());

        preview.findViewById(R.id.button1_delete).performClick();
        // Declining keeps part 1, and only the done button then closes the screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(part1.exists());
        preview.findViewById(R.id.buttonPreviewSplitDone).performClick();
        assertTrue(preview.isFinishing());
    }

    private static String date(View cell) {
        return ((TextView) cell.findViewById(R.id.textView_filename)).getText().toString();
    }

    /** Taps a button of the dialog on screen. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File creation(String name, long modified) throws Exception {
        // The creations screen lists this folder under external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "lorvibex/editor");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.copy(makeVideo(name, 320, 240, 1).toPath(), file.toPath());
        // Set after the copy, since the copy gives the new file the current time.
        file.setLastModified(modified);
        return file;
    }

    private static ViewSingleVideo openCreations() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonViewCreations).performClick();
        // The button starts ViewSingleVideo, and open builds it from that intent.
        ViewSingleVideo creations = open(shadowOf(main).getNextStartedActivity());
        waitForIdle();
        return creations;
    }

    /** Lets the screen's background loading finish. */
    private static void waitForIdle() throws InterruptedException {
        // Twenty rounds of 50 ms, about one second, for background work to post back and for the
        // looper to run it.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
