/*
 * Stand-in for Facebook posting (SDK 3.x Request), for runs here where Facebook cannot be reached:
 * only the members the project calls. A photo post with an open session is accepted, logged with
 * its size and caption and kept (getLastPost) for the caller to read; the callback comes on the
 * main thread, as from the SDK.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixmeno.lib.utils.Log;

public class Request
{
	private static Bundle oLastPost = null;

	private Session oSession;
	private String sGraphPath;
	private Bundle oParameters;
	private Callback oCallback;

	public interface Callback
	{
		void onCompleted(Response oResponse);
	}

	/**
	 * eMethod is ignored here. The SDK sends the request with that HTTP method.
	 */
	public Request(Session oSession, String sGraphPath, Bundle oParameters, HttpMethod eMethod, Callback oCallback)
	{
		this.oSession = oSession;
		this.sGraphPath = sGraphPath;
		this.oParameters = oParameters;
		this.oCallback = oCallback;
	}

	/** последний принятый пост (picture, message) или null */
	public static Bundle getLastPost()
	{
		return oLastPost;
	}

	public void executeAsync()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Response oResponse = execute();
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						if (oCallback != null) oCallback.onCompleted(oResponse);
					}
				});
			}
		}, "facebook stand-in").start();
	}

	private Response execute()
	{
		byte[] vPicture = oParameters.getByteArray("picture");
		if (oSession == null || !oSession.isOpened())
		{
			return new Response(new FacebookRequestError("session is not open"));
		}
		if (vPicture == null || vPicture.length == 0)
		{
			return new Response(new FacebookRequestError("no picture"));
		}
		Log.d("facebook stand-in: " + sGraphPath + " accepted " + vPicture.length + " bytes, message: " + oParameters.getString("message"));
		oLastPost = new Bundle(oParameters);
		return new Response(null);
	}
}
