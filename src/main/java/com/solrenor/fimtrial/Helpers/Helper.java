/*
 * Static helpers that reach the app through MainActivity.getActivity(): a connectivity check,
 * string reads and writes in the private shared preferences named by MainActivity.PREFS_NAME, a
 * hex MD5 digest and the device's ANDROID_ID.
 */
package com.solrenor.fimtrial.Helpers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.solrenor.fimtrial.MainActivity;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Network state, the app's string settings, hashing and the device id.
 */
public class Helper {

	public static boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) MainActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public static String readStringSettings(String key)
	{
		return MainActivity.getActivity().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void saveStringSettings(String key, String value)
	{
		MainActivity.getActivity().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String MD5_Hash(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// BigInteger with signum 1 reads the digest as unsigned, and %032x pads with leading
			// zeros, so every hash is 32 hex digits even when the digest starts with a zero byte.
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (Exception e)
		{
			// Any failure in hashing or encoding gives null instead of an exception.
			return null;
		}
	}

	public static String getDeviceUniqueId(Activity activity)
	{
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
