/*
 * Tests the updater against a local HTTP release host that serves a version file and an APK one
 * version code above the running build, while the installed package is given signing certificate
 * "01". Setup writes both files into a temporary folder, starts the host, and points the
 * "bkey.releaseHost" system property at its loopback port. Teardown stops the host and clears the
 * property. Each test calls an asynchronous updater method, then polls an AtomicReference until
 * the callback has filled it.
 */
package com.zenterel.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private Application app;
    private HttpServer host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("release").toFile();
        // For example, version code 12 makes the host report 13 and serve "bkey-v13.apk", so the
        // remote build is always newer.
        int next = BuildConfig.VERSION_CODE + 1;
        Files.writeString(new File(folder, "bkey-latest.version").toPath(), next + "\n");
        Files.writeString(new File(folder, "bkey-v" + next + ".apk").toPath(), "apk");
        host = ReleaseHostStub.start(folder, 0);
        // The port is read back from the running server, so the property matches whatever port it
        // bound.
        System.setProperty("bkey.releaseHost", "http://127.0.0.1:" + host.getAddress().getPort() + "/");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = signedBy("01");
    }

    @After
    public void tearDown() {
        host.stop(0);
        System.clearProperty("bkey.releaseHost");
    }

    @Test
    public void updateCheckReportsTheNewerVersion() throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        AppUpdater.fetchRemoteVersionCode(code::set);
        await(code);
        assertEquals(BuildConfig.VERSION_CODE + 1, (int) code.get());
    }

    @Test
    public void matchingApkReachesTheInstaller() throws Exception {
        assertEquals(true, downloadSignedBy("01"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.example.bkey.fileprovider/updates/bkey-update.apk",
                install.getData().toString());
    }

    @Test
    public void foreignSignerIsRefused() throws Exception {
        // Signer "02" differs from the installed "01". The callback therefore gets false, no
        // install activity starts, and no downloaded file is left behind.
        assertEquals(false, downloadSignedBy("02"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(app.getExternalFilesDir(null), "bkey-update.apk").exists());
    }

    /**
     * Registers archive info for the path where the download is saved, so the shadow package
     * manager reports the given signer for that file. It returns the callback's Boolean, or null
     * if none arrived in time.
     */
    private Boolean downloadSignedBy(String signer) throws Exception {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signingInfo = signedBy(signer);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setPackageArchiveInfo(
                new File(app.getExternalFilesDir(null), "bkey-update.apk").getAbsolutePath(), archive);
        AtomicReference<Boolean> started = new AtomicReference<>();
        AppUpdater.downloadAndInstall(app, started::set);
        await(started);
        return started.get();
    }

    private static SigningInfo signedBy(String cert) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(cert)});
        return info;
    }

    /**
     * Runs up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
     * posted callbacks run. A timeout is silent and leaves the reference null for the assertion to
     * catch.
     */
    private static void await(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
