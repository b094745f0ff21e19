/*
 * Stand-in for Facebook sign-in (SDK 3.x SessionState), for runs here: only the states the
 * stand-in Session passes through.
 */
package com.facebook;

public enum SessionState
{
	CREATED,
	OPENED
}
