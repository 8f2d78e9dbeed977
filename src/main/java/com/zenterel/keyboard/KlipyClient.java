/*
 * Fetches trending or search GIF lists from the Klipy HTTP API and delivers them to a callback on
 * the main thread. trending and search only build a URL; fetch runs the request on a shared
 * single-thread executor, so requests run one at a time in submission order. fetch reads the whole
 * body, and parse turns a 2xx body into GifResult pairs of preview and full URLs. Results and
 * errors are both posted through a main-looper Handler. On failure the callback receives an empty
 * list with a message, and on success an empty list is possible when the body has no usable items.
 */
package com.zenterel.keyboard;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Klipy GIF API client. Returns preview + full GIF asset URLs.
 */
final class KlipyClient {

    /** Klipy API key, placed in the request path. */
    private static final String API_KEY = BuildConfig.KLIPY_API_KEY;
    /**
     * Endpoint names and query strings are appended directly after the trailing "gifs/".
     */
    private static final String BASE = "https://api.klipy.com/api/v1/" + API_KEY + "/gifs/";

    interface Callback {
        /** @param error null on success (possibly empty list); non-null message on failure */
        void onResult(List<GifResult> gifs, String error);
    }

    static final class GifResult {
        /** small-size GIF */
        final String previewUrl;
        /** medium or high-resolution GIF */
        final String fullUrl;
        GifResult(String previewUrl, String fullUrl) { this.previewUrl = previewUrl; this.fullUrl = fullUrl; }
    }

    /**
     * One daemon worker thread, so a slow request delays later ones, and the thread does not keep
     * the process alive.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "bkey-gif-fetch");
                t.setDaemon(true);
                return t;
            });
    /**
     * Every callback is posted through this handler, so onResult always runs on the main thread,
     * never on the fetch thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private KlipyClient() {}

    static void trending(Callback callback) {
        // Asks for up to 60 items per request.
        fetch(base() + "trending?per_page=60", callback);
    }

    static void search(String query, Callback callback) {
        // The query is URL-encoded first; a null query is sent as an empty q.
        fetch(base() + "search?per_page=60&q=" + enc(query), callback);
    }

    /**
     * BASE, or the same path on the host named by the system property bkey.klipyHost (e.g.
     * -Dbkey.klipyHost=http://127.0.0.1:8081/, a local stand-in for runs and tests).
     */
    private static String base() {
        String host = System.getProperty("bkey.klipyHost");
        // The property value is used as a prefix with the key appended directly, so it needs its
        // own trailing slash, as in the example.
        return host == null ? BASE : host + API_KEY + "/gifs/";
    }

    private static String enc(String s) {
        try {
            // Form encoding, so a space becomes "+" and "ä" becomes "%C3%A4". The catch returns an
            // empty string if encoding throws.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void fetch(String url, Callback callback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Connect and read are limited to 8 and 10 seconds; a timeout exception goes to
                // the catch below and is reported as an error.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(10000);
                int code = conn.getResponseCode();
                // The body is read for both outcomes, but a non-2xx body is only drained, never
                // parsed.
                InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                if (code >= 200 && code < 300) {
                    List<GifResult> results = parse(sb.toString());
                    MAIN.post(() -> callback.onResult(results, null));
                } else {
                    postError(callback, "HTTP " + code);
                }
            } catch (Exception e) {
                // Falls back to a generic message when the exception carries none, so error is
                // never null on this path.
                postError(callback, e.getMessage() == null ? "network error" : e.getMessage());
            } finally {
                // Runs on every path, success, HTTP error or exception, releasing the connection.
                if (conn != null) conn.disconnect();
            }
        });
    }

    private static void postError(Callback callback, String message) {
        // Failures pass a new empty list, so callers never receive a null list.
        MAIN.post(() -> callback.onResult(new ArrayList<>(), message));
    }

    /**
     * Expects result=true at the root and an array under data.data, whose items hold
     * file.<size>.gif.url. If an exception occurs partway through, the items already added are
     * still returned.
     */
    private static List<GifResult> parse(String json) {
        List<GifResult> results = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            if (!root.optBoolean("result", false)) return results;
            JSONObject dataObj = root.optJSONObject("data");
            JSONArray items = dataObj != null ? dataObj.optJSONArray("data") : null;
            if (items == null) return results;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                JSONObject file = item.optJSONObject("file");
                if (file == null) continue;
                String preview = gifUrl(file, "sm");
                String full = gifUrl(file, "md");
                // Full prefers "md", then "hd"; preview prefers "sm". Each falls back to the
                // other, so an item with only "hd" uses that URL for both, and an item with none
                // of these sizes is skipped.
                if (full == null) full = gifUrl(file, "hd");
                if (preview == null) preview = full;
                if (full == null) full = preview;
                if (preview != null && full != null) results.add(new GifResult(preview, full));
            }
        } catch (Exception e) {
            AppLogger.log("KlipyClient", "parse()", e);
        }
        return results;
    }

    private static String gifUrl(JSONObject file, String size) {
        JSONObject sized = file.optJSONObject(size);
        if (sized == null) return null;
        JSONObject gif = sized.optJSONObject("gif");
        // optString with a null fallback yields null when "url" is absent.
        return gif != null ? gif.optString("url", null) : null;
    }
}
