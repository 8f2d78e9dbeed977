package com.zenterel.keyboard;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * The newest screenshot, kept on disk as a downscaled JPEG in the app's
 * private files directory. The clip bar reads it directly to render its
 * thumbnail and hands it out through ScreenshotProvider's content URI.
 *
 * Capturing a screenshot only works if READ_MEDIA_IMAGES (or
 * READ_EXTERNAL_STORAGE on API <= 32) has been granted, because the
 * MediaStore.Images query is how the image is found. Without it,
 * captureLatest simply returns false.
 */
public final class ScreenshotClip {

    /**
     * Cap, in pixels, on the longer edge of the JPEG that saveThumb writes.
     */
    private static final int MAX_SIDE = 720;

    private ScreenshotClip() {}

    /**
     * saveThumb writes a ".tmp" sibling and renames it onto this name, so readers never see a
     * half-written JPEG.
     */
    public static File file(Context context) {
        return new File(context.getFilesDir(), "screenshot_clip.jpg");
    }

    public static boolean exists(Context context) {
        return file(context).exists();
    }

    public static void clear(Context context) {
        // The delete result is ignored, so clearing when no shot exists does nothing.
        file(context).delete();
    }

    /**
     * Decodes the saved JPEG with the largest power-of-two sample size that
     * still keeps its longer edge at or above {@code minSide} pixels.
     *
     * Returns null when there is no shot or decoding fails.
     */
    public static Bitmap loadSmallThumb(Context context, int minSide) {
        try {
            File f = file(context);
            if (!f.exists()) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
            int w = bounds.outWidth, h = bounds.outHeight;
            // A bounds-only decode leaves width and height non-positive when the file is not a
            // decodable image.
            if (w <= 0 || h <= 0) return null;
            int longer = Math.max(w, h);
            // minSide must be positive. Example: a 720 px edge with minSide 100 gives 360, then
            // 180, then stops because 90 is below 100, so the sample is 4.
            int sample = 1;
            while (longer / (sample * 2) >= minSide) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Drops the saved screenshot when it has aged past {@code maxAgeMillis}.
     * Pass non-positive to disable. Returns true when a file was actually
     * deleted.
     */
    public static boolean pruneIfOld(Context context, long maxAgeMillis) {
        if (maxAgeMillis <= 0) return false;
        File f = file(context);
        if (!f.exists()) return false;
        // Age counts from when saveThumb last renamed a fresh file into place.
        long age = System.currentTimeMillis() - f.lastModified();
        if (age <= maxAgeMillis) return false;
        return f.delete();
    }

    /** True when READ_MEDIA_IMAGES (or READ_EXTERNAL_STORAGE on older releases) is granted. */
    public static boolean hasPermission(Context context) {
        return context.checkSelfPermission(neededPermission()) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request this same name when asking the user, so the grant matches what hasPermission checks.
     */
    public static String neededPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** Content URI for ScreenshotProvider; the file's modification time in the query gives each new shot a distinct URI. */
    public static Uri contentUri(Context context) {
        // With no file, lastModified is 0 and the query reads "?v=0". The provider ignores the
        // query and always serves the one file.
        return Uri.parse("content://" + ScreenshotProvider.AUTHORITY + "/latest.jpg"
                + "?v=" + file(context).lastModified());
    }

    /**
     * Polls MediaStore for the newest screenshot saved recently. Return true
     * on a fresh successful capture (i.e. the file actually got overwritten
     * with the screenshot the system just took).
     */
    public static boolean captureLatest(Context context) {
        Cursor cursor = null;
        try {
            if (!hasPermission(context)) return false;
            // RELATIVE_PATH exists from Q on. Before that, the full DATA path sits at index 3 and
            // feeds the same name check.
            String[] projection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? new String[]{MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.DATE_ADDED,
                            MediaStore.Images.Media.RELATIVE_PATH}
                    : new String[]{MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.DATE_ADDED,
                            MediaStore.Images.Media.DATA};
            // DATE_ADDED is in seconds. The loop below applies a tighter 40 s check against a
            // second clock reading.
            long cutoff = System.currentTimeMillis() / 1000L - 45;
            String selection = MediaStore.Images.Media.DATE_ADDED + " >= ?";
            String[] args = {String.valueOf(cutoff)};
            // The Bundle form can carry a row limit. The older path has none, so the loop caps
            // rows at the same 6.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.os.Bundle queryArgs = new android.os.Bundle();
                queryArgs.putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgs.putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
                queryArgs.putStringArray(android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        new String[]{MediaStore.Images.Media.DATE_ADDED});
                queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        android.content.ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, 6);
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, queryArgs, null);
            } else {
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        args,
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
            }
            if (cursor == null) return false;
            long nowSec = System.currentTimeMillis() / 1000L;
            // MediaStore _ID of the last shot saved, or -1 if none, so the same screenshot is not
            // captured twice.
            long lastId = context.getSharedPreferences("bb_keyboard_clipboard_prefs", Context.MODE_PRIVATE)
                    .getLong("shot_last_id", -1L);
            int checked = 0;
            // No more than six rows are examined, whichever query path ran.
            while (cursor.moveToNext() && checked++ < 6) {
                long id = cursor.getLong(0);
                String displayName = cursor.getString(1);
                long dateAdded = cursor.getLong(2);
                String relPath = cursor.getString(3);
                // Rows come newest first, so the first row older than 40 s ends the search.
                if (nowSec - dateAdded > 40) break;
                // Path or DISPLAY_NAME must look like a real screenshot.
                String candidate = ((displayName == null ? "" : displayName) + " "
                        + (relPath == null ? "" : relPath)).toLowerCase(java.util.Locale.ROOT);
                // Name and path are lower-cased with Locale.ROOT, so matching does not depend on
                // the device language.
                boolean hasName = candidate.contains("screenshot")
                        || candidate.contains("screen_shot")
                        || candidate.contains("screen shot")
                        || candidate.contains("\u0644\u0642\u0637\u0629");
                if (!hasName) continue;
                // The newest screenshot is already saved. Stop rather than fall back to an older
                // one.
                if (id == lastId) return false;
                Uri uri = android.content.ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                // Only the first matching row is tried. A failed save returns false without trying
                // older rows.
                boolean ok = saveThumb(context, uri);
                if (ok) {
                    // The id is stored only after the file is in place, so a failed save is
                    // retried on the next call.
                    context.getSharedPreferences("bb_keyboard_clipboard_prefs", Context.MODE_PRIVATE)
                            .edit().putLong("shot_last_id", id).apply();
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            AppLogger.log("ScreenshotClip", "captureLatest()", e);
            return false;
        } finally {
            // Runs on every exit, including the early returns inside the loop.
            if (cursor != null) cursor.close();
        }
    }

    private static boolean saveThumb(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Each decode opens its own stream because the bounds pass consumes the first one.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) return false;
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

            int longer = Math.max(bounds.outWidth, bounds.outHeight);
            // Same power-of-two rule as loadSmallThumb, against MAX_SIDE. A 1080x2400 shot gives
            // 1200, then stops at 600, so the sample is 2 and the decode is about 540x1200.
            int sample = 1;
            while (longer / (sample * 2) >= MAX_SIDE) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) return false;
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            }
            if (bitmap == null) return false;

            int maxSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Sampling only gets within a factor of two. Exact scaling finishes the job: 1200
            // gives a scale of 0.6, so about 324x720.
            if (maxSide > MAX_SIDE) {
                float scale = MAX_SIDE / (float) maxSide;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale),
                        true);
                // createScaledBitmap can return the same instance. Recycling it then would destroy
                // the result.
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }

            // The JPEG (quality 85) is written beside the live file and only swapped in once
            // complete.
            File out = new File(context.getFilesDir(), "screenshot_clip.tmp");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            }
            bitmap.recycle();
            File dest = file(context);
            // The target is removed first because File.renameTo onto an existing file is
            // platform-dependent.
            if (dest.exists()) //noinspection ResultOfMethodCallIgnored
                dest.delete();
            // If the rename fails, the method returns false and the old shot is already gone.
            return out.renameTo(dest);
        } catch (Exception ignored) {
            return false;
        }
    }
}
