/*
 * A ContentProvider for tests that records the path argument of deletes filtered by "_data = ?" in
 * deletedPaths. Every other call has no effect: delete and update report 0 rows, and query,
 * getType and insert return null.
 */
package com.solvifen.audiotest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The system MediaStore provider for tests: remembers which _data paths it was asked to delete.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Copy-on-write, so a test can read the list while deletes arrive on other threads.
     */
    public final List<String> deletedPaths = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only this exact selection is recorded, and only its first argument.
        if ("_data = ?".equals(selection) && selectionArgs != null) {
            deletedPaths.add(selectionArgs[0]);
        }
        // Reports no deleted rows even when the path was recorded.
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
