/*
 * Stand-in for Google Analytics v2 (Tracker), which cannot be had here: logs each event it is
 * given instead of sending it.
 */
package com.google.analytics.tracking.android;

public class Tracker
{
	/**
	 * Only logs the event. Analytics would send it.
	 */
	public void sendEvent(String sCategory, String sAction, String sLabel, Long nValue)
	{
		Log.d("event " + sCategory + "/" + sAction + "/" + sLabel + "/" + nValue);
	}
}
