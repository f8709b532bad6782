/*
 * Turns StatsMessage objects into query strings and hands each one to EncryptedPostIntent as a
 * service intent aimed at the configured stats URL. Nothing is sent unless stats were switched on
 * at construction. The device id and an IP value are appended to every message, and the most
 * recent message sent is kept.
 */
package com.solrenor.fimtrial.Stats;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.solrenor.fimtrial.Helpers.Helper;
import com.solrenor.fimtrial.MainActivity;

public class StatsEngine
{
    public static final String TAG = "RIPS_SATS";

    private String mUserId;

    private String mUserIp;

    private String mStatsUrl;

    private Activity mParentActivity;

    private boolean mStatsAreActivated = false;

    public boolean storeElementsAutostartedStats = false;

    private StatsMessage mLastMessage;

    public StatsEngine(Activity parentActivity, String statsUrl, boolean statsAreActivated,
            boolean storeElementsAutostartedStats)
    {
        if (parentActivity != null)
        {
            // With a null activity, mUserId stays null and is appended as "null". startService
            // then fails and the error is logged.
            mUserId = Helper.getDeviceUniqueId(parentActivity);
        }
        // Fixed at "0" here and sent under both ipAdress and USERIP.
        mUserIp = "0";
        mStatsUrl = statsUrl;
        mParentActivity = parentActivity;
        mStatsAreActivated = statsAreActivated;
        this.storeElementsAutostartedStats = storeElementsAutostartedStats;
    }

    public void transmitMessage(StatsMessage message, Boolean required)
    {
        // When stats are off, the message is dropped and mLastMessage is left unchanged.
        if (mStatsAreActivated)
        {
            mLastMessage = message;
            // Example: a message string ending "&comment=x" becomes
            // "...&comment=x&ipAdress=0&USERIP=0&USERID=" followed by the device id.
            String qs = mLastMessage.toString() + "&ipAdress=" + mUserIp + "&USERIP=" + mUserIp + "&USERID=" + mUserId;

            if (message.getType() == StatsMessage.TYPE_PAGE_DISPLAY)
            {
            }

            try
            {
                Intent msgIntent = new Intent(mParentActivity, EncryptedPostIntent.class);
                msgIntent.putExtra(EncryptedPostIntent.PARAM_IN_URL, mStatsUrl);
                msgIntent.putExtra(EncryptedPostIntent.PARAM_IN_QS, qs);
                msgIntent.putExtra(EncryptedPostIntent.PARAM_IN_REQUIRED, required);
                mParentActivity.startService(msgIntent);
            } catch (Exception e)
            {
                // Prefixing "" keeps the log call working when the exception has no message.
                Log.e(MainActivity.APP_LOG_ID, "" + e.getLocalizedMessage());
            }

        }
    }
}
