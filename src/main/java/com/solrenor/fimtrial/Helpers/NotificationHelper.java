/*
 * Tracks push-notification registration and relays subscribe and unsubscribe requests to a web
 * service through WSHelper. The registration id and the versionCode it was saved under live in the
 * MainActivity.PREFS_NAME preferences. Per-issue subscription states live in
 * MainActivity.PREFS_NOTIFICATIONS, keyed by the issue id as a string. When the device is offline,
 * issue requests are recorded as pending states, and sendAllPendingNotificationsStatus later
 * replays them with the shared token field or, failing that, the stored registration id.
 */
package com.solrenor.fimtrial.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solrenor.fimtrial.MainActivity;

import java.util.Map;

public class NotificationHelper {
	
	//Notification status
	public final static int NOTIFICATION_STATUS_SUBSCRIBED					= 1;
	public final static int NOTIFICATION_STATUS_UNSUBSCRIBED				= 2;
	public final static int NOTIFICATION_STATUS_PENDING_SUBSCRIPTION		= 3;
	public final static int NOTIFICATION_STATUS_PENDING_UNSUBSCRIPTION		= 4;
	/**
	 * UNKNOWN is never written: storing it removes the issue's key, and reading an absent key
	 * returns it.
	 */
	public final static int NOTIFICATION_STATUS_UNKNOWN						= 5;
	
	/**
	 * Last token passed to any add/remove call; the pending resend reuses it, or the stored
	 * registration id when no call has set it yet in this process.
	 */
	public static String token;

    /**
     * Returns "" when no id is stored or when it was saved under a different versionCode, so an id
     * saved before an app update is treated as absent. Returns null if anything throws, including
     * when getGCMPreferences gave null.
     */
    public static String getRegistrationId(Context context) {
		try {
	        if (context == null) return "";
	
	        final SharedPreferences prefs = getGCMPreferences(context);
	
	         String registrationId = prefs.getString("resgistration_id", "");
	
	        if (registrationId.isEmpty()) {
	        	Log.i(MainActivity.APP_LOG_ID, "Registration not found.");
	            return "";
	        }	
	        
	        // Check if app was updated; if so, the stored registration ID is discarded.
	        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
	        int currentVersion = getAppVersion(context);
	        if (registeredVersion != currentVersion) {
	            Log.i(MainActivity.APP_LOG_ID, "App version changed.");
	            return "";
	        }
	
	        return registrationId;
		}
		catch(Exception e)
		{
			return null;
		}
    }

