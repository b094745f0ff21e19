package com.ixmeno.lib.utils;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;

import org.json.JSONObject;

/**
 * Основа пакетов: новый JSON-пакет с именем и отправка через сервис
 */
public class PacketsBase
{
	/**
	 * @param sName имя пакета (поле "name")
	 * @return пустой пакет с именем
	 */
	public static JSONObject getNewPacket(String sName)
	{
		JSONObject oPacket = new JSONObject();
		try
		{
			// With a null name the key stays absent, and Message then reads the name as "".
			oPacket.put("name", sName);
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
		return oPacket;
	}

	/**
	 * Отправка пакета через сервис; без сервиса пакет не уходит
	 */
	public static void sendJson(IIxmenoService oService, Message oMessage)
	{
		if (oService == null)
		{
			// The packet is dropped, not kept. oMessage must be non-null for this log line.
			Log.e("no service, packet not sent: " + oMessage.sPacketName);
			return;
		}
		oService.sendPacket(oMessage);
	}
}
