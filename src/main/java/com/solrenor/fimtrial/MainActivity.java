/*
 * Runs the splash screen that gets the app's content ready and then hands off to a player screen.
 * It first loads any cached configuration, then steps through downloading the configuration,
 * reading it, checking the package URL type and downloading the package, and finally starts
 * PlayerActivity. If a "url" extra arrived with the launch intent, it opens that URL in
 * BlankActivity instead. executeNextState drives every step: it reads mCurrentState, sets the next
 * state, and then either calls itself again at once or starts an AsyncTask whose onPostExecute
 * calls it back with the task's result. The steps share the static activity reference,
 * currentTask, mCurrentState and the DatasManager singleton, so setActivity must run before any
 * task is started.
 */
package com.solrenor.fimtrial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrenor.fimtrial.Helpers.Helper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Hashtable;

import org.json.JSONObject;

public class MainActivity extends Activity 
{
    // GCM
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static String lastDeviceToken = null;
    /////
	public static final String VUFORIA_KEY = "";
	
    /**
     * Log tag used by every Log call in this class.
     */
    public static final String APP_LOG_ID = "Standalone iPC";
    public static final String UNZIPTEMPFOLDER = "unzipTemp";

    public static final String LOADINGFONTNAME = "";

    //App file/folder names and urls
    public static final String CONFIGURL="https://www.appconfig.example/config_app_v2.json";
    /**
     * Folder and file names for on-device storage; this class only declares them.
     */
    public static final String DOCUMENTFOLDER = "ipc";
    public static final String WSCACHEDIR = "WSCACHE";
    public static final String CONFIGFILENAME = "config.json";
    public static final String PACKAGEFILENAME = "package.zip";
    public static final String PACKAGEINITIALFILENAME = "index.html";
    public static final String ISSUEJSONFOLDER = "issues";
    public static final String ISSUEJSONFILENAME = "Issue.json";

    /**
     * Holds the task started last so that onDestroy can cancel it; each new task started by
     * executeNextState replaces it.
     */
    public AsyncTask currentTask;

    // Project Number
    public static final String SENDER_ID = "YOUR_SENDER_ID";

    public static final boolean LOCK_ROTATION = true;

    /**
     * Latest instance passed to setActivity; the tasks below reach the activity through this field
     * rather than their outer instance.
     */
    protected static MainActivity activity;

    /**
     * Current step of the startup sequence. Each case in executeNextState sets the following state
     * before its work, so the next call, or a task's callback, goes to the next step; it stays
     * null until starting sets stateInit.
     */
    protected mState mCurrentState;
    public static Typeface loadingTypeface;
    /**
     * States of the startup sequence, in the order they normally run. stateLaunchingPlayer and
     * stateNotificationContentOpens have no case in executeNextState; the latter is checked in
     * onWindowFocusChanged.
     */
    protected enum mState
    {
        stateInit,
        stateDownloadingConfig,
        stateReadingConfig,
        stateCheckingUrlType,
        stateDownloadingPackage,
        stateLaunchingPlayer,
        stateGeneralError,
        stateNotificationContentOpens
    };

    /**
     * Taken from the launch intent's "url" extra. When it is non-empty at the config-reading step,
     * the content opens in BlankActivity instead of the package path. displayNotificationContent
     * sets it back to null so the next run takes the normal path.
     */
    protected String mInputUrl;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String CIPHER_KEY = "YOUR_16BYTE_KEY_";			// 16 Bytes
    public final static String PREFS_NAME = "StandalonePrefs";
    public static final String PREFS_NOTIFICATIONS = "NotificationsPreferences";
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public static MainActivity getActivity () { return activity; }

    /**
     * The cast throws ClassCastException if the argument is not a MainActivity.
     */
    public static void setActivity (Activity incomingActivity)
    {
       MainActivity.activity = (MainActivity) incomingActivity;
    }

