/*
 * Stand-in for Facebook posting (SDK 3.x HttpMethod), for runs here: only the method the project
 * uses.
 */
package com.facebook;

public enum HttpMethod
{
	/**
	 * The SDK also has GET and DELETE.
	 */
	POST
}
