/*
 * Robolectric tests of the player opened by a normal start, driving its WebViewClient and
 * WebChromeClient directly. They check the javascript injected when a page finishes, the
 * file-access settings, a second player stacked over the first, the loading commands sent as
 * js2objc urls, link routing by scheme and configuration, and the geolocation permission flow.
 * RecordingWebView is there because the injected javascript goes through loadUrl and has to be
 * captured in full.
 */
package com.solrenor.fimtrial;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrenor.fimtrial.Helpers.NotificationHelper;
import com.solrenor.fimtrial.host.AndroidHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The player's own jobs (6-8), on the player that the start opens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    PlayerActivity player;
    /**
     * The client of the player's WebView, read once in setUp and still used after mWebView is
     * swapped.
     */
    WebViewClient client;

    /** Keeps every url loaded, the injected javascript included. */
    static class RecordingWebView extends WebView {
        /**
         * Every url in call order, so several injected scripts can be joined and searched
         * together.
         */
        final List<String> urls = new ArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            // Records before delegating, so the real load still happens.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @Before
    public void start() throws Exception {
        AndroidHost.boot(new File("stubs/data"));
        player = (PlayerActivity) AndroidHost.launch(null);
        client = shadowOf(PlayerActivity.mWebView).getWebViewClient();
    }

    @Test
    public void aFinishedPageGetsTheParameters() {
        // The recording view is set as the static mWebView and passed to the client, so the
        // injected scripts land in view.urls either way.
        RecordingWebView view = new RecordingWebView(player);
        PlayerActivity.mWebView = view;

        client.onPageFinished(view, "file:///index.html");

        String js = String.join("\n", view.urls);
        assertTrue(js.contains("ipc_notification_id = '" + NotificationHelper.getRegistrationId(player) + "';"));
        assertTrue(js.contains("ipc_bundle_id = 'com.solrenor.fimtrial';"));
        assertTrue(js.contains("javascript:ipc_app_is_online=1;"));
    }

    @Test
    public void packageScriptsCannotReadOtherFiles() {
        assertFalse(PlayerActivity.mWebView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(PlayerActivity.mWebView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void aPlayerOpenedOverThisOneShowsItsOwnContentThenThisOneComesBack() throws Exception {
        // The configuration now points at fr, so the player opened when the browser closes gets
        // package 102 while the first player keeps 101.
        AppStartTest.edit("config_app_v2.json", "{server}/packages/en.zip", "{server}/packages/fr.zip");
        Activity blank = AndroidHost.launch(AndroidHost.server.address() + "/ipc/news.html");
        blank.findViewById(R.id.buttonCloseAlone).performClick();
        AndroidHost.settle();

        assertNotSame(player, AndroidHost.top());
        assertTrue(AppStartTest.pageUrl().endsWith("/ipc/102/index.html"));
        // Back closes the second player, and the first must be on top again with its own page.
        AndroidHost.top().onBackPressed();
        AndroidHost.settle();
        assertSame(player, AndroidHost.top());
        assertTrue(AppStartTest.pageUrl().endsWith("/ipc/101/index.html"));
    }

    @Test
    public void loadingCommandsHideAndShowThePageAndNativeLoadingWaitsForThem() throws Exception {
        WebView view = PlayerActivity.mWebView;
        assertEquals(View.VISIBLE, view.getVisibility());
        // startLoading hides the page and stopLoading shows it again.
        client.shouldOverrideUrlLoading(view, "js2objc://startLoading");
        assertEquals(View.INVISIBLE, view.getVisibility());
        client.shouldOverrideUrlLoading(view, "js2objc://stopLoading");
        assertEquals(View.VISIBLE, view.getVisibility());

        // With USE_NATIVE_LOADING on, a finished page stays hidden until the page itself sends
        // stopLoading.
        DatasManager.getInstance(player).configurationJson.put("USE_NATIVE_LOADING", "true");
        view.setVisibility(View.INVISIBLE);
        client.onPageFinished(view, "file:///index.html");
        assertEquals(View.INVISIBLE, view.getVisibility());
        client.shouldOverrideUrlLoading(view, "js2objc://stopLoading");
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void linksOpenTheBrowserOrAnotherApp() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        WebView view = PlayerActivity.mWebView;

        client.shouldOverrideUrlLoading(view, "httpf://example.com/a");
        assertEquals("http://example.com/a", app.getNextStartedActivity().getStringExtra("targetUrl"));
        // A plain http link starts no activity while iframes are allowed; with ALLOW_IFRAMES set
        // to false it opens the browser with the url as targetUrl.
        client.shouldOverrideUrlLoading(view, "http://example.com/b");
        assertNull(app.getNextStartedActivity());
        DatasManager.getInstance(player).configurationJson.put("ALLOW_IFRAMES", "false");
        client.shouldOverrideUrlLoading(view, "http://example.com/b");
        Intent blank = app.getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), blank.getComponent().getClassName());
        assertEquals("http://example.com/b", blank.getStringExtra("targetUrl"));

        // pdf, tel and mailto links leave the app, to a viewer, the dialer and a send intent.
        client.shouldOverrideUrlLoading(view, "httpf://example.com/doc.pdf");
        Intent pdf = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("http://example.com/doc.pdf", pdf.getDataString());
        client.shouldOverrideUrlLoading(view, "tel:0123456789");
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123456789", dial.getDataString());
        client.shouldOverrideUrlLoading(view, "mailto:someone@example.com");
        Intent mail = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"someone@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void geolocationAsksForThePermissionAndAnswersThePage() {
        WebChromeClient chrome = shadowOf(PlayerActivity.mWebView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        ShadowActivity shadow = shadowOf(player);

        // The first prompt requests ACCESS_FINE_LOCATION, and each answer given to
        // onRequestPermissionsResult reaches the waiting callback, deny then grant; once the
        // permission is held, a third prompt also answers true.
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> answers.add(allow));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
        player.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> answers.add(allow));
        player.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> answers.add(allow));

        assertEquals(Arrays.asList(false, true, true), answers);
    }
}
