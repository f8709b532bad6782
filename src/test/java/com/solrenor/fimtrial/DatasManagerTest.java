/*
 * Robolectric tests of DatasManager, run after a normal start and calling its methods directly
 * with a task stub that never cancels. They cover the language fallback for the root package,
 * refusal of zip entries that leave the target folder, a configuration download cut midway, a
 * package without Issue.json, the Content-Length fallback of the up-to-date check and the storage
 * checks, reading the coded reason from lastErrorReason.
 */
package com.solrenor.fimtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.solrenor.fimtrial.Helpers.Helper;
import com.solrenor.fimtrial.host.AndroidHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The rules and error paths of DatasManager that the start rests on, once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class DatasManagerTest {

    DatasManager mgr;
    String server;
    /**
     * Minimal progress callback that is never cancelled and ignores progress, so each download
     * runs to its end.
     */
    IAsyncTaskWithProgress task = new IAsyncTaskWithProgress() {
        public boolean isCancelled() {
            return false;
        }

        public void onProgressUpdate(Integer... percent) {
        }
    };

    @Before
    public void start() throws Exception {
        AndroidHost.boot(new File("stubs/data"));
        AndroidHost.launch(null);
        mgr = DatasManager.getInstance(AndroidHost.top());
        server = AndroidHost.server.address();
    }

    @Test
    @Config(qualifiers = "de")
    public void withoutAPackageForTheLanguageTheFirstIsUsed() {
        // There is no package for de, so the first one in the configuration, en, is used together
        // with its notification issue 201.
        assertEquals(server + "/packages/en.zip", mgr.getRootPackageUrl());
        assertEquals("201", mgr.getNotificationsIssueId());
    }

    @Test
    public void aZipEntryOutsideTheTargetFolderIsRefused() throws Exception {
        // Writes the zip straight to the package file so part 3, the extraction, runs without a
        // download; the ../ entry would resolve outside the document folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(DatasManager.getPackageFile()))) {
            for (String name : new String[] {"../evil.txt", "issues/", "issues/Issue.json"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.endsWith(".json") ? "{\"issue\":{\"id\":\"5\"}}".getBytes() : new byte[0]);
                zip.closeEntry();
            }
        }

        // Part 3 must return null, write nothing outside the folder and record reason 80.
        assertNull(mgr.downloadPackagePart3WithUrlAndContentMd5("http://localhost/p.zip", "md5", task));

        assertFalse(new File(DatasManager.getDocumentFolder(), "evil.txt").exists());
        assertTrue(mgr.lastErrorReason.endsWith("(80)"));
    }

    @Test
    public void aConfigurationCutOffMidwayLeavesTheLastOneWhole() throws Exception {
        // The current configuration is kept to compare with after the failed download.
        String whole = Files.readString(mgr.getConfigFile().toPath());
        // Padding the served configuration with 100000 characters makes the 20000-byte cut land
        // well inside the body.
        AppStartTest.edit("config_app_v2.json", "\"_comment\"", "\"padding\": \"" + "x".repeat(100000) + "\", \"_comment\"");
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // A one-shot proxy on a free loopback port relays the app's request to the
                // server's tunnel port, relays the answer back in 1024-byte reads only until 20000
                // or more bytes have passed, then closes with linger 0 so the connection is reset
                // rather than ended cleanly.
                try (Socket app = cut.accept(); Socket tunnel = new Socket(InetAddress.getLoopbackAddress(), AndroidHost.server.tunnelPort())) {
                    new Thread(() -> {
                        try {
                            app.getInputStream().transferTo(tunnel.getOutputStream());
                        } catch (IOException e) {
                        }
                    }).start();
                    byte[] bytes = new byte[1024];
                    for (int total = 0, n; total < 20000 && (n = tunnel.getInputStream().read(bytes)) != -1; total += n) {
                        app.getOutputStream().write(bytes, 0, n);
                    }
                    app.setSoLinger(true, 0);
                } catch (IOException e) {
                }
            }).start();
            System.setProperty("https.proxyPort", String.valueOf(cut.getLocalPort()));

            mgr.downloadConfigurationFile();
        }

        // The saved configuration must be unchanged, byte for byte, and reason 10 recorded.
        assertEquals(whole, Files.readString(mgr.getConfigFile().toPath()));
        assertTrue(mgr.lastErrorReason.endsWith("(10)"));
    }

    @Test
    public void aPackageWithoutIssueJsonGivesNoIssueId() {
        // Without Issue.json in the served package there is no issue id, so the download returns
        // null.
        new File(AndroidHost.server.data, "packages/en/issues/Issue.json").delete();

        assertNull(mgr.downloadPackageWithUrl(server + "/packages/en.zip", task));
    }

    @Test
    public void aMissingContentMd5FallsBackToContentLength() throws Exception {
        String url = server + "/config_app_v2.json";
        // The stored value is the served file's UTF-8 byte length once {server} is replaced;
        // appending a 0 turns, say, "1234" into "12340", which must read as out of date.
        String length = String.valueOf(Files.readString(new File(AndroidHost.server.data, "config_app_v2.json").toPath()).replace("{server}", server).getBytes("UTF-8").length);

        Helper.saveStringSettings("MD5_PACKAGE_URL_" + Helper.MD5_Hash(url), length);
        assertTrue(mgr.checkIfPackageIsUpToDate(url));
        Helper.saveStringSettings("MD5_PACKAGE_URL_" + Helper.MD5_Hash(url), length + "0");
        assertFalse(mgr.checkIfPackageIsUpToDate(url));
    }

    @Test
    public void storageMustBeMountedWithRoomForTheDownload() {
        // Registers 100 blocks with none available, so even 1 byte does not fit; then removed
        // storage fails even for 0 bytes, with code 2.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        assertFalse(mgr.checkIfStorageIsOk(1));
        assertEquals(AndroidHost.top().getString(R.string.ERROR_NOT_ENOUGH_SPACE), mgr.lastErrorReason);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(mgr.checkIfStorageIsOk(0));
        assertEquals(AndroidHost.top().getString(R.string.ERROR_WITH_STORAGE) + " (2)", mgr.lastErrorReason);
    }
}
