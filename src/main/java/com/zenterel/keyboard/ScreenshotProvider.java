/*
 * Hands out the single JPEG at ScreenshotClip.file as a read-only file descriptor for any URI
 * under AUTHORITY, reporting every URI as image/jpeg. The path and query of the URI play no part
 * in what is served. The insert, delete, update and query callbacks change nothing and return null
 * or zero.
 */
package com.zenterel.keyboard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the latest saved screenshot through a content URI so other apps
 * can read the bytes via ContentResolver.
 *
 * Read-only: it only exposes the one private file written by ScreenshotClip.
 */
public class ScreenshotProvider extends ContentProvider {

    /**
     * ScreenshotClip.contentUri builds its URIs from this constant, so changing it changes every
     * URI handed out.
     */
    public static final String AUTHORITY = "com.sampleuser.bkey.screenshots";

    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The mode is not checked: a "w" or "rw" request still gets a read-only descriptor, and a
        // URI carrying an old ?v= value still opens whatever file is current.
        Context ctx = getContext();
        java.io.File file = ScreenshotClip.file(ctx);
        if (!file.exists()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public android.database.Cursor query(Uri uri, String[] projection,
                                                  String selection, String[] selectionArgs,
                                                  String sortOrder) { return null; }
}
