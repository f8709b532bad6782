/*
 * Robolectric tests that boot the stub host from stubs/data, launch the app and check what the
 * start produces: which screen opens, which page the WebView shows, what is stored in settings and
 * which requests reach the stub server. Each test starts from a fresh boot in boot(). Static
 * helpers edit the server's data files, cut the network, read the current page url and count
 * requests, and the other test classes reuse several of them. Some tests boot a second time inside
 * one test to act as a restart, and the package saved by the first launch is then expected to
 * still be there.
 */
package com.solrenor.fimtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.solrenor.fimtrial.Helpers.Helper;
import com.solrenor.fimtrial.Helpers.NotificationHelper;
import com.solrenor.fimtrial.host.AndroidHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start and what follows it (jobs 1-5, 9, 11, 12), run as Android would against stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void boot() throws Exception {
        AndroidHost.boot(new File("stubs/data"));
    }

    /**
     * Resolves a path inside the stub server's data folder, so a test can change what the server
     * serves.
     */
    static File data(String path) {
        return new File(AndroidHost.server.data, path);
    }

    /**
     * Rewrites a served file in place with a plain text replace of every occurrence, reading and
     * writing it as UTF-8.
     */
    static void edit(String path, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(data(path).toPath()), "UTF-8");
        Files.write(data(path).toPath(), text.replace(from, to).getBytes("UTF-8"));
    }

    /**
     * Sets the shadowed active network to null, so Helper.isOnline() returns false, since it needs
     * a non-null connected NetworkInfo.
     */
    static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Reads the url of the current history entry rather than the last loadUrl argument, so
     * injected javascript: loads are not counted as the page.
     */
    static String pageUrl(WebView webView) {
        return webView.copyBackForwardList().getCurrentItem().getUrl();
    }

    static String pageUrl() {
        return pageUrl(PlayerActivity.mWebView);
    }

    /**
     * Counts exact matches in the server's request log, whose entries look like "GET
     * /packages/en.zip".
     */
    static long count(String request) {
        return AndroidHost.server.requests.stream().filter(request::equals).count();
    }

    /**
     * Backs out of the top screen and lets pending work settle, then launches again without a url,
     * acting as a second start.
     */
    static void leaveAndLaunch() throws Exception {
        AndroidHost.top().onBackPressed();
        AndroidHost.settle();
        AndroidHost.launch(null);
    }

    @Test
    public void firstStartDownloadsThePackageAndOpensThePlayer() throws Exception {
        Activity screen = AndroidHost.launch(null);

        assertTrue(screen instanceof PlayerActivity);
        // The package must be extracted under the document folder by its id, and the player opened
        // on that file url.
        File index = new File(DatasManager.getDocumentFolder(), "101/index.html");
        assertEquals("file:///" + index.getAbsolutePath(), pageUrl());
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("Sample package (en)"));
        String packageUrl = AndroidHost.server.address() + "/packages/en.zip";
        assertEquals(packageUrl, Helper.readStringSettings("LastMainUrl"));
        // The id is stored under a key ending in the MD5 of the package url, so each package url
        // keeps its own id.
        assertEquals("101", Helper.readStringSettings("ID_PACKAGE_URL_" + Helper.MD5_Hash(packageUrl)));
        assertEquals(AndroidHost.server.address() + "/ws", Helper.readStringSettings("WS_URL"));
        assertTrue(AndroidHost.server.requests.contains("GET /config_app_v2.json (https)"));
        TextView label = MainActivity.getActivity().findViewById(R.id.statusLabel);
        assertEquals(screen.getString(R.string.MAIN_PACKAGE_LAUNCH), label.getText().toString());
    }

    @Test
    @Config(qualifiers = "fr")
    public void aPackageOfTheDownloadServiceIsFetchedFromWsDownloadUrl() throws Exception {
        AndroidHost.launch(null);

        // With the fr qualifier the start asks the download service once for the fr package, then
        // opens issue 102.
        assertEquals(1, count("GET /download?package=fr"));
        assertTrue(pageUrl().endsWith("/ipc/102/index.html"));
    }

    @Test
    public void aWebPackageOpensThePlayerOnItsUrl() throws Exception {
        // Pointing the configuration at an html page instead of a zip makes it a web package: no
        // stats are posted, yet the issue 201 subscription is still sent.
        edit("config_app_v2.json", "{server}/packages/en.zip", "{server}/web/index.html");

        AndroidHost.launch(null);

        assertEquals(AndroidHost.server.address() + "/web/index.html", pageUrl());
        assertEquals(Collections.emptyList(), AndroidHost.server.stats);
        String regid = NotificationHelper.getRegistrationId(AndroidHost.top());
        assertTrue(AndroidHost.server.subscriptions.contains("issue 201 " + regid));
    }

    @Test
    public void offlineTheSavedPackageOpens() throws Exception {
        AndroidHost.launch(null);
        // Going offline and booting again acts as a restart with no network; the saved package
        // must open without a single request.
        offline();
        AndroidHost.boot(new File("stubs/data"));

        AndroidHost.launch(null);

        assertTrue(pageUrl().endsWith("/ipc/101/index.html"));
        assertEquals(Collections.emptyList(), AndroidHost.server.requests);
    }

    @Test
    public void offlineWithoutConfigurationTheErrorShows() throws Exception {
        // With no network and nothing saved, the generic main error shows.
        offline();

        Activity screen = AndroidHost.launch(null);

        TextView label = screen.findViewById(R.id.statusLabel);
        assertEquals(screen.getString(R.string.MAIN_ERROR), label.getText().toString());
    }

    @Test
    public void aServerWithoutConfigurationShowsTheReason() throws Exception {
        // Removing the served configuration makes the start fail with reason code 20 appended to
        // the download error.
        data("config_app_v2.json").delete();

        Activity screen = AndroidHost.launch(null);

        TextView label = screen.findViewById(R.id.statusLabel);
        assertEquals(screen.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (20)", label.getText().toString());
    }

    @Test
    public void aPackageThatCannotBeHadShowsWhyOnceAndOfflineTheFirstLaunchError() throws Exception {
        // A missing package gives code 70 after exactly one request; the later offline restart
        // then shows the first-launch offline error, since no package was ever saved.
        edit("config_app_v2.json", "{server}/packages/en.zip", "{server}/packages/missing.zip");

        Activity screen = AndroidHost.launch(null);

        TextView label = screen.findViewById(R.id.statusLabel);
        assertEquals(screen.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (70)", label.getText().toString());
        assertEquals(1, count("GET /packages/missing.zip"));

        offline();
        AndroidHost.boot(new File("stubs/data"));
        screen = AndroidHost.launch(null);

        label = screen.findViewById(R.id.statusLabel);
        assertEquals(screen.getString(R.string.ERROR_FIRST_LAUNCH_OFFLINE), label.getText().toString());
    }

    @Test
    public void anUnchangedPackageIsNotDownloadedAgainAndAChangedOneIs() throws Exception {
        AndroidHost.launch(null);
        leaveAndLaunch();
        assertEquals(1, count("GET /packages/en.zip"));

        // Changing the served Issue.json changes the package, so the next start downloads it a
        // second time and opens issue 103.
        Files.write(data("packages/en/issues/Issue.json").toPath(), "{\"issue\":{\"id\":\"103\"}}".getBytes());
        leaveAndLaunch();

        assertEquals(2, count("GET /packages/en.zip"));
        assertTrue(pageUrl().endsWith("/ipc/103/index.html"));
    }

    @Test
    public void aNotificationOpensTheBrowserThenTheNormalStart() throws Exception {
        // Launching with a url opens the in-app browser first, which calls checkInitialParameters
        // after its page; closing it continues to the player.
        String url = AndroidHost.server.address() + "/ipc/news.html";

        Activity screen = AndroidHost.launch(url);

        assertTrue(screen instanceof BlankActivity);
        assertEquals(url, pageUrl(BlankActivity.mWebView));
        assertEquals("javascript:checkInitialParameters();", shadowOf(BlankActivity.mWebView).getLastLoadedUrl());
        ((Button) screen.findViewById(R.id.buttonCloseAlone)).performClick();
        AndroidHost.settle();

        assertTrue(AndroidHost.top() instanceof PlayerActivity);
    }

    @Test
    public void theRegistrationIdIsPostedStoredAndReused() throws Exception {
        AndroidHost.launch(null);
        String regid = NotificationHelper.getRegistrationId(AndroidHost.top());
        // Across two starts the registration id is posted once for the device and once for issue
        // 101, and is read back unchanged.
        leaveAndLaunch();

        assertEquals(regid, NotificationHelper.getRegistrationId(AndroidHost.top()));
        assertEquals("[device " + regid + ", issue 101 " + regid + "]", AndroidHost.server.subscriptions.toString());
        // Raising the app's versionCode makes the stored registration id read as empty.
        shadowOf(AndroidHost.top().getPackageManager()).getInternalMutablePackageInfo(AndroidHost.top().getPackageName()).versionCode = 2;
        assertEquals("", NotificationHelper.getRegistrationId(AndroidHost.top()));
    }

    @Test
    public void openingALocalPackagePostsAReadableStatsMessage() throws Exception {
        Activity screen = AndroidHost.launch(null);

        // The first stats post must be readable: type 18, the package id as appId and the device
        // id as USERID.
        Map<String, String> message = AndroidHost.server.stats.get(0);
        assertEquals("18", message.get("type"));
        assertEquals("101", message.get("appId"));
        assertEquals(Helper.getDeviceUniqueId(screen), message.get("USERID"));
    }

    @Test
    public void theUpdateCheckRestartsOnlyOnAChange() throws Exception {
        Activity player = AndroidHost.launch(null);
        // Regaining focus runs the update check; with nothing changed the same player stays on
        // top.
        regainFocus();
        assertTrue(AndroidHost.top() == player);

        // Deleting index.html from the served package and recreating the screen makes the next
        // check see a change and restart the player, which still points at 101/index.html although
        // the new extract no longer has that file.
        data("packages/en/index.html").delete();
        AndroidHost.screens.get(AndroidHost.screens.size() - 1).recreate();
        regainFocus();
        assertNotSame(player, AndroidHost.top());
        assertTrue(pageUrl().endsWith("/ipc/101/index.html"));
        assertTrue(!new File(DatasManager.getDocumentFolder(), "101/index.html").exists());

        player = AndroidHost.top();
        // Switching the configuration to the fr package is also a change, and the restarted player
        // opens issue 102.
        edit("config_app_v2.json", "{server}/packages/en.zip", "{server}/packages/fr.zip");
        regainFocus();
        assertNotSame(player, AndroidHost.top());
        assertTrue(pageUrl().endsWith("/ipc/102/index.html"));
    }

    /**
     * Sends focus lost then gained to the newest screen, the trigger these tests use for the
     * update check, then settles.
     */
    static void regainFocus() throws Exception {
        AndroidHost.screens.get(AndroidHost.screens.size() - 1).windowFocusChanged(false).windowFocusChanged(true);
        AndroidHost.settle();
    }
}
