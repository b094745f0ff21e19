/*
 * Stand-in for Facebook posting (SDK 3.x FacebookRequestError), for runs here: why a request was
 * refused.
 */
package com.facebook;

public class FacebookRequestError
{
	private String sErrorMessage;

	FacebookRequestError(String sErrorMessage)
	{
		this.sErrorMessage = sErrorMessage;
	}

	public String getErrorMessage()
	{
		return sErrorMessage;
	}
}
