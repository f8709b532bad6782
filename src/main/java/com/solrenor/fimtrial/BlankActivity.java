/*
 * Drives a small state machine that asks DatasManager what kind of URL the launching Intent
 * carries. When that URL names a package, it is downloaded in the background; the screen then
 * shows either the package's initial file or the URL itself in a WebView. Both AsyncTasks feed
 * progress to the progress bar and status label, and hand their result back to executeNextState,
 * which moves mCurrentState forward. The WebView sits in a static field so a recreated screen can
 * reuse the page, while each instance keeps its own reference and restores it on resume. Link
 * loads pass through catchGoto, and the WebViewClient adjusts the navigation bar and injects
 * startup JavaScript after each page.
 */
package com.solrenor.fimtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Hashtable;

/**
 * Checks the target URL, downloads its package when needed and shows the
 * result in a WebView.
 */
public class BlankActivity extends Activity {

    /**
     * Comes from the Intent's "targetUrl" extra; CheckUrlTask checks it, a failed download falls
     * back to it, and an in-place "httpf" link replaces it.
     */
    public String blankUrlTarget;
    protected FrameLayout webViewPlaceholder;
    protected RelativeLayout mNavigationBar;
    protected RelativeLayout mContentView;
    protected Button mCloseButton;
    protected Button mCloseAloneButton;
    protected Button mBackButton;
    protected Button mForwardButton;

    /**
     * Static so the page and its history survive recreation of the screen; every instance shares
     * it, so opening another BlankActivity overwrites it until onResume puts mOwnWebView back.
     */
    protected static WebView mWebView;
    /**
     * This instance's WebView, captured at the end of onCreate and used by onResume and onDestroy
     * to tell whether the static field still points here.
     */
    protected WebView mOwnWebView;

    /**
     * Set to true in onPageStarted when blankUrlTarget contains one of the configured IPC
     * patterns; only onCreate sets it back to false.
     */
    protected Boolean mIsIpcContent;
    protected IpcWebChromeClient mWebChromeClient;
    protected LinkWebViewClient mWebViewClient;
    protected WebSettings mWebSettings;
    /**
     * True only while a downloaded package is shown; together with mIsIpcContent it hides the
     * navigation bar and sends "httpf" links to a new screen.
     */
    protected Boolean mIsLocalPackage;
    /**
     * Static and shared by every instance: set from the Intent extra and toggled by the
     * openFullScreen and closeFullScreen JS commands; while true, the close buttons ask the page
     * to leave fullscreen instead of finishing.
     */
    protected static Boolean mIpcFullscreenMode;

    /**
     * The task the state machine is waiting on, cancelled in onDestroy.
     */
    public AsyncTask currentTask;

    private enum mState {
        stateInit,
        stateCheckingUrlType,
        stateDownloadingPackage,
        stateLaunchingPackage,
        stateGeneralError
    }

    protected mState mCurrentState;

    /**
     * Last instance created, set in onCreate; the background tasks pass it to DatasManager as
     * context.
     */
    protected static BlankActivity activity;

    static public BlankActivity getActivity() {
        return activity;
    }