    //////////////
    // GCM
    private boolean checkPlayServices()
    {
        // Returns true only when Google Play services report SUCCESS. On a recoverable error it
        // shows the system's resolution dialog, and on any other error it closes this activity;
        // both cases return false.
        boolean ret = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else
            {
                Log.i(APP_LOG_ID, "This device is not supported.");
                finish();
            }
            ret = false;
        }
        return ret;
    }
    //////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered before startApp so that tasks started during the sequence can call back into
        // this instance.
        setActivity(this);

        // Read intent params
        mInputUrl = this.getIntent().getStringExtra("url");

        // Spins the loading image while the steps run.
        ImageView iv = (ImageView) findViewById(R.id.loadingImage);
        final Animation ra = AnimationUtils.loadAnimation(this, R.anim.loading_rotation);
        iv.startAnimation(ra);

        //////////////
        // Now call main task
        startApp ();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the keep-screen-on flag set in stateInit. Cancelling the task means AsyncTask
        // skips onPostExecute, so executeNextState is not driven on a destroyed activity.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(currentTask != null)
            currentTask.cancel(true);
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // displayNotificationContent leaves this activity open in this state. When the user
            // comes back from BlankActivity and focus returns, the whole sequence restarts, and
            // because mInputUrl was cleared it takes the normal package path.
            if (mCurrentState == mState.stateNotificationContentOpens)
            {
                startApp ();
            }
        }
    }
    //////////////
    //* Main task ************************
    /*
    * Main task is :
    *			Download configuration
    			Read configuration
                Check url type
                Download Package or open url online
	            Start player

	 Each task happens one after another. Next can only be triggered if previous is finished.
	 */
    //////////////
    protected void startApp ()
    {
        // All starts go through starting.
        starting();
    }

    protected void startingWithUrl (String pInputUrl)
    {
    }

    /////////////
    //********** Main task ********//
    // Starting loading process

    protected void starting()
    {
        // Prepares the DatasManager singleton before the first step runs.
        DatasManager mgr;
        mgr = DatasManager.getInstance(this);
        String config = null;

        // Try to load previous valid configuration file
        config = Helper.readStringSettings ("CONFIG");
        if (config != null)
        {
            try
            {
                mgr.configurationJson = new JSONObject (config);
            } catch (Exception ex)
            {

            }
        }
        Log.d(APP_LOG_ID, "Start loading");
        // A "LastMainUrl" is saved only after content has been launched once, so the working
        // folder is created only when no launch has been recorded.
        String lastMainUrl = Helper.readStringSettings("LastMainUrl");

        // Starts configuration download
        mCurrentState = mState.stateInit;

        if ((lastMainUrl == null) || (lastMainUrl.length() < 1))
            mgr.createWorkingFolder();

        // Enters the state machine at stateInit with no data.
        this.executeNextState(null);
    }

    /////////////
    //* Main task ************************
	/*
	 Class DownloadConfigTask
	 - onPostExec
	 	- executeNextState => next step

	 Class DownloadPackageTask
	 - onPostExec
         - executeNextState => next step

	 */
    protected void updateStatusLabel(String pText)
    {
        // Does nothing if the layout has no status label.
        TextView textView = (TextView)findViewById(R.id.statusLabel);
        if (textView != null)
            textView.setText (pText);
    }

    protected void updateProgress (int pProgress)
    {
        ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
        if (progress != null)
        {
            // A negative value, such as the -1 sent by stateInit, switches the bar to an
            // indeterminate spinner. Any other value is read as a percentage out of 100, so 45
            // draws the bar 45% full.
            if (pProgress < 0)
                progress.setIndeterminate(true);
            else
            {
                progress.setIndeterminate(false);
                progress.setMax(100);
                progress.setProgress(pProgress);
            }
        }
    }

    /////////////
    // executeNextState

    public void executeNextState(Object data)
    {
        // Runs one step of the sequence. Synchronous steps call this method again directly, and
        // asynchronous steps return and are resumed by their task's onPostExecute with data: null
        // for the configuration task and a Hashtable for the URL and package tasks.
        try
        {
            switch (mCurrentState)
            {
                //////////////////////
                case stateInit:
                    updateProgress (-1);
                    // Keeps the screen on during downloads; every launch path and onDestroy clears
                    // this flag again.
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    updateStatusLabel (this.getResources().getString(R.string.MAIN_CONFIG_DOWNLOAD));
                    // Set before the task starts so that DownloadConfigTask's callback lands in
                    // the stateDownloadingConfig case.
                    mCurrentState = mState.stateDownloadingConfig;
                    if (Helper.isOnline() == true)
                    {
                        currentTask = new DownloadConfigTask().execute();
                    }
                    else
                    {
                        // When offline, the sequence continues only with the configuration
                        // restored in starting.
                        DatasManager mgr = DatasManager.getInstance(this);
                        if (mgr.configurationJson == null) // no config: can't go farther
                        {
                            mCurrentState = mState.stateGeneralError;
                            this.executeNextState(null);
                        }
                        else
                        {
                            mCurrentState = mState.stateReadingConfig;
                            this.executeNextState(null);
                        }
                    }
                    break;
                //////////////////////
                case stateDownloadingConfig:
                {
                    // Step 2
                    mCurrentState = mState.stateReadingConfig;
                    updateStatusLabel (this.getResources().getString(R.string.MAIN_CONFIG_READ));
                    DatasManager mgr = DatasManager.getInstance(this);
                    // Runs on the UI thread, then moves straight to stateReadingConfig.
                    mgr.readConfigurationFile();

                    this.executeNextState(null);
                    break;
                }
                case stateReadingConfig:
                {
                    String wsUrl;

                    // Step 3 and 4
                    mCurrentState = mState.stateDownloadingPackage;
                    updateStatusLabel (this.getResources().getString(R.string.MAIN_PACKAGE_DOWNLOAD));

                    // Without a configuration nothing later can run, so this reports an error.
                    if (DatasManager.getInstance(this).configurationJson == null)
                    {
                        mCurrentState = mState.stateGeneralError;
                        this.executeNextState(null);
                        break;
                    }
                    // WS_URL and STATS_URL are optional. Each is stored in settings and in the
                    // manager only when present and non-empty, so a missing key keeps the values
                    // from earlier runs.
                    wsUrl = DatasManager.getInstance(this).configurationJson.optString("WS_URL", null);
                    if ((wsUrl != null) && (wsUrl.length() > 0))
                    {
                        Helper.saveStringSettings("WS_URL", wsUrl);
                        DatasManager.getInstance(this).wsUrl = wsUrl;
                    }
                    String statsUrl = DatasManager.getInstance(this).configurationJson.optString("STATS_URL", null);
                    if ((statsUrl != null) && (statsUrl.length() > 0))
                    {
                        Helper.saveStringSettings("STATS_URL", statsUrl);
                        DatasManager.getInstance(this).statsUrl = statsUrl;
                    }
                    ///////////////
                    // Check intent params
                    boolean loadFromIntent = false;

                    // The intent URL is used only when the Play services check passes; otherwise
                    // the normal URL check runs.
                    if (checkPlayServices())
                    {
                        if (mInputUrl != null)
                        {
                            if (mInputUrl.length() > 0)
                            {
                                if (DatasManager.getInstance(this).configurationJson != null)
                                {
                                    // Display content in player
                                    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    displayNotificationContent(mInputUrl);
                                    loadFromIntent = true;
                                }
                            }
                        }
                    }
                    ///////////////
                    if (loadFromIntent == false)
                    {
                        // Set before the task so that CheckUrlTask's result is handled by the
                        // stateCheckingUrlType case.
                        mCurrentState = mState.stateCheckingUrlType;
                        currentTask = new CheckUrlTask().execute();
                    }
                    break;
                }
                //////////////////////
                case stateCheckingUrlType:
                {
                    // Result of CheckUrlTask, holding the "url" and "urlType" keys.
                    Hashtable<String, String> params = (Hashtable<String, String>) data;
                    updateStatusLabel (this.getResources().getString(R.string.MAIN_PACKAGE_DOWNLOAD));

                    String packageUrl = params.get("url");
                    String urlType = params.get("urlType");

                    // The two zip types are downloaded and unpacked, while a standard URL is
                    // opened online in the player.
                    switch (urlType)
                    {
                        case DatasManager.URL_TYPE_IPCZIP:
                        case DatasManager.URL_TYPE_EXTERNALZIP:
                            mCurrentState = mState.stateDownloadingPackage;
                            currentTask = new DownloadPackageTask().execute(packageUrl);
                            break;
                        case DatasManager.URL_TYPE_STANDARDURL:
                            // Online content cannot load offline, so this shows an error and
                            // resets to stateInit without retrying.
                            if (Helper.isOnline() == false)
                            {
                                updateStatusLabel(this.getResources().getString(R.string.MAIN_ERROR));
                                mCurrentState = mState.stateInit;
                            }
                            else
                            {
                                // Go to online loading
                                Helper.saveStringSettings("LastMainUrl", packageUrl);
                                // Saved as LastMainUrl first, so the next starting call skips
                                // creating the working folder.
                                mCurrentState = mState.stateLaunchingPlayer;
                                updateStatusLabel (this.getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));
                                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                displayPlayer(null, packageUrl);
                            }
                            break;
                    }

                    break;
                }
                //////////////////////
                case stateDownloadingPackage:
                    {
                    // DownloadPackageTask delivers null when the download fails.
                    if (data == null)
                    {
                        mCurrentState = mState.stateGeneralError;
                        this.executeNextState(null);
                        break;
                    }

                    // success
                    Hashtable<String, String> params = (Hashtable)data;
                    // issueId tells PlayerActivity which downloaded issue to show.
                    String issueId = params.get("issueId");

                    String packageUrl =  DatasManager.getInstance(this).getRootPackageUrl ();
                    // Recording the root package URL marks that content has been launched, which
                    // starting checks on the next run.
                    Helper.saveStringSettings("LastMainUrl", packageUrl);

                    updateStatusLabel (this.getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));
                    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // No URL is passed, so the player works from issueId alone.
                    displayPlayer(issueId, null);
                    break;
                    //  end of stateDownloadingPackage
                    }
                //////////////////////
                case stateGeneralError:
                {
                    DatasManager mgr = DatasManager.getInstance(this);
                    // A reason recorded by the manager is shown once and then cleared so it is not
                    // shown again later.
                    if (mgr.lastErrorReason != null)
                    {
                        updateStatusLabel (mgr.lastErrorReason);
                        mgr.lastErrorReason = null;
                    }
                    else
                        updateStatusLabel (this.getResources().getString(R.string.MAIN_ERROR));

                    // Resets the sequence so that a later startApp call begins again from the
                    // start.
                    mCurrentState = mState.stateInit;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception in a step, such as a bad cast of data or an unexpected result, is
            // logged and shown as the generic error, and the sequence resets to stateInit.
            Log.d(APP_LOG_ID, "Main task error: " + ex.getMessage());
            updateStatusLabel(this.getResources().getString(R.string.MAIN_ERROR));
            mCurrentState = mState.stateInit;
        }
    }
    //end executeNextState

    //////////////
    // displayPlayer
    public void displayPlayer(String issueId, String localUrl)
    {
        // Both calls to overridePendingTransition(0, 0) turn off the screen-change animation.
        this.overridePendingTransition(0, 0);
        Intent i = new Intent(getApplicationContext(), PlayerActivity.class);
        // Either extra may be null: the package path passes only issueId, and the online path
        // passes only issueUrl.
        i.putExtra("issueId", issueId);
        i.putExtra("issueUrl", localUrl);

        // Finishing first removes the splash from the back stack, so pressing back in the player
        // does not return here.
        finish();
        startActivity(i);
        this.overridePendingTransition(0, 0);
    }

    // displayNotificationContent
    public void displayNotificationContent (String url)
    {
        // startApp runs again once this window regains focus
        mCurrentState = mState.stateNotificationContentOpens;

        // This activity is not finished here, so it regains focus when BlankActivity closes, which
        // triggers the restart in onWindowFocusChanged.
        this.overridePendingTransition(0, 0);
        Intent i = new Intent(getApplicationContext(), BlankActivity.class);
        i.putExtra("targetUrl", url);
        i.putExtra("fullscreenMode", false);
        // Cleared so that the restart does not open the same URL again.
        this.mInputUrl = null;

        startActivity(i);
        this.overridePendingTransition(0, 0);
    }

    //////////////////////
    // DownloadPackageTask
    public class DownloadPackageTask extends AsyncTask<String, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress
    {
        @Override
        protected Hashtable<String, String> doInBackground(String... param)
        {
            // executeNextState passes exactly one URL.
            String pkgUrl = param[0];
            // Runs off the UI thread and passes the task itself as IAsyncTaskWithProgress; a null
            // return is handled as a failure in stateDownloadingPackage.
            return DatasManager.getInstance(MainActivity.getActivity()).downloadPackageWithUrl(pkgUrl, this);
        }

        @Override
        public void onProgressUpdate(Integer... progress)
        {
            // Runs on the UI thread; the value is read as a percentage by updateProgress.
            updateProgress (progress[0]);
        }

        @Override
        protected void onPostExecute(Hashtable<String, String> result)
        {
            // Uses the registered activity rather than the outer instance.
            MainActivity.getActivity().executeNextState(result);
        }
    }

    //////////////////////
    // CheckUrlTask
    public class CheckUrlTask extends AsyncTask<Void, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress
    {
        @Override
        protected Hashtable<String, String> doInBackground(Void... param)
        {
            // Looks up the root package URL and classifies it off the UI thread.
            String packageUrl = DatasManager.getInstance(MainActivity.getActivity()).getRootPackageUrl();
            return DatasManager.getInstance(MainActivity.getActivity()).checkUrlType(packageUrl);
        }

        @Override
        public void onProgressUpdate(Integer... progress)
        {
            updateProgress (progress[0]);
        }

        @Override
        protected void onPostExecute(Hashtable<String, String> result)
        {
            // Its result is handled by the stateCheckingUrlType case.
            MainActivity.getActivity().executeNextState(result);
        }
    }

    //////////////////////
    // DownloadConfigTask

    public class DownloadConfigTask extends AsyncTask<Void, Integer, Integer> implements IAsyncTaskWithProgress
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            // The download's outcome stays in the manager's state; the returned 0 is never read.
            DatasManager.getInstance(MainActivity.getActivity()).downloadConfigurationFile ();
            return 0;
        }

        @Override
        public void onProgressUpdate(Integer... progress)
        {
            updateProgress (progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Passes null, since stateDownloadingConfig reads the configuration from the manager.
            MainActivity.getActivity().executeNextState(null);
        }
    }
}
