/*
 * Hosts a full-screen WebView that plays an issue, loaded either from a URL in the intent or from
 * the index file of a downloaded package. After each page load it injects JavaScript that waits
 * for the page's player object and hands it the push registration id and the bundle id. Link
 * clicks are routed to native handlers for a custom command scheme, PDFs, external pages, dialing
 * and mail. On first window focus, a chain of states runs on background tasks: it downloads and
 * reads the configuration, then checks the root URL type and the package freshness. It restarts
 * the main screen when either has changed.
 */
package com.solrenor.fimtrial;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solrenor.fimtrial.Helpers.Helper;
import com.solrenor.fimtrial.Helpers.NotificationHelper;
import com.solrenor.fimtrial.Stats.StatsEngine;
import com.solrenor.fimtrial.Stats.StatsMessage;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class PlayerActivity extends Activity {

    protected GoogleCloudMessaging gcm;
    protected String regid = null;
    protected String mPlayerIssueId = null;
    protected String mNotificationsIssueId = null;
    protected String mPlayerUrl = null;
    protected FrameLayout webViewPlaceholder;
    /**
     * Set in every onCreate, so it points at the most recently created instance. The clients and
     * tasks reach the activity through getActivity().
     */
    protected static PlayerActivity activity;
    /**
     * Static, so it survives recreation and is shared by all instances; onResume and onDestroy
     * keep it pointing at the view of the instance in front.
     */
    protected static WebView mWebView;
    /**
     * The view this instance attached. onResume uses it to reclaim mWebView, and onDestroy uses it
     * to decide whether the static may be cleared.
     */
    protected WebView mOwnWebView;
    protected StatsEngine mStatsEngine;
    protected LinkWebViewClient mWebViewClient;
    protected IpcWebChromeClient mWebChromeClient;
    protected WebSettings mWebSettings;
    protected Boolean mInitialPageIsLoading;
    /**
     * Normal order is stateInit, stateDownloadingConfig, stateReadingConfig, stateCheckingUrlType,
     * stateCheckingPackageValidity, then back to stateInit.
     */
    private enum mState {stateInit, stateDownloadingConfig, stateReadingConfig, stateCheckingUrlType, stateCheckingPackageValidity, stateGeneralError};
    protected mState mCurrentState;
    /**
     * Last task started by executeNextState, kept so onDestroy can cancel it.
     */
    public AsyncTask currentTask;
    /**
     * Held only while the runtime location dialog is open; onRequestPermissionsResult answers and
     * clears both fields.
     */
    protected String mOrigin;
    protected GeolocationPermissions.Callback mCallback;
    /**
     * Matched in onRequestPermissionsResult to tell this location request apart from any other.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    public static PlayerActivity getActivity() {
        return activity;
    }
    /**
     * The cast throws ClassCastException if given an Activity that is not a PlayerActivity.
     */
    public static void setActivity(Activity _activity) { activity = (PlayerActivity) _activity; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        setActivity(this);

        // The rotating image stays visible while the WebView is invisible during loading.
        ImageView loadingImageView = (ImageView) findViewById(R.id.loadingImage);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.loading_rotation);
        loadingImageView.startAnimation(rotation);

        // Starting in stateInit is what lets onWindowFocusChanged launch the configuration chain.
        mCurrentState = mState.stateInit;

        // A player started anew builds its own WebView; the static one serves the same screen recreated
        if (mWebView == null || savedInstanceState == null) {

            Intent i = getIntent();
            mPlayerUrl = i.getStringExtra("issueUrl");
            mPlayerIssueId = i.getStringExtra("issueId");

            // Created invisible; it is revealed in onPageFinished or by the page's stopLoading
            // command.
            mWebView = new WebView(this);
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.clearCache(true);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebViewClient = new LinkWebViewClient();
            mWebView.setWebViewClient(mWebViewClient);
            mWebChromeClient = new IpcWebChromeClient();
            mWebView.setWebChromeClient(mWebChromeClient);
            // A 1 percent initial scale with the wide viewport enabled below makes the WebView
            // zoom the page out to fit its width.
            mWebView.setInitialScale(1);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebSettings = mWebView.getSettings();
            mWebSettings.setSupportZoom(true);
            mWebSettings.setDomStorageEnabled(true);
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setGeolocationEnabled(true);
            mWebSettings.setUseWideViewPort(true);
            // These file-URL access setters exist only from API 16.
            if (Build.VERSION.SDK_INT >= 16) {
                mWebSettings.setAllowFileAccessFromFileURLs(false);
                mWebSettings.setAllowUniversalAccessFromFileURLs(false);
            }
            if (Build.VERSION.SDK_INT >= 17) {
                // Lets the player start media without a tap; the setter exists from API 17.
                mWebSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            mInitialPageIsLoading = true;

            // With no issue id in the intent, the id stored for notifications is used instead when
            // subscribing on the web service.
            if (mPlayerIssueId == null) {
                mNotificationsIssueId = DatasManager.getInstance(this).getNotificationsIssueId();
            }

            // Push notifications initialization.
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = NotificationHelper.getRegistrationId(getApplicationContext());

            // With no stored id, a full registration runs, which also posts to the backend and
            // stores the id. Otherwise the existing id is posted to the backend again.
            if ((regid == null) || (regid.isEmpty())) {

                registerInBackground();

            } else {
                new registerInIpcTask().execute();
            }

            // A URL takes precedence over an issue id. When both are missing, nothing is loaded
            // and no stats are sent.
            if (mPlayerUrl != null && mPlayerUrl.length() > 0) {
                mWebView.loadUrl(mPlayerUrl);
            } else if (mPlayerIssueId != null && mPlayerIssueId.length() > 0) {
                // Builds the path as document folder / issue id / initial file name. For example,
                // folder "/d" and id "42" give "/d/42/" followed by the initial file name.
                File indexFile = new File(DatasManager.getInstance(this).getDocumentFolder() + File.separator + mPlayerIssueId + File.separator + MainActivity.PACKAGEINITIALFILENAME);
                mWebView.loadUrl("file:///" + indexFile.getAbsolutePath());

                // Send open issue in stats
                String statsUrl = DatasManager.getInstance(this).statsUrl;
                // The opening event is sent only for packaged issues, not for URL-loaded ones.
                mStatsEngine = new StatsEngine(this, statsUrl, true, false);
                mStatsEngine.transmitMessage(new StatsMessage(mPlayerIssueId, "0", StatsMessage.TYPE_HTML5_APP_OPENING, "2", "0", "", "", "", "", "", ""), true);
            }

        }

        webViewPlaceholder = (FrameLayout) findViewById(R.id.webViewPlaceholder);

        // A recreated screen still has the shared view inside the old layout. A view can have only
        // one parent, so addView would throw without this removal.
        if (mWebView.getParent() != null) {
            ((FrameLayout)mWebView.getParent()).removeView(mWebView);
        }

        if (mWebView != null && webViewPlaceholder != null) {
            webViewPlaceholder.addView(mWebView);
        }
        // Recorded after attaching so onResume and onDestroy can recognise this instance's view.
        mOwnWebView = mWebView;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a player started over this one: the static WebView is this screen's again
        mWebView = mOwnWebView;
    }

    /**
     * Injects the player parameters after each page load and decides, link by link, whether the
     * WebView or native code handles navigation.
     */
    private class LinkWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The static view may be null once its owning instance has finished.
            if (mWebView != null) {

                // The registration id line is left out when there is no id, so the page keeps its
                // own value for that global.
                String initDownloadingFunction = "function applyInitialParameters() {\n";
                if (regid != null) {
                    initDownloadingFunction += "\tipc_notification_id = '" + regid + "';\n";
                }
                initDownloadingFunction += "\tipc_bundle_id = '" + getActivity().getPackageName() + "';\n";
                initDownloadingFunction += "\tipc_standaloneAppMode = 2;\n";
                initDownloadingFunction += "\tif (typeof setDisplayFullscreenCloseButton == 'function') setDisplayFullscreenCloseButton(false);\n";
                initDownloadingFunction += "}";

                // Polls every 100 ms until the page's ipc_player is non-null, then applies the
                // parameters once.
                String checkInitialParamsFunction = "function checkInitialParameters() {\n";
                checkInitialParamsFunction += "\tif (ipc_player != null) {\n";
                checkInitialParamsFunction += "\t\tapplyInitialParameters();\n";
                checkInitialParamsFunction += "\t} else {\n";
                checkInitialParamsFunction += "\t\tsetTimeout(checkInitialParameters,100);\n";
                checkInitialParamsFunction += "\t}\n";
                checkInitialParamsFunction += "}";

                // Order matters: both functions must be defined before the third call starts the
                // polling.
                mWebView.loadUrl("javascript:"+initDownloadingFunction+";");
                mWebView.loadUrl("javascript:"+checkInitialParamsFunction+";");
                mWebView.loadUrl("javascript:checkInitialParameters();");

                updateNetworkStatus();

                // When the content does not drive its own loading indicator, the view is revealed
                // here. Otherwise the page reveals it with the stopLoading command.
                if (!DatasManager.getInstance(getActivity()).isLoadingAvailableFromContent()) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself.
            return catchGoto(url);
        }

        /**
         * Returns true when the URL was handled natively, or false to let the WebView load it.
         */
        private boolean catchGoto(String theUrl){
            // gotoUrl = "js2objc://command/param1/param2/..."
            if (theUrl.startsWith("js2objc")) {

                String[] commandElements = theUrl.replace("js2objc://", "").split("/");
                if (commandElements != null && commandElements.length > 0) {

                    // Check command
                    String commandName = commandElements[0];
                    Log.d(MainActivity.APP_LOG_ID, "Command " + commandName + " received from JS");

                    // Matched case-insensitively; any other command is consumed without effect.
                    if (commandName != null && commandName.equalsIgnoreCase("startLoading")) {
                        mWebView.setVisibility(View.INVISIBLE);
                    } else if (commandName != null && commandName.equalsIgnoreCase("stopLoading")) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }

            } else {

                // pdf document ?
                if (theUrl.endsWith(".pdf")) {
                    // PDFs are handed to an external viewer after "httpf" is rewritten to "http".
                    theUrl= theUrl.replace("httpf", "http");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl));
                    startActivity(i);
                } else if (!DatasManager.getInstance(getActivity()).areIframesAllowed() && !theUrl.equalsIgnoreCase(mPlayerUrl) && theUrl.contains("http")) {
                    theUrl = theUrl.replace("httpf", "http");
                    Log.d(MainActivity.APP_LOG_ID, "Go to URL: "+theUrl);
                    openBlank(theUrl);
                } else if (theUrl.contains("httpf")){
                    theUrl= theUrl.replace("httpf", "http");
                    Log.d(MainActivity.APP_LOG_ID, "Go to URL: "+theUrl);
                    openBlank(theUrl);
                } else if (theUrl.indexOf("tel:") > -1) {
                    // ACTION_DIAL only fills in the dialer; it does not place the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(theUrl));
                    startActivity(callIntent);
                } else if (theUrl.indexOf("mailto:") > -1) {
                    // startActivity throws when no app handles the send intent, and that case is
                    // only logged.
                    try {
                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/plain");
                        // Everything after the "mailto:" prefix becomes the single recipient of a
                        // plain-text share.
                        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{theUrl.replace("mailto:", "")});
                        startActivity(i);
                    } catch (Exception e) {
                        Log.e(MainActivity.APP_LOG_ID, "No email client configured");
                    }
                } else {
                    // Any other URL is loaded normally by the WebView.
                    return false;
                }
            }
            return true;
        }
    }

    private class IpcWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d(MainActivity.APP_LOG_ID, "JS>" + cm.message());
            // Returning true marks the message as handled after logging it with a prefix.
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                    mOrigin = origin;
                    mCallback = callback;
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, true, false);
            }
        }

    }

    // Google cloud messaging
    //

    private void registerInBackground() {
        new registerInBackgroundTask().execute(null, null, null);
    }

    /**
     * Registers with GCM off the main thread, then posts the id and stores it so later launches
     * skip registration. On IOException nothing is stored, and the returned message is ignored by
     * onPostExecute.
     */
    public class registerInBackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                String SENDER_ID = "YOUR_GCM_SENDER_ID";
                // Blocking network call, allowed here because doInBackground runs off the main
                // thread.
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;

                // Post the registration ID to IPC WS
                sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                NotificationHelper.storeRegistrationId(getApplicationContext(), regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
        }
    }

    private void sendRegistrationIdToBackend() {
        new registerInIpcTask().execute();
    }

    /**
     * Posts the token to the web service, then subscribes it to one issue, with the player issue
     * id taking precedence over the notifications id. A non-numeric id makes parseInt throw; like
     * network failures, it is caught and logged.
     */
    public class registerInIpcTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                NotificationHelper.addNotificationWithToken(regid, DatasManager.getInstance(getActivity()).wsUrl);
                if (mPlayerIssueId != null) {
                    NotificationHelper.addNotificationForIssueId(regid, Integer.parseInt(mPlayerIssueId), DatasManager.getInstance(getActivity()).wsUrl);
                } else if (mNotificationsIssueId != null) {
                    NotificationHelper.addNotificationForIssueId(regid, Integer.parseInt(mNotificationsIssueId), DatasManager.getInstance(getActivity()).wsUrl);
                }
            } catch (Exception e) {
                Log.e(MainActivity.APP_LOG_ID, "" + e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(String msg) {
        }
    }

    // Networks management
    //

    public void updateNetworkStatus() {
        if (mWebView != null) {
            boolean isOnline = Helper.isOnline();
            // Publishes connectivity to the page as the global ipc_app_is_online, set to 1 or 0.
            mWebView.loadUrl("javascript:ipc_app_is_online="+(isOnline?"1":"0")+";");
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only stateInit starts the chain, so focus changes during a run do nothing. An offline
        // check leaves the state at stateInit, so the next focus gain retries.
        if (hasFocus && mCurrentState == mState.stateInit) {
            executeNextState(null);
        }
    }

    // Lifecycle management
    //

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        // The static view is cleared only when finishing and still owned by this instance. A newer
        // instance's view, or a configuration-change destroy, leaves it in place.
        if (isFinishing() && mWebView == mOwnWebView) {
            mWebView = null;
        }
    }


    @Override
    public void onBackPressed() {
        // Back walks the web history first and leaves the screen only when there is none.
        if (mWebView != null && mWebView.canGoBack() ) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void openBlank(String targetUrl) {
        // Passing zero for both animations suppresses the transition before and after the launch.
        overridePendingTransition(0, 0);
        Intent blankActivity = new Intent(getApplicationContext(), BlankActivity.class);
        blankActivity.putExtra("targetUrl", targetUrl);
        blankActivity.putExtra("fullscreenMode", false);
        startActivity(blankActivity);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mCallback != null && mOrigin != null) {
                        mCallback.invoke(mOrigin, true, false);
                    }
                    // Both fields are cleared so a stale callback cannot be answered twice.
                    mCallback = null;
                    mOrigin = null;
                } else {
                    if (mCallback != null) {
                        // The denial is reported to the page with false; mOrigin may already be
                        // null here.
                        mCallback.invoke(mOrigin, false, false);
                    }
                    mCallback = null;
                    mOrigin = null;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // States
    //


    public void displayMainActivity() {
        overridePendingTransition(0,0);
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        // The activity finishes before MainActivity starts, so back navigation does not return to
        // this player.
        finish();
        startActivity(i);
        overridePendingTransition(0,0);
    }

    /**
     * Each case advances mCurrentState before starting the next task, and that task's
     * onPostExecute calls back here with its result on the main thread. Any exception resets the
     * state to stateInit.
     */
    public void executeNextState(Object result) {
        try {

            switch (mCurrentState) {

                case stateInit: {

                    Log.d(MainActivity.APP_LOG_ID, "Checking");

                    if (Helper.isOnline()) {
                        mCurrentState = mState.stateDownloadingConfig;
                        currentTask = new DownloadConfigTask().execute();
                    }
                    break;
                }

                case stateDownloadingConfig:

                    // Reached after the download task. The configuration is read synchronously,
                    // then the method recurses straight into stateReadingConfig.
                    mCurrentState = mState.stateReadingConfig;
                    DatasManager.getInstance(this).readConfigurationFile();
                    executeNextState(null);
                    break;

                case stateReadingConfig: {

                    // A stored value of null, meaning no URL has been applied yet, or any
                    // case-insensitive mismatch sends the user back to the main screen.
                    String lastAppliedConfig = Helper.readStringSettings("LastMainUrl");
                    String currentConfig = DatasManager.getInstance(this).getRootPackageUrl();

                    if (lastAppliedConfig != null && lastAppliedConfig.equalsIgnoreCase(currentConfig)) {
                        mCurrentState = mState.stateCheckingUrlType;
                        currentTask = new CheckUrlTask().execute(currentConfig);
                    } else {
                        Log.d(MainActivity.APP_LOG_ID, "Main URL '" + lastAppliedConfig + "' has changed for '" + currentConfig + "'. Update required, restarting the app");
                        displayMainActivity();
                    }
                    break;
                }

                case stateCheckingUrlType: {

                    // A missing "urlType" makes the string switch throw, and the catch resets the
                    // state to stateInit. An unrecognised type leaves urlType at -1, so no action
                    // is taken.
                    Hashtable<String, String> resultTable = (Hashtable<String, String>) result;
                    int urlType = -1;
                    switch (resultTable.get("urlType")) {
                        case DatasManager.URL_TYPE_IPCZIP:
                            urlType = 0;
                            break;
                        case DatasManager.URL_TYPE_EXTERNALZIP:
                            urlType = 1;
                            break;
                        case DatasManager.URL_TYPE_STANDARDURL:
                            urlType = 2;
                            break;
                    }
                    String url = resultTable.get("url");

                    switch (urlType) {
                        case 0:
                        case 1:
                            mCurrentState = mState.stateCheckingPackageValidity;
                            currentTask = new CheckValidityTask().execute(url);
                            break;
                        // For a standard URL, the state stays stateCheckingUrlType, so later focus
                        // changes do not rerun the chain.
                        case 2:
                            // Web server, nothing to do
                            Log.d(MainActivity.APP_LOG_ID, "URL is a standard url, nothing to update.");
                            break;
                    }
                    break;
                }

                case stateCheckingPackageValidity: {

                    Boolean isValid = (Boolean) result;
                    // A valid package returns to stateInit so the next focus gain checks again. A
                    // null result throws on unboxing and is reset by the catch.
                    if (isValid) {
                        mCurrentState = mState.stateInit;
                    } else {
                        Log.d(MainActivity.APP_LOG_ID, "Main package is not up-to-date. Update required, restarting the app");
                        displayMainActivity();
                    }
                    break;
                }

                case stateGeneralError:

                    mCurrentState = mState.stateInit;
                    break;
            }
        } catch (Exception e) {
            Log.d(MainActivity.APP_LOG_ID, "Main task error: " + e.getMessage());
            mCurrentState = mState.stateInit;
        }
    }

    // Parameters tasks
    //

    public class DownloadConfigTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected  Integer doInBackground(Void... voids) {
            // Blocks in the background; the returned 0 is not used.
            DatasManager.getInstance(getActivity()).downloadConfigurationFile();
            return 0;
        }

        @Override
        public void onProgressUpdate(Integer ... values) { }

        @Override
        protected void onPostExecute(Integer result) {
            // Advances the chain on the main thread whether or not the download succeeded.
            executeNextState(null);
        }

    }

    public class CheckUrlTask extends AsyncTask<String, Integer, Hashtable<String, String>> {
        @Override
        protected Hashtable<String, String> doInBackground(String... path) {
            // path[0] is the root package URL passed in from stateReadingConfig.
            return DatasManager.getInstance(getActivity()).checkUrlType(path[0]);
        }
        @Override
        public void onProgressUpdate(Integer ... values) { }
        @Override
        protected void onPostExecute(Hashtable<String, String> result) {
            executeNextState(result);
        }
    }

    public class CheckValidityTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... path) {
            // path[0] is the "url" entry taken from the URL-type check result.
            return DatasManager.getInstance(getActivity()).checkIfPackageIsUpToDate(path[0]);
        }
        @Override
        public void onProgressUpdate(Integer ... values) { }
        @Override
        protected void onPostExecute(Boolean result) {
            executeNextState(result);
        }
    }

}