    static public void setActivity(Activity newActivity) {
        // The cast throws ClassCastException for any Activity that is not a BlankActivity.
        activity = (BlankActivity) newActivity;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivity(this);

        setContentView(R.layout.activity_blank);

        ImageView img = (ImageView) findViewById(R.id.loadingImage);
        Animation myRotation = AnimationUtils.loadAnimation(this, R.anim.loading_rotation);
        img.startAnimation(myRotation);

        mIsIpcContent = false;
        webViewPlaceholder = (FrameLayout) findViewById(R.id.webViewPlaceholder);
        mNavigationBar = (RelativeLayout) findViewById(R.id.navigationBar);
        mContentView = (RelativeLayout) findViewById(R.id.contentView);
        mCloseButton = (Button) findViewById(R.id.closeButton);
        mCloseAloneButton = (Button) findViewById(R.id.buttonCloseAlone);
        mBackButton = (Button) findViewById(R.id.backButton);
        mForwardButton = (Button) findViewById(R.id.forwardButton);

        // One listener serves both the navigation-bar close button and the standalone one.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIpcFullscreenMode) {
                    // The page's own close action runs only if the page defines it; the screen
                    // stays open.
                    mWebView.loadUrl("javascript:if (typeof window.ipc_player.closeFullscreenAction == 'function') window.ipc_player.closeFullscreenAction();");
                }
                else {
                    // Clearing the static WebView first means the next screen built will create a
                    // fresh one.
                    mWebView = null;
                    BlankActivity.this.finish();
                }
            }
        };
        mCloseButton.setOnClickListener(closeListener);
        mCloseAloneButton.setOnClickListener(closeListener);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the static WebView, which onResume has set back to this screen's own.
                mWebView.goBack();
            }
        });

        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.goForward();
            }
        });

        // A browser started anew builds its own WebView; the static one serves the same screen recreated,
        // unless it was recreated before any page was loaded (its tasks were cancelled): then it starts over
        if (mWebView == null || savedInstanceState == null || mWebView.getUrl() == null) {
            mWebView = new WebView(this);
            mWebView.setVisibility(View.INVISIBLE);
            // Passing true also removes disk-cached files, so pages from an earlier session are
            // not reused.
            mWebView.clearCache(true);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Récupération de la cible et exécution du fonctionnement par state-machine.
            Intent i = getIntent();
            blankUrlTarget = i.getStringExtra("targetUrl");
            // A missing extra leaves fullscreen mode off.
            mIpcFullscreenMode = i.getBooleanExtra("fullscreenMode", false);

            mCurrentState = mState.stateInit;
            mIsLocalPackage = false;

            mWebView.setVisibility(View.INVISIBLE);
            // Only starts the first step; the rest of the chain runs as the tasks finish.
            executeNextState(null);
        }

        // A reused WebView is still attached to the destroyed screen's placeholder, and a View can
        // have only one parent, so addView would throw without this removal.
        if (mWebView.getParent() != null) {
            ((FrameLayout)mWebView.getParent()).removeView(mWebView);
        }
        if (mWebView != null && webViewPlaceholder != null) {
            webViewPlaceholder.addView(mWebView);
        }
        mOwnWebView = mWebView;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a browser that this one opened: the static WebView is this screen's again
        mWebView = mOwnWebView;
    }

    @Override
    public void onBackPressed() {
        // The back key walks the page history first and only leaves the screen when there is none.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The keep-screen-on flag is added when checking starts and is otherwise cleared only when
        // a page is launched.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A cancelled AsyncTask does not call onPostExecute, so executeNextState does not run on a
        // destroyed screen.
        if (currentTask != null)
            currentTask.cancel(true);

        // The static field is cleared only when the screen is really closing and still holds this
        // screen's WebView; on recreation it is kept for the new instance.
        if (isFinishing() && mWebView == mOwnWebView)
            mWebView = null;
    }

    protected void updateStatusLabel(String theText) {
        TextView statusLabel = (TextView)findViewById(R.id.statusLabel);
        if (statusLabel != null) {
            statusLabel.setText(theText);
        }
    }

    /**
     * A negative value switches to an indeterminate bar, e.g. -1 at start; 45 shows 45 out of 100.
     */
    protected void updateProgress(int theProgress) {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        if (progressBar != null) {
            if (theProgress < 0) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setMax(100);
                progressBar.setProgress(theProgress);
            }
        }
    }

    /**
     * Reapplies the clients and settings on every call, since it is reached from both launch
     * states and from in-place "httpf" links; it then loads the target and hides the progress
     * widgets.
     */
    protected void navigateTo(String theTarget) {

        mWebViewClient = new LinkWebViewClient();
        mWebView.clearCache(true);
        mWebView.setWebViewClient(mWebViewClient);

        mWebSettings = mWebView.getSettings();
        mWebSettings.setSupportZoom(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setGeolocationEnabled(true);

        // Used to fit in the screen on different smartphones
        mWebSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= 16) {
            // Pages loaded from file URLs may not read other files or other origins; these setters
            // exist only from API 16.
            mWebSettings.setAllowFileAccessFromFileURLs(false);
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            // Lets packaged media start without a tap; the setter exists only from API 17.
            mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        mWebChromeClient = new IpcWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);

        // Scale 1 with the wide viewport makes the page start zoomed out to fit the screen width.
        mWebView.setInitialScale(1);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(theTarget);

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        TextView statusLabel = (TextView)findViewById(R.id.statusLabel);
        statusLabel.setVisibility(View.INVISIBLE);

    }

    /**
     * Each state sets the next state before starting its task, so the task's onPostExecute lands
     * in the following case with its result as theData. Any exception shows the error label and
     * resets to stateInit without starting anything.
     */
    public void executeNextState(Object theData) {

        try {
            switch (mCurrentState) {

                case stateInit : {
                    updateProgress(-1);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    updateStatusLabel(getResources().getString(R.string.MAIN_CONFIG_DOWNLOAD));
                    mCurrentState = mState.stateCheckingUrlType;
                    // CheckUrlTask's map comes back here as theData in stateCheckingUrlType.
                    currentTask = new CheckUrlTask().execute();
                    break;
                }
                case stateCheckingUrlType : {

                    @SuppressWarnings("unchecked")
                    Hashtable<String, String> urlTypeResult = (Hashtable<String, String>)theData;

                    updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_DOWNLOAD));
                    String urlType = urlTypeResult.get("urlType");
                    String url = urlTypeResult.get("url");
                    // A null urlType makes the String switch throw, which ends in the catch; an
                    // unlisted type matches no case, so the state stays and nothing further
                    // starts.
                    switch (urlType) {
                        // Types "1" and "2" are both downloaded as a package
                        case DatasManager.URL_TYPE_IPCZIP:
                        case DatasManager.URL_TYPE_EXTERNALZIP : {
                            mIsLocalPackage = true;
                            // Set before the task starts so its result is read as a download
                            // result.
                            mCurrentState = mState.stateDownloadingPackage;
                            currentTask = new DownloadPackageTask().execute(url);
                            break;
                        }
                        case DatasManager.URL_TYPE_STANDARDURL : {
                            mIsLocalPackage = false;
                            mCurrentState = mState.stateLaunchingPackage;
                            updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            navigateTo(url);
                            break;
                        }
                    }
                    break;
                }
                case stateDownloadingPackage : {
                    // At this point, theData object can be null if the download failed, so we'll consider that we will
                    // browse the specified URL directly
                    @SuppressWarnings("unchecked")
                    Hashtable<String, String> downloadResult = (Hashtable<String, String>)theData;
                    String issueId = null;
                    if (downloadResult != null)
                        issueId = downloadResult.get("issueId");
                    // Reached both when the task returned null and when the map has no "issueId".
                    if (issueId == null) {
                        mIsLocalPackage = false;
                        Log.d(MainActivity.APP_LOG_ID, "Error downloading package, browsing URL '" + blankUrlTarget + "' instead");
                        mCurrentState = mState.stateLaunchingPackage;
                        updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        navigateTo(blankUrlTarget);
                    } else {
                        mCurrentState = mState.stateLaunchingPackage;
                        updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        DatasManager.getInstance(this);
                        // E.g. issueId "42" gives the document folder, then "42", then the
                        // package's initial file name.
                        File homeFile = new File(DatasManager.getDocumentFolder() + File.separator + issueId + File.separator + MainActivity.PACKAGEINITIALFILENAME);
                        navigateTo("file:///" + homeFile.getAbsolutePath());
                    }
                    break;
                }
                case stateGeneralError : {
                    updateStatusLabel(getResources().getString(R.string.MAIN_ERROR));
                    // Only resets the state; nothing restarts on its own.
                    mCurrentState = mState.stateInit;
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(MainActivity.APP_LOG_ID, "Main task error: " + e.getMessage());
            updateStatusLabel(getResources().getString(R.string.MAIN_ERROR));
            mCurrentState = mState.stateInit;
        }
    }

    public void openBlank(String theUrl) {
        // Calling it before and after startActivity turns off the transition animation.
        overridePendingTransition(0, 0);
        Intent i = new Intent(getApplicationContext(), BlankActivity.class);
        i.putExtra("targetUrl", theUrl);
        // The new screen's onCreate writes this false into the static fullscreen flag shared with
        // this screen.
        i.putExtra("fullscreenMode", false);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    /**
     * Méthode éclaireur qui détecte à l'aide de mots clefs la demande d'ouverture demandée
     * par l'utilisateur (commande JS, PDF, lien, téléphone, mail) et ouvre ou non le WebView
     * demandé.
     */
    private boolean catchGoto(String theUrl) {

            // Returning true means the load is handled here and the WebView does not load it; the
            // order of tests matters, e.g. a ".pdf" link containing "httpf" goes to a viewer, not
            // to a new screen.
            if(theUrl.startsWith("js2objc")) {
                String[] commandElements = theUrl.replace("js2objc://", "").split("/");

                if (commandElements != null && commandElements.length > 0) {
                    String commandName = commandElements[0];

                    Log.d(MainActivity.APP_LOG_ID, "Command " + commandName + " received from JS");
                    if (commandName != null && commandName.equalsIgnoreCase("openFullScreen")) {
                        mIpcFullscreenMode = true;
                    } else if (commandName != null && commandName.equalsIgnoreCase("closeFullScreen")) {
                        mIpcFullscreenMode = false;
                    }
                    return true;
                }
            }
            // Si on ouvre un PDF, on utilise une application Android qui sache l'interprêter
            else if (theUrl.endsWith(".pdf")) {
                theUrl = theUrl.replace("httpf", "http");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl));
                startActivity(intent);
                return true;
            }
            // Un lien httpf depuis un contenu iPC s'ouvre dans une nouvelle BlankActivity
            else if ((mIsIpcContent || mIsLocalPackage) && theUrl.contains("httpf")) {
                theUrl = theUrl.replace("httpf", "http");
                Log.d(MainActivity.APP_LOG_ID, "Go to URL: " + theUrl);
                openBlank(theUrl);
                return true;
            }
            else if (theUrl.contains("httpf")) {
                theUrl = theUrl.replace("httpf", "http");
                // Updated so onPageStarted matches the IPC patterns against the new address.
                blankUrlTarget = theUrl;
                navigateTo(theUrl);
                return true;
            }
            else if (theUrl.indexOf("tel:") > -1) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(theUrl)));
                return true;
            }
            // For error handling in case e-mail not set in the device
            else if (theUrl.indexOf("mailto:") > -1) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    // The address is the URL with "mailto:" removed, passed as a one-item
                    // recipient array.
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{theUrl.replace("mailto:", "")});
                    startActivity(i);
                } catch (Exception e) {
                    Log.e(MainActivity.APP_LOG_ID, "No email client configured");
                }
                return true;
            }
            // The WebView loads the URL itself.
            return false;
    }

    /**
     * Runs checkUrlType off the main thread; the map it returns must carry "urlType" and "url"
     * keys for stateCheckingUrlType.
     */
    public class CheckUrlTask extends AsyncTask<Void, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress {
        @Override
        protected Hashtable<String, String> doInBackground(Void... params) {
            // getActivity() returns the most recently created instance, which need not be the one
            // that started this task.
            return DatasManager.getInstance(getActivity()).checkUrlType(blankUrlTarget);
        }

        @Override
        public void onProgressUpdate(Integer... percent) {
            // Called on the UI thread after a publishProgress; only the first value is used.
            updateProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(Hashtable<String, String> result) {
            executeNextState(result);
        }
    }

    /**
     * Passes itself to downloadPackageWithUrl so that code can check isCancelled and report
     * progress through IAsyncTaskWithProgress.
     */
    public class DownloadPackageTask extends AsyncTask<String, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress {
        @Override
        protected Hashtable<String, String> doInBackground(String... params) {
            String url = params[0];
            // A null result or one without "issueId" sends stateDownloadingPackage to the
            // direct-URL fallback.
            return DatasManager.getInstance(getActivity()).downloadPackageWithUrl(url, this);
        }

        @Override
        public void onProgressUpdate(Integer... percent) {
            updateProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(Hashtable<String, String> result) {
            executeNextState(result);
        }
    }

    private class LinkWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Content stays hidden until onPageFinished lays it out for the content type.
            mContentView.setVisibility(View.INVISIBLE);
            String ipcUrls = DatasManager.getInstance(activity).configurationJson.optString("IPC_URL_PATTERNS");
            // The setting is a ';'-separated list, e.g. "a.com;b.org" gives two patterns;
            // blankUrlTarget, not the URL now loading, is tested against them.
            String[] urlPatterns = ipcUrls.split(";");
            for (String pattern : urlPatterns) {
                if(blankUrlTarget.contains(pattern)) {
                    mIsIpcContent = true;
                    break;
                }
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Match content size with present WebView size, not the size with the nav-bar
            if(mIsIpcContent || mIsLocalPackage) {
                mNavigationBar.setVisibility(View.INVISIBLE);
                // Stretches the placeholder to all four parent edges so the page fills the space
                // left by the hidden navigation bar.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                webViewPlaceholder.setLayoutParams(layoutParams);
                mCloseAloneButton.setVisibility(View.VISIBLE);
            } else {
                mNavigationBar.setVisibility(View.VISIBLE);
                mCloseAloneButton.setVisibility(View.INVISIBLE);
            }
            mContentView.setVisibility(View.VISIBLE);

            // Inject the initial player parameters once ipc_player is available
            if(mWebView != null) {
                // Two functions are defined first and then called: checkInitialParameters retries
                // every 100 ms until ipc_player is set, then applyInitialParameters writes the
                // app's package name and the standalone mode.
                String jsCode = "function applyInitialParameters() {\n"
                        + "\tipc_bundle_id = '" +
                        getPackageName() + "';\n"
                        + "\tipc_standaloneAppMode = 2;\n"
                        + "\tif (typeof setDisplayFullscreenCloseButton == 'function') setDisplayFullscreenCloseButton(false);\n"
                        + "}";

                String jsCheckCode = "function checkInitialParameters() {\n"
                        + "\tif (ipc_player != null) {\n"
                        + "\t\tapplyInitialParameters();\n"
                        + "\t} else {\n"
                        + "\t\tsetTimeout(checkInitialParameters,100);\n"
                        + "\t}\n"
                        + "}";

                mWebView.loadUrl("javascript:" + jsCode + ";");
                mWebView.loadUrl("javascript:" + jsCheckCode + ";");
                mWebView.loadUrl("javascript:checkInitialParameters();");

                // Both buttons are hidden after every page load, whatever the history holds.
                mBackButton.setVisibility(View.INVISIBLE);
                mForwardButton.setVisibility(View.INVISIBLE);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // catchGoto's result decides whether the WebView loads the URL itself.
            return catchGoto(url);
        }

    }

    private class IpcWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console output goes to the app log; returning true marks the message handled.
            Log.d(MainActivity.APP_LOG_ID, "JS>" + cm.message());
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // A web page gets the location only once the user allows it
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only OK grants access; passing false for retain means the choice is not
                    // remembered, so a later request prompts again.
                    callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                }
            };
            // Not cancelable, so the back key cannot dismiss the prompt without an answer.
            new AlertDialog.Builder(BlankActivity.this)
                    .setMessage(getString(R.string.LOCATION_PROMPT, origin))
                    .setPositiveButton(android.R.string.ok, answer)
                    .setNegativeButton(android.R.string.cancel, answer)
                    .setCancelable(false)
                    .show();
        }

    }

}
