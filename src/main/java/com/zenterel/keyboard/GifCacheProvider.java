/*
 * Lets other apps read cached GIF files through content URIs, by bare file name. Only openFile
 * does real work, opening a file inside the directory from GifDownloadCache.dir; query, insert,
 * delete and update return null or zero.
 */
package com.zenterel.keyboard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ContentProvider that serves cached GIF files through a content:// URI.
 */
public class GifCacheProvider extends ContentProvider {

    public static final String AUTHORITY = "com.exampledev.bkey.gifcache";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the GIF type, even one with no matching file.
        return "image/gif";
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
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment == null) throw new FileNotFoundException();

        // Prevent path traversal: only the bare filename (no directory separators)
        String name = new File(lastSegment).getName();
        // For a segment like "x/../g1.gif", getName already yields "g1.gif"; what remains empty or
        // holds two dots in a row is refused.
        if (name.isEmpty() || name.contains("..")) throw new FileNotFoundException();

        // dir also deletes files past the cache's age and size limits, so an older URI may no
        // longer open.
        File dir = GifDownloadCache.dir(getContext());
        File file = new File(dir, name);

        // Canonical path must still be inside the cache directory
        try {
            // The appended separator keeps a sibling such as gif_send2 from passing the prefix
            // test.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException();
            }
        } catch (IOException e) {
            throw new FileNotFoundException();
        }

        if (!file.exists()) throw new FileNotFoundException();
        // The mode argument is ignored; access is always read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
