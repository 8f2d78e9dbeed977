/*
 * Checks for and installs keyboard updates from a published release channel. downloadAndInstall
 * picks an edition and reads that edition's version-code manifest on a background thread. It
 * builds the APK name from the code and downloads the APK into one fixed file under the app's
 * external files directory. Then, on the main thread, it checks the package name and signer before
 * handing a FileProvider content URI to the system installer. fetchRemoteVersionCode reads only
 * the lite manifest and posts the code, or null, to the main thread. Every fetched URL passes
 * through releaseUrl, so the bkey.releaseHost system property redirects all requests.
 */
package com.zenterel.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class AppUpdater {
    /**
     * Manifest whose first line holds the lite edition's version code; both fetchRemoteVersionCode
     * and lite downloads read it.
     */
    private static final String VERSION_URL_LITE =
            "https://github.com/example-dev/bkey-keyboard/raw/main/release/bkey-latest.version";
    // Version channel of the full ("plus") edition.
    private static final String VERSION_URL_FULL =
            "https://github.com/example-dev/bkey-keyboard/raw/main/release/bkey-full-latest.version";
    /**
     * Ends with a slash so an APK file name can be appended directly; releaseUrl reduces it to the
     * override host alone.
     */
    private static final String RELEASE_DOWNLOAD_BASE =
            "https://github.com/example-dev/bkey-keyboard/releases/latest/download/";
    /**
     * Every download writes to this one name and replaces the previous file; tryInstall rebuilds
     * the same path on the main thread.
     */
    private static final String UPDATE_FILE_NAME = "bkey-update.apk";

    /**
     * Receives true only when the installer activity was started; false covers lookup, download,
     * verification and launch failures.
     */
    interface Callback {
        void onFinished(boolean installStarted);
    }

    /**
     * The code is null when the manifest can't be read or parsed.
     */
    interface VersionCheckCallback {
        void onChecked(Integer versionCode);
    }

    private AppUpdater() {
    }

    /** Fetches the latest published version code in the background; delivers null
     *  on any failure (no network, missing/invalid response). */
    static void fetchRemoteVersionCode(VersionCheckCallback cb) {
        // Network work runs off the main thread, where Android forbids it; the result comes back
        // through the main looper.
        new Thread(() -> {
            Integer code = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(releaseUrl(VERSION_URL_LITE));
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String line = reader.readLine();
                reader.close();
                if (line != null) {
                    // Whitespace is trimmed, so a line " 57 " yields 57; a non-numeric line throws
                    // NumberFormatException, which the catch below logs, leaving code null.
                    code = Integer.parseInt(line.trim());
                }
            } catch (Exception e) {
                AppLogger.log("AppUpdater", "fetchRemoteVersionCode()", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Copied into a final local because code is reassigned and the lambda needs an
            // effectively final value.
            Integer result = code;
            new Handler(Looper.getMainLooper()).post(() -> cb.onChecked(result));
        }).start();
    }

    /**
     * Downloads the latest version from GitHub in the background and opens the
     * system installer. The callback fires on the main thread: true if the
     * installer was opened.
     */
    static void downloadAndInstall(Context context, Callback callback) {
        downloadAndInstall(context, false, callback);
    }

    /**
     * For example, fullEdition true with a published code of 57 downloads bkey-plus-v57.apk from
     * the release base; false reads the lite manifest and fetches bkey-v57.apk.
     */
    static void downloadAndInstall(Context context, boolean fullEdition, Callback callback) {
        String apkPrefix;
        String manifest;
        if (fullEdition) {
            apkPrefix = "bkey-plus-v";
            manifest = VERSION_URL_FULL;
        } else {
            apkPrefix = "bkey-v";
            manifest = VERSION_URL_LITE;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The APK name is built from the version code the manifest publishes.
            String downloadUrl = null;
            boolean ok = false;
            try {
                // Null when shared storage is unavailable; the thrown IOException jumps to the
                // outer catch, so ok stays false and the callback gets false.
                File dir = context.getExternalFilesDir(null);
                if (dir == null) {
                    throw new IOException("no external files dir");
                }
                File apk = new File(dir, UPDATE_FILE_NAME);
                // Lookup failures are caught here, so they are logged apart from storage and
                // download failures.
                try {
                    int code = readVersionCodeBlocking(manifest);
                    // A code of zero or less, including the -1 for an empty or non-numeric
                    // manifest, leaves downloadUrl null, so no download happens.
                    if (code > 0) {
                        downloadUrl = releaseUrl(RELEASE_DOWNLOAD_BASE) + apkPrefix + code + ".apk";
                    }
                } catch (Exception e) {
                    AppLogger.log("AppUpdater", "downloadAndInstall() version lookup", e);
                }
                if (downloadUrl != null) {
                    ok = downloadToFile(downloadUrl, apk);
                }
            } catch (Exception e) {
                AppLogger.log("AppUpdater", "downloadAndInstall()", e);
            }
            boolean finalOk = ok;
            // Verification and startActivity run on the main thread; the path is rebuilt from
            // getExternalFilesDir to reach the same file the worker wrote.
            mainHandler.post(() -> {
                if (finalOk) {
                    boolean installStarted = tryInstall(
                            context, new File(context.getExternalFilesDir(null), UPDATE_FILE_NAME));
                    if (callback != null) {
                        callback.onFinished(installStarted);
                    }
                } else if (callback != null) {
                    callback.onFinished(false);
                }
            });
        }).start();
    }

    /**
     * The given URL, or its file name on the host named by the system property bkey.releaseHost
     * (e.g. -Dbkey.releaseHost=http://127.0.0.1:8080/, a local stand-in for runs and tests).
     */
    private static String releaseUrl(String url) {
        String host = System.getProperty("bkey.releaseHost");
        return host == null ? url : host + url.substring(url.lastIndexOf('/') + 1);
    }

    /** Plain blocking read of the version-code file (call off the main thread). */
    private static int readVersionCodeBlocking(String url) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(releaseUrl(url)).openConnection();
            // Eight-second timeouts keep a stalled server from holding the worker thread
            // indefinitely.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            reader.close();
            // -1 when the file is empty or not a number.
            return line != null ? Integer.parseInt(line.trim()) : -1;
        } catch (NumberFormatException e) {
            // Only parse failures map to -1; connection and read IOExceptions propagate to the
            // inner catch in downloadAndInstall.
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static boolean downloadToFile(String fileUrl, File target) {
        HttpURLConnection conn = null;
        try {
            // Removing an earlier download first means a non-200 response or failed request leaves
            // no old APK at this path.
            if (target.exists()) {
                target.delete();
            }
            URL url = new URL(fileUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // Any status other than 200, including a redirect that was not followed, counts as
            // failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Both streams close before the length check, so the file size reflects every written
            // byte.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            // An empty body counts as failure, and the zero-byte file is removed.
            boolean ok = target.length() > 0;
            if (!ok) {
                target.delete();
            }
            return ok;
        } catch (Exception e) {
            AppLogger.log("AppUpdater", "downloadToFile()", e);
            // A partly written file is removed so it can't be mistaken for a complete download.
            if (target.exists()) {
                target.delete();
            }
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * True when the downloaded APK has this app's package name and is signed by
     * the same key as the installed app, so the system installer installs it as
     * an update. Anything else is rejected before it reaches the installer.
     */
    private static boolean isSameAppAndSigner(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            int flags;
            // API 28 and later request signing certificates with rotation history; older versions
            // fall back to the deprecated signature list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                @SuppressWarnings("deprecation")
                int legacy = PackageManager.GET_SIGNATURES;
                flags = legacy;
            }
            // Parses the downloaded file without installing it; null when the file is not a
            // readable APK.
            PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
            if (downloaded == null || installed == null) {
                return false;
            }
            // An APK of any other package is refused even if the same key signed it.
            if (!context.getPackageName().equals(downloaded.packageName)) {
                return false;
            }
            Signature[] downloadedSigs = signaturesOf(downloaded);
            Signature[] installedSigs = signaturesOf(installed);
            // Missing or empty signer lists are refused; otherwise the subset loop below would
            // pass with nothing to check.
            if (downloadedSigs == null || installedSigs == null
                    || downloadedSigs.length == 0 || installedSigs.length == 0) {
                return false;
            }
            // Every signing certificate of the download must also be one of the
            // installed app's certificates.
            for (Signature sig : downloadedSigs) {
                boolean found = false;
                for (Signature mine : installedSigs) {
                    if (sig.equals(mine)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            // Reached only when each of the download's certificates matched one of the installed
            // app's.
            return true;
        } catch (Exception e) {
            AppLogger.log("AppUpdater", "isSameAppAndSigner()", e);
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signaturesOf(PackageInfo info) {
        // With several signers the current signer set is compared; with one, the whole rotation
        // history, so each certificate in the download's lineage must appear in the installed
        // app's lineage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) {
                return null;
            }
            return signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
        }
        // Before API 28 the plain signatures field is used; the caller rejects a null here.
        return info.signatures;
    }

    private static boolean tryInstall(Context context, File apk) {
        // The check runs before any intent is built, so a rejected file never reaches the
        // installer.
        if (!isSameAppAndSigner(context, apk)) {
            // Not a bkey build signed by our key -> never hand it to the system
            // installer; treated as an update failure.
            AppLogger.log("AppUpdater", "tryInstall() downloaded file is not a bkey build signed by us", null);
            if (apk.exists()) {
                apk.delete(); // don't leave a rejected payload sitting in app storage
            }
            return false;
        }
        try {
            // The authority must match a FileProvider declared for this package whose paths cover
            // the external files directory; otherwise getUriForFile throws and the catch returns
            // false.
            Uri apkUri = FileProvider.getUriForFile(
                    context, context.getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets
            // the installer open the content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
            return true;
        } catch (Exception e) {
            AppLogger.log("AppUpdater", "tryInstall()", e);
            return false;
        }
    }
}
