/*
 * Stand-in for Google Analytics v2 (its Log), which cannot be had here: writes to the Android log.
 */
package com.google.analytics.tracking.android;

public class Log
{
	private static final String LOG_TAG = "GAV2";

	public static void d(String sMessage)
	{
		android.util.Log.d(LOG_TAG, String.valueOf(sMessage));
	}
}
