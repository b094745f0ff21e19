package com.ixmeno.lib.utils;

/**
 * This class contains Application's intents strings
 * To append prefix to all intents call setIntents("AppName") function
 * preferebly as the first function of the Application
 *
 */
public class Intents
{
	public static String INTENT_PACKET_RECEIVED = ".intents.PACKET_RECEIVED";
	public static String INTENT_NOT_CONNECTED = ".intents.NOT_CONNECTED";
	public static String INTENT_CONNECTED = ".intents.CONNECTED";
	public static String INTENT_UPLOADING_PROGRESS = ".intents.UPLOADING_PROGRESS";
	public static String INTENT_ALARM_HOUR = ".intents.ALARM_HOUR";
	public static String INTENT_ALARM_FIFTEEN_MINUTES = ".intents.ALARM_FIFTEEN_MINUTES";
	
	
	/**
	 * Prepends the prefix each time it is called, so a second call doubles it. With "com.app",
	 * INTENT_CONNECTED becomes "com.app.intents.CONNECTED". Call it before any of these strings is
	 * read or registered.
	 */
	public static void setIntents(String sPrefix)
	{
		INTENT_PACKET_RECEIVED = sPrefix + INTENT_PACKET_RECEIVED;
		INTENT_NOT_CONNECTED = sPrefix + INTENT_NOT_CONNECTED;
		INTENT_CONNECTED = sPrefix + INTENT_CONNECTED;
		INTENT_UPLOADING_PROGRESS = sPrefix + INTENT_UPLOADING_PROGRESS;
		INTENT_ALARM_HOUR = sPrefix + INTENT_ALARM_HOUR;
		INTENT_ALARM_FIFTEEN_MINUTES = sPrefix + INTENT_ALARM_FIFTEEN_MINUTES;
	};
};
