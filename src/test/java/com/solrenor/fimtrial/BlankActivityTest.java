/*
 * Robolectric tests of BlankActivity, the in-app browser, each opened over the player after a
 * fresh boot and start. open() asks the running player to open a url and returns the new top
 * screen, and client() reaches the WebViewClient of the static BlankActivity.mWebView so a test
 * can feed it urls as the page would. The tests check which bar shows for zips, web pages and ipc
 * content, how links of each scheme are routed, how history and the back key behave, and that
 * closing a nested browser gives the static WebView back to the first one.
 */
package com.solrenor.fimtrial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrenor.fimtrial.host.AndroidHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** The in-app browser (job 13), opened from the player that the start opens. */
@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    /**
     * Base address of the stub server, read once the server has booted.
     */
    String server;

    @Before
    public void start() throws Exception {
        AndroidHost.boot(new File("stubs/data"));
        AndroidHost.launch(null);
        server = AndroidHost.server.address();
    }

    /**
     * Goes through PlayerActivity.openBlank so the intent is built as the app builds it, then
     * settles so the new BlankActivity is on top before the cast.
     */
    static BlankActivity open(String url) throws Exception {
        PlayerActivity.getActivity().openBlank(url);
        AndroidHost.settle();
        return (BlankActivity) AndroidHost.top();
    }

    static void click(BlankActivity blank, int button) throws Exception {
        blank.findViewById(button).performClick();
        AndroidHost.settle();
    }

    static int visibility(BlankActivity blank, int id) {
        return blank.findViewById(id).getVisibility();
    }

    /**
     * Read from the current static mWebView on each call, so after a nested browser opens it
     * belongs to the newest one.
     */
    static WebViewClient client() {
        return shadowOf(BlankActivity.mWebView).getWebViewClient();
    }

    @Test
    public void aZipUrlIsDownloadedAndShownWithTheLoneCloseButton() throws Exception {
        // A zip url is downloaded and extracted like a package and shown from its file url, with
        // only the lone close button and no file-url access for scripts.
        BlankActivity blank = open(server + "/packages/fr.zip");

        assertEquals("file:///" + new File(DatasManager.getDocumentFolder(), "102/index.html").getAbsolutePath(), AppStartTest.pageUrl(BlankActivity.mWebView));
        assertEquals(View.INVISIBLE, visibility(blank, R.id.navigationBar));
        assertEquals(View.VISIBLE, visibility(blank, R.id.buttonCloseAlone));
        assertFalse(BlankActivity.mWebView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(BlankActivity.mWebView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void aBrowserRotatedBeforeItsPageLoadsStartsOver() throws Exception {
        // The intent is taken before any activity is built, and the activity is recreated right
        // after setup, so the page must load again from the intent.
        PlayerActivity.getActivity().openBlank(server + "/web/page.html");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        Robolectric.buildActivity(BlankActivity.class, intent).setup().recreate();
        AndroidHost.settle();

        assertEquals(server + "/web/page.html", shadowOf(BlankActivity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void aWebPageGetsTheLocationOnlyOnceTheUserAllowsIt() throws Exception {
        open(server + "/web/page.html");
        WebChromeClient chrome = shadowOf(BlankActivity.mWebView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();

        // Answers the prompt twice, deny then allow, each through the dialog's button; the
        // callback must get false then true.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            chrome.onGeolocationPermissionsShowPrompt(server, (origin, allow, retain) -> answers.add(allow));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            AndroidHost.settle();
        }

        assertEquals(Arrays.asList(false, true), answers);
    }

    @Test
    public void aWebUrlOrAFailedZipIsBrowsedWithTheNavigationBar() throws Exception {
        // A zip that fails to download falls back to browsing its url like a web page, with the
        // navigation bar, and the close button returns to the player.
        for (String url : new String[] {server + "/web/page.html", server + "/packages/missing.zip"}) {
            BlankActivity blank = open(url);

            assertEquals(url, AppStartTest.pageUrl(BlankActivity.mWebView));
            assertEquals(View.VISIBLE, visibility(blank, R.id.navigationBar));
            assertEquals(View.INVISIBLE, visibility(blank, R.id.buttonCloseAlone));
            click(blank, R.id.closeButton);
            assertTrue(AndroidHost.top() instanceof PlayerActivity);
        }
    }

    @Test
    public void ipcContentHidesTheNavigationBarAndFullScreenChangesClose() throws Exception {
        BlankActivity blank = open(server + "/ipc/page.html");
        assertEquals(View.INVISIBLE, visibility(blank, R.id.navigationBar));
        assertEquals(View.VISIBLE, visibility(blank, R.id.buttonCloseAlone));

        // After openFullScreen the lone close button leaves full screen through
        // closeFullscreenAction() instead of closing; after closeFullScreen it finishes the
        // screen.
        client().shouldOverrideUrlLoading(BlankActivity.mWebView, "js2objc://openFullScreen");
        click(blank, R.id.buttonCloseAlone);
        assertFalse(blank.isFinishing());
        assertTrue(shadowOf(BlankActivity.mWebView).getLastLoadedUrl().contains("closeFullscreenAction()"));
        client().shouldOverrideUrlLoading(BlankActivity.mWebView, "js2objc://closeFullScreen");
        click(blank, R.id.buttonCloseAlone);
        assertTrue(blank.isFinishing());
    }

    @Test
    public void linksOpenANewBrowserNavigateInPlaceOrAnotherApp() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        open(server + "/packages/fr.zip");
        // An httpf link is rewritten to http: from a zip package it opens a new browser with the
        // url as targetUrl, from a web page it loads in place, and a pdf goes to an outside
        // viewer.
        assertTrue(client().shouldOverrideUrlLoading(BlankActivity.mWebView, "httpf://example.com/a"));
        assertEquals("http://example.com/a", app.getNextStartedActivity().getStringExtra("targetUrl"));
        BlankActivity.getActivity().finish();
        AndroidHost.settle();

        open(server + "/web/page.html");
        assertTrue(client().shouldOverrideUrlLoading(BlankActivity.mWebView, "httpf://example.com/b"));
        assertEquals("http://example.com/b", shadowOf(BlankActivity.mWebView).getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(BlankActivity.mWebView, "httpf://example.com/doc.pdf"));
        Intent pdf = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("http://example.com/doc.pdf", pdf.getDataString());
        // tel: opens the dialer and mailto: an intent carrying the address in EXTRA_EMAIL.
        client().shouldOverrideUrlLoading(BlankActivity.mWebView, "tel:0123456789");
        assertEquals(Intent.ACTION_DIAL, app.getNextStartedActivity().getAction());
        client().shouldOverrideUrlLoading(BlankActivity.mWebView, "mailto:someone@example.com");
        assertArrayEquals(new String[] {"someone@example.com"}, app.getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aBrowserOpenedFromIpcContentShowsItsLinkThenTheFirstComesBack() throws Exception {
        BlankActivity first = open(server + "/ipc/first.html");
        // Keeps the first browser's WebView, to check later that closing the nested browser puts
        // it back as BlankActivity.mWebView with its history intact.
        WebView own = BlankActivity.mWebView;
        own.loadUrl(server + "/ipc/second.html");
        AndroidHost.settle();
        // An httpf link out of ipc content opens a nested browser rather than loading in place.
        client().shouldOverrideUrlLoading(own, server.replace("http", "httpf") + "/web/page.html");
        AndroidHost.settle();

        BlankActivity nested = (BlankActivity) AndroidHost.top();
        assertNotSame(first, nested);
        assertEquals(server + "/web/page.html", AppStartTest.pageUrl(BlankActivity.mWebView));
        click(nested, R.id.closeButton);

        assertSame(first, AndroidHost.top());
        assertSame(own, BlankActivity.mWebView);
        assertEquals(server + "/ipc/second.html", AppStartTest.pageUrl(own));
        // Back walks the WebView history first, so it returns to first.html without finishing.
        first.onBackPressed();
        assertFalse(first.isFinishing());
        assertEquals(server + "/ipc/first.html", AppStartTest.pageUrl(own));
        click(first, R.id.buttonCloseAlone);
        assertTrue(AndroidHost.top() instanceof PlayerActivity);
    }

    @Test
    public void historyButtonsAndTheBackKeyThenTheNextLinkLoadsItsOwnPage() throws Exception {
        BlankActivity blank = open(server + "/web/first.html");
        // Loads a second page in place so the history has a step back and forward; the shadow
        // counts the goBack and goForward calls.
        client().shouldOverrideUrlLoading(BlankActivity.mWebView, "httpf://localhost/second.html");
        AndroidHost.settle();
        click(blank, R.id.backButton);
        click(blank, R.id.forwardButton);
        assertEquals(1, shadowOf(BlankActivity.mWebView).getGoBackInvocations());
        assertEquals(1, shadowOf(BlankActivity.mWebView).getGoForwardInvocations());

        // The first back key steps back in history and the second closes the browser; a browser
        // opened later must load its own url, not the old history.
        blank.onBackPressed();
        assertFalse(blank.isFinishing());
        blank.onBackPressed();
        AndroidHost.settle();
        assertTrue(AndroidHost.top() instanceof PlayerActivity);

        open(server + "/web/third.html");
        assertEquals(server + "/web/third.html", AppStartTest.pageUrl(BlankActivity.mWebView));
    }
}
