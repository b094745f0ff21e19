/*
 * Stand-in for Google Analytics v2 (EasyTracker), which cannot be had here: only the members the
 * project calls; it keeps the context and logs what it would track.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker
{
	private static final EasyTracker oInstance = new EasyTracker();
	private static final Tracker oTracker = new Tracker();

	private Context oContext;

	public static EasyTracker getInstance()
	{
		return oInstance;
	}

	public static Tracker getTracker()
	{
		return oTracker;
	}

	public void setContext(Context oContext)
	{
		this.oContext = oContext;
		Log.d("tracking for " + oContext.getPackageName());
	}
}
