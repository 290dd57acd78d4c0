/*
 * Checks two FileUtils helpers. getDocApiPath must turn a file uri, a media store uri and a media
 * documents uri for one video into the same path, and must give null for an unknown media id or a
 * web link. deleteFolder must remove a folder along with the nested folder and file inside it.
 * MediaStoreProvider answers the media store lookups, and its rows are cleared after each test.
 */
package com.lorvibex.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.lorvibex.videoeditor.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetMediaStore() {
        // The provider's table is static. Without this reset the next test's first video would not
        // get id 1, and the provider would not be registered again.
        MediaStoreProvider.reset();
    }

    @Test
    public void docApiPathFindsTheFileBehindEachKindOfPick() {
        File video = new File(context.getExternalFilesDir(null), "clip.mp4");
        Uri mediaStore = MediaStoreProvider.add(video);
        // The first video added gets id 1. The documents uri below, video%3A1, is the encoded
        // document form of that same id.
        assertEquals("content://media/external/video/media/1", mediaStore.toString());

        assertEquals(video.getPath(), FileUtils.getDocApiPath(context, Uri.fromFile(video)));
        assertEquals(video.getPath(), FileUtils.getDocApiPath(context, mediaStore));
        assertEquals(video.getPath(), FileUtils.getDocApiPath(context,
                Uri.parse("content://com.android.providers.media.documents/document/video%3A1")));
        // Id 2 was never added, so the provider's cursor has no rows and the lookup must give
        // null.
        assertNull(FileUtils.getDocApiPath(context, Uri.parse("content://media/external/video/media/2")));
        assertNull(FileUtils.getDocApiPath(context, Uri.parse("http://example.com/clip.mp4")));
    }

    @Test
    public void deleteFolderRemovesWhatItHolds() throws Exception {
        File folder = new File(context.getCacheDir(), "temp");
        new File(folder, "codec_conversion").mkdirs();
        new File(folder, "codec_conversion/output0.mp4").createNewFile();
        FileUtils.deleteFolder(folder.getPath());
        assertFalse(folder.exists());
    }
}