   	public static void storeRegistrationId(Context context, String regId) {
        // The id is written together with the current versionCode so that the version check in
        // getRegistrationId passes until the app is updated. A failure in getAppVersion propagates
        // here as a RuntimeException.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
    	Log.i(MainActivity.APP_LOG_ID, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("resgistration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

   	public static SharedPreferences getGCMPreferences(Context context) 
   	{	
   		// The context argument is not used: preferences come from the activity returned by
   		// MainActivity.getActivity(), and any exception yields null instead.
   		SharedPreferences prefs = null;

   		try
   		{
   			prefs = MainActivity.getActivity().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
   		}
   		catch(Exception e)
   		{
   			
   		}
   		return prefs;
    }
    
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked NameNotFoundException is wrapped in a RuntimeException, so callers have
            // no checked exception to handle.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    public static Boolean addNotificationWithToken(String deviceToken, String server)
	{
		// The token is recorded before validation, so even a rejected null or empty value replaces
		// the one that sendAllPendingNotificationsStatus would reuse.
		token = deviceToken;
    	if(deviceToken == null || deviceToken.length() < 1)
    	   return false;
    	
    	if(server == null || server.length() < 1)
    	   return false;
    	
    	boolean isOnline = Helper.isOnline();
    	if(!isOnline)
    	{
    		return false;
    	}
    	
    	// The whole query string is handed to WSHelper, which encrypts it before posting.
    	String qs = "m=ADD_DEVICE_NOTIF&deviceID=" + deviceToken + "&plateformId=2&applicationId=" + MainActivity.getActivity().getPackageName();

		String result = WSHelper.queryWebserviceWithQueryString(server, qs);
		
		// Only a body equal to "ok", ignoring case, counts as success. An empty result, which
		// WSHelper returns on errors or when offline with no cache, gives false.
		if(result != null && result.length() > 0 && result.equalsIgnoreCase("ok"))
			return true;
		else
			return false;
	}
    
    public static boolean removeNotificationWithToken(String deviceToken, String server)
	{
		token = deviceToken;
    	if(deviceToken == null || deviceToken.length() < 1)
    	   return false;
    	
    	if(server == null || server.length() < 1)
    	   return false;
    	
    	boolean isOnline = Helper.isOnline();
    	if(!isOnline)
    	{
    		return false;
    	}
    	
    	String qs = "m=REMOVE_DEVICE_NOTIF&deviceID=" + deviceToken + "&plateformId=2&applicationId=" + MainActivity.getActivity().getPackageName();

		String result = WSHelper.queryWebserviceWithQueryString(server, qs);
		
		if(result != null && result.length() > 0 && result.equalsIgnoreCase("ok"))
			return true;
		else
			return false;
	}
    
    public static boolean addNotificationForIssueId(String deviceToken, int issueId, String server)
	{
		token = deviceToken;
    	// Unlike the device methods, the token is not checked here. Offline, the issue is marked
    	// as pending subscription and false is returned. Online, only an "ok" reply marks it as
    	// subscribed, and any other reply leaves the stored status unchanged. For example, issue
    	// 42 requested offline stores key "42" with value 3 for a later replay.
    	if(server == null || server.length() < 1)
    	   return false;
    	
    	boolean isOnline = Helper.isOnline();
    	if(!isOnline)
    	{
    		//Store the pending status to send it later
    		NotificationHelper.updateNotificationStoredStatus(issueId, NOTIFICATION_STATUS_PENDING_SUBSCRIPTION);
    		
    		return false;
    	}
    	
    	String qs = "m=ADD_APP_NOTIF&deviceID=" + deviceToken + "&issueId=" + issueId + "&plateformId=2&applicationId=" + MainActivity.getActivity().getPackageName();

		String result = WSHelper.queryWebserviceWithQueryString(server, qs);
		
		if(result != null && result.length() > 0 && result.equalsIgnoreCase("ok"))
		{
			NotificationHelper.updateNotificationStoredStatus(issueId, NOTIFICATION_STATUS_SUBSCRIBED);
			return true;
		}
		
		else
		{
			return false;
		}
	}
    
    public static boolean removeNotificationForIssueId(String deviceToken, int issueId, String server, Boolean isADeletion)
	{
		token = deviceToken;
    	// isADeletion chooses the state after an "ok" reply: true removes the issue's key
    	// (UNKNOWN), and false stores UNSUBSCRIBED. Offline, the issue becomes pending
    	// unsubscription instead.
    	if(server == null || server.length() < 1)
    	   return false;
    	
    	boolean isOnline = Helper.isOnline();
    	if(!isOnline)
    	{
    		//Store the pending status to send it later
    		NotificationHelper.updateNotificationStoredStatus(issueId, NOTIFICATION_STATUS_PENDING_UNSUBSCRIPTION);
    		
    		return false;
    	}
    	
    	String qs = "m=REMOVE_APP_NOTIF&deviceID=" + deviceToken + "&issueId=" + issueId + "&plateformId=2&applicationId=" + MainActivity.getActivity().getPackageName();

		String result = WSHelper.queryWebserviceWithQueryString(server, qs);
		
		if(result != null && result.length() > 0 && result.equalsIgnoreCase("ok"))
		{
			if(isADeletion)
			{
				NotificationHelper.updateNotificationStoredStatus(issueId, NOTIFICATION_STATUS_UNKNOWN);
			}
			else
			{
				NotificationHelper.updateNotificationStoredStatus(issueId, NOTIFICATION_STATUS_UNSUBSCRIBED);
			}
			
			return true;
		}
		else
			return false;
	}
    
    public static void updateNotificationStoredStatus(int issueId, int statusId)
    {
    	SharedPreferences settings = MainActivity.getActivity().getSharedPreferences(MainActivity.PREFS_NOTIFICATIONS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	// Removing the key instead of storing 5 keeps stateless issues out of the getAll map that
    	// the resend loop walks.
    	if(statusId == NOTIFICATION_STATUS_UNKNOWN)
    	{
    		editor.remove(String.valueOf(issueId));
    	}
    	else
    	{
    		editor.putInt(String.valueOf(issueId), statusId);
    	}
    	//Commit new status
		editor.commit();
    }
    
    public static int getNotificationStoredStatus(int issueId)
    {
    	SharedPreferences settings = MainActivity.getActivity().getSharedPreferences(MainActivity.PREFS_NOTIFICATIONS, Context.MODE_PRIVATE);
    	
    	// An issue that was never stored, or was reset to UNKNOWN, reads as 5.
    	int status = settings.getInt(String.valueOf(issueId), NOTIFICATION_STATUS_UNKNOWN);
    	return status;
    }
    
    public static void sendAllPendingNotificationsStatus(String server)
    {
    	// Runs only when the device is online at the start and a non-empty token is available.
    	// Each pending issue goes through the same add or remove method, so a success overwrites
    	// its pending state, and a failed reply leaves it pending for the next call.
    	boolean isOnline = Helper.isOnline();
    	// The stored registration id is consulted only when no call in this process has set token.
    	// getRegistrationId may still give null or "", and the check below skips both.
    	if(token == null)
    		token = getRegistrationId(MainActivity.getActivity());
    	
    	if(isOnline && token != null && token.length() > 0)
    	{
    		SharedPreferences settings = MainActivity.getActivity().getSharedPreferences(MainActivity.PREFS_NOTIFICATIONS, Context.MODE_PRIVATE);
        	Map<String, ?> keys = settings.getAll();
        	
        	for(Map.Entry<String, ?> entry : keys.entrySet()) {
        	    
        		try
        		{
        			// The value is read through getInt rather than from the map. A non-int value
        			// throws ClassCastException and a non-numeric key makes parseInt throw, and
        			// both are caught below, so one bad entry is logged and the loop moves on.
        			int status = settings.getInt(String.valueOf(entry.getKey()), NOTIFICATION_STATUS_UNKNOWN);

        			if(status == NOTIFICATION_STATUS_PENDING_SUBSCRIPTION)
        			{
        				//Send notification to server
        				NotificationHelper.addNotificationForIssueId(token, Integer.parseInt(entry.getKey()), server);
        			}
        			else if(status == NOTIFICATION_STATUS_PENDING_UNSUBSCRIPTION)
        			{
        				// Passing false keeps the issue's key as UNSUBSCRIBED after success
        				// instead of deleting it.
        				NotificationHelper.removeNotificationForIssueId(token, Integer.parseInt(entry.getKey()), server, false);
        			}
        		}
        		catch(Exception e)
        		{
        			Log.e(MainActivity.APP_LOG_ID, "Error with pending notification status: " + entry.getKey());
        		}
        	    
        	} 

    	}
    }
    
}
