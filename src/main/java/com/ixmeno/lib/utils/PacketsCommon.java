package com.ixmeno.lib.utils;

import android.content.Context;

import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Общие пакеты библиотеки: приветствие, отчёт о падении, повтор надёжных пакетов, запрос картинок
 */
public class PacketsCommon extends PacketsBase
{
	/**
	 * Приветствие при соединении (не надёжный пакет)
	 * @param sConnection тип связи (ConnectionUnit.getCurrentConnection)
	 */
	public static void sendHello(IIxmenoService oService, Context oContext, SimpleDataCommon oSimpleData, String sConnection)
	{
		JSONObject oPacket = getNewPacket("hello");
		try
		{
			// If the version can't be read, hello still goes out with version 0.
			int nVersion = 0;
			try
			{
				nVersion = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionCode;
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}
			oPacket.put("uid", oSimpleData.getUid());
			oPacket.put("hid", oSimpleData.getHid());
			oPacket.put("app", SettingsCommon.IDENT_APP);
			oPacket.put("platform", SettingsCommon.IDENT_PLATFORM);
			oPacket.put("ver", nVersion);
			oPacket.put("service_ver", SettingsCommon.SERVICE_VERSION);
			oPacket.put("connection", sConnection);
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
		sendJson(oService, new Message(oPacket, (short) Message.EPacketType.PT_JSON.ordinal(), (byte) 0));
	}

	/**
	 * Стек падения (надёжный пакет)
	 */
	public static void sendLogCrash(IIxmenoService oService, String sCrash)
	{
		JSONObject oPacket = getNewPacket("log crash");
		try
		{
			oPacket.put("crash", sCrash);
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
		// The service is used for the request number before sendJson checks it, so it must be
		// non-null here.
		sendJson(oService, new Message(oPacket, (short) Message.EPacketType.PT_JSON.ordinal(), oService.getNextSafePacketNumber()));
	}

	/**
	 * Повторная отправка всех сохранённых надёжных пакетов
	 */
	public static void resendSafePackets(IIxmenoService oService, Context oContext)
	{
		// Rows come back in request number order (id is the rowid), not in the order they were
		// saved. Each keeps its original number.
		ArrayList<Message> oList = PacketsSafeDB.getInstance(oContext).getAll();
		Log.d("resend safe packets: " + oList.size());
		for (int ii = 0; ii < oList.size(); ii++)
		{
			oService.sendPacket(oList.get(ii));
		}
	}

	/**
	 * Запрос картинок у сервера по их JSON
	 */
	public static void sendFileGetImages(IIxmenoService oService, ImageCollection oImages)
	{
		JSONObject oPacket = getNewPacket("file get images");
		try
		{
			JSONArray oArr = new JSONArray();
			// An empty collection still sends the request, with an empty "images" array.
			for (int ii = 0; ii < oImages.size(); ii++)
			{
				oArr.put(oImages.get(ii).getJson());
			}
			oPacket.put("images", oArr);
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
		sendJson(oService, new Message(oPacket, (short) Message.EPacketType.PT_JSON.ordinal(), (byte) 0));
	}
}
