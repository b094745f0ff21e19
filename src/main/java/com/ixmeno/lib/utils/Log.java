package com.ixmeno.lib.utils;

/**
 * Журнал приложения: пишет в android.util.Log под тегом SettingsCommon.LOG_TAG,
 * только когда включено SettingsCommon.toLog
 */
public class Log
{
	public static void d(String sMessage)
	{
		// String.valueOf turns a null message into "null", which android.util.Log would not
		// accept.
		if (SettingsCommon.toLog) android.util.Log.d(SettingsCommon.LOG_TAG, String.valueOf(sMessage));
	}

	public static void e(String sMessage)
	{
		if (SettingsCommon.toLog) android.util.Log.e(SettingsCommon.LOG_TAG, String.valueOf(sMessage));
	}

	public static void i(String sMessage)
	{
		if (SettingsCommon.toLog) android.util.Log.i(SettingsCommon.LOG_TAG, String.valueOf(sMessage));
	}

	public static void v(String sMessage)
	{
		if (SettingsCommon.toLog) android.util.Log.v(SettingsCommon.LOG_TAG, String.valueOf(sMessage));
	}

	/**
	 * Пишет в журнал стек текущего вызова
	 */
	public static void vStackTrace()
	{
		// The new Throwable captures the stack here, so this method is the top frame.
		if (SettingsCommon.toLog) android.util.Log.v(SettingsCommon.LOG_TAG, android.util.Log.getStackTraceString(new Throwable()));
	}
}
