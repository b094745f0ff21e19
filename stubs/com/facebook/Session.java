/*
 * Stand-in for Facebook sign-in (SDK 3.x Session), for runs here where Facebook cannot be reached:
 * only the members the project calls. Sign-in always succeeds for a stand-in user; the callback
 * comes on the main thread, as from the SDK.
 */
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixmeno.lib.utils.Log;

public class Session
{
	private static final String STAND_IN_USER = "stand-in user";

	private SessionState eState = SessionState.CREATED;

	public interface StatusCallback
	{
		void call(Session oSession, SessionState eState, Exception oException);
	}

	/**
	 * Always opens, ignoring bAllowLoginUI. The SDK may show a login screen or fail.
	 */
	public static Session openActiveSession(Activity oActivity, boolean bAllowLoginUI, final StatusCallback oCallback)
	{
		final Session oSession = new Session();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				oSession.eState = SessionState.OPENED;
				Log.d("facebook stand-in: signed in as " + STAND_IN_USER);
				oCallback.call(oSession, oSession.eState, null);
			}
		});
		return oSession;
	}

	public boolean isOpened()
	{
		return eState == SessionState.OPENED;
	}
}
