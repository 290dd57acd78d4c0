/*
 * Answers media store queries in tests from a static map of exact uri to file path. add registers
 * this class with Robolectric for the media store authority whenever the map is empty, then hands
 * out video ids 1, 2, 3 in order of adding. query gives a cursor with only the DATA column,
 * holding the path for a known uri. reset empties the map so the next test starts again at id 1
 * and registers the provider afresh.
 */
package com.lorvibex.videoeditor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The device's media store, for tests: each video added answers its DATA column. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Keyed by the whole uri, so only the exact uri that add returned finds a row.
     */
    private static final Map<Uri, String> PATHS = new HashMap<>();

    /** Registers the provider (once per test) and gives the video a media store uri. */
    static Uri add(File video) {
        if (PATHS.isEmpty()) {
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        }
        // The id is the map size plus one. With one video already added, the next uri ends in
        // /video/media/2.
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(PATHS.size() + 1));
        PATHS.put(uri, video.getPath());
        return uri;
    }

    static void reset() {
        PATHS.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection, selection and sort order are ignored. An unknown uri gets an empty
        // cursor with the DATA column, not null.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        if (PATHS.containsKey(uri)) {
            cursor.addRow(new Object[] {PATHS.get(uri)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
