/*
 * Stand-in for Facebook posting (SDK 3.x Response), for runs here: the request's outcome.
 */
package com.facebook;

public class Response
{
	private FacebookRequestError oError;

	Response(FacebookRequestError oError)
	{
		this.oError = oError;
	}

	public FacebookRequestError getError()
	{
		return oError;
	}
}
