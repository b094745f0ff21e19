package com.ixmeno.lib.utils;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Общие настройки системы в пределах нашего приложения 
 *
 */
public class SettingsCommon
{
	public enum EServicePresenceType {SPT_UNKNOWN, SPT_ON_DEMAND, SPT_PERSISTENT};
	public enum EConnectionPresenceType {CPT_UNKNOWN, CPT_ON_DEMAND, CPT_PERSISTENT};
	public enum EPingPresenceType {PPT_UNKNOWN, PPT_PRESENT, PPT_NOT_PINGING};
	
	/** версия сервиса */
	public static final int SERVICE_VERSION = 2;

	/** версия дисклаймера */
	public static final int DISCLAIMER_VERSION = 1;
	
	/** версия начальных настроек */
	public static final int FIRST_SETTINGS_VERSION = 1;

	/** Log tag to write in logs */
	public static String LOG_TAG = null;
	
	/** Application identifier, passed to Intents.setIntents */
	public static String IDENT_APP = null;

	/** Platform of the device */
	public static String IDENT_PLATFORM = null;

	public static Intent updateIntent = null;

	public static Class<?> cServiceClass = null;
	
	/** нужен ли On-Demand сервис или Persistent сервис */
	public static EServicePresenceType eServicePresenceType = EServicePresenceType.SPT_UNKNOWN;
	
	/** Нужно ли соединение по требованию или постоянное соединение */
	public static EConnectionPresenceType eConnectionPresenceType = EConnectionPresenceType.CPT_UNKNOWN;
	
	/** Нужно ли пинговать серверы приложения */
	public static EPingPresenceType ePingPresenceType = EPingPresenceType.PPT_UNKNOWN;
	
	/** SERVER_ADDR */
	public static AtomicReference<String> SERVER_ADDR = new AtomicReference<String>("");
	
	/** SERVER_PORT */
	public static AtomicInteger SERVER_PORT = new AtomicInteger(-2);
	
	public static boolean toLog = false;

	/** use Google analytics */
	public static boolean bUseGoogleAnalytics = false;
	
	/** куплено отключение рекламы */
	public static boolean bNoAdvPurchased = false;
	
	/** показывать ли при установке дисклаймер */
	public static boolean bShowDisclaimer = false;
	
	/** класс, отображающий дисклаймер */
	public static Class<?> cDisclaimerClass = null;
	
	/** Максимальное число байтов пакета, передаваемого между приложением и сервисом */
	public static int CLIENT_SIDE_PACKET_LIMIT = 1024*1024;
	
	/** Размер очереди на чтение/запись */
	public static int READ_QUEUE_SIZE = 30;
	
	/** Interval between pings */
	public static AtomicLong PING_INTERVAL = new AtomicLong(30_000);
	
	/** время кэширования. */
	public static int CACHE_EXPIRE_TIME = 259200; //3 days
	
	public static int IMAGE_MAXIMUM_X = 800;

	public static int IMAGE_MAXIMUM_Y = 600;
	
	
	/**
	 * Проверка входных параметров
	 */
	public static void checkSettings() throws Error
	{
		check(LOG_TAG, "LOG_TAG");
		check(IDENT_APP, "IDENT_APP");
		check(IDENT_PLATFORM, "IDENT_PLATFORM");
		check(updateIntent, "updateIntent");
		check(cServiceClass, "cServiceClass");
		check(eServicePresenceType, "eServicePresenceType");
		check(eConnectionPresenceType, "eConnectionPresenceType");
		check(SERVER_ADDR, "SERVER_ADDR");
		check(SERVER_PORT, "SERVER_PORT");
		check(ePingPresenceType, "ePingPresenceType");
		
		// cDisclaimerClass is required only when the disclaimer is shown.
		if (bShowDisclaimer)
		{
			check(cDisclaimerClass, "cDisclaimerClass");
		}

		Intents.setIntents(IDENT_APP);
	
	}
	
	private static void check(String sString, String sMessage)
	{
		if (sString == null) throw new Error("SettingsCommon not set: "+sMessage);
	}
	
	private static void check(AtomicReference<String> sString, String sMessage)
	{
		if (sString.get().equals("")) throw new Error("SettingsCommon not set: "+sMessage);
	}
	
	private static void check(int nInt, String sMessage)
	{
		if (nInt == -2) throw new Error("SettingsCommon not set: "+sMessage);
	}
	
	private static void check(AtomicInteger nInt, String sMessage)
	{
		if (nInt.get() == -2) throw new Error("SettingsCommon not set: "+sMessage);
	}
	
	private static void check(Class<?> cClass, String sMessage)
	{
		if (cClass == null) throw new Error("SettingsCommon not set: "+sMessage);
	}
	
	private static void check(Intent oIntent, String sMessage)
	{
		if (oIntent == null) throw new Error("SettingsCommon not set: "+sMessage);
	}

	/**
	 * Each UNKNOWN enum value counts as "not set", so every presence type must be chosen
	 * explicitly.
	 */
	private static void check(EServicePresenceType eType, String sMessage)
	{
		if (eType == EServicePresenceType.SPT_UNKNOWN) throw new Error("SettingsCommon not set: "+sMessage);
	}
	
	private static void check(EConnectionPresenceType eType, String sMessage)
	{
		if (eType == EConnectionPresenceType.CPT_UNKNOWN) throw new Error("SettingsCommon not set: "+sMessage);
	}
	
	private static void check(EPingPresenceType eType, String sMessage)
	{
		if (eType == EPingPresenceType.PPT_UNKNOWN) throw new Error("SettingsCommon not set: "+sMessage);
	}

	
}
