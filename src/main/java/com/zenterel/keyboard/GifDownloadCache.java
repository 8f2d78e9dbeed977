package com.zenterel.keyboard;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * On-disk cache for GIFs downloaded before being sent to the receiving app.
 *
 * - Auto-prunes anything older than MAX_AGE_MS, and trims oldest-first once total size
 *   crosses MAX_TOTAL_BYTES.
 */
final class GifDownloadCache {

    /**
     * 600,000 ms. Files whose last write is older than this are deleted on every sweep.
     */
    private static final long MAX_AGE_MS = 10 * 60 * 1000L;   // 10 minutes
    private static final long MAX_TOTAL_BYTES = 12 * 1024 * 1024L; // 12 MB

    private GifDownloadCache() {
    }

    static File dir(Context context) {
        File d = new File(context.getCacheDir(), "gif_send");
        if (!d.exists()) {
            d.mkdirs();
        }
        // Every call sweeps, including the one GifCacheProvider makes before opening a file.
        sweepStale(d);
        return d;
    }

    /**
     * Downloads url into a new file in the cache dir and returns its filename, or null on
     * failure.
     */
    static String downloadBlocking(Context context, String urlString) {
        HttpURLConnection conn = null;
        try {
            File dir = dir(context);
            String name = "g" + System.nanoTime() + ".gif";
            File out = new File(dir, name);

            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
            }
            // The new file counts toward the size limit. As the newest file, it is the last one
            // considered for trimming; a file too big to fit on its own is trimmed as well.
            sweepStale(dir);
            return out.exists() ? name : null;
        } catch (Exception e) {
            // Any failure yields null, including a bad URL, a timeout or an HTTP error status
            // thrown by getInputStream. A partly written file stays until a later sweep removes it
            // by age or size.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void sweepStale(File dir) {
        try {
            File[] files = dir.listFiles();
            if (files == null) return;
            long now = System.currentTimeMillis();
            List<File> kept = new ArrayList<>();
            long totalBytes = 0;
            for (File f : files) {
                if (now - f.lastModified() > MAX_AGE_MS) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                } else {
                    kept.add(f);
                    totalBytes += f.length();
                }
            }

            if (totalBytes > MAX_TOTAL_BYTES) {
                Collections.sort(kept, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (File f : kept) {
                    // Oldest files go first until the total fits. With kept files of 3, 4 and 7 MB
                    // (14 MB), only the 3 MB file is dropped, leaving 11 MB.
                    if (totalBytes <= MAX_TOTAL_BYTES) break;
                    totalBytes -= f.length();
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so a failed sweep never stops dir() or a download.
            AppLogger.log("GifDownloadCache", "sweepStale()", e);
        }
    }
}
