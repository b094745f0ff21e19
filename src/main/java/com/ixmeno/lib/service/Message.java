package com.ixmeno.lib.service;

import com.ixmeno.lib.files.FileBase;

import org.json.JSONObject;

/**
 * Пакет, которым обмениваются приложение, сервис и сервер
 */
public class Message
{
	/**
	 * Тип пакета; порядковый номер передаётся в конструктор как short
	 */
	public enum EPacketType
	{
		PT_JSON,
		PT_FILE,
		PT_PING
	}

	/** имя пакета (поле "name" в JSON) */
	public String sPacketName;
	/** сам пакет */
	public JSONObject oPacket;
	/** номер надёжного пакета; 0 - пакет не хранится для повторной отправки */
	public byte nRequestId;
	public EPacketType eType;
	/** ключ файла для файлового пакета */
	public String sKey;
	/** содержимое файла для файлового пакета */
	public byte[] vData;

	/**
	 * @param oPacket пакет, имя берётся из его поля "name"
	 * @param nType порядковый номер EPacketType (0 - JSON)
	 * @param nRequestId номер надёжного пакета или 0
	 */
	public Message(JSONObject oPacket, short nType, byte nRequestId)
	{
		this.oPacket = oPacket;
		// An ordinal outside 0..2 throws ArrayIndexOutOfBoundsException.
		this.eType = EPacketType.values()[nType];
		this.nRequestId = nRequestId;
		// oPacket must not be null. A packet without "name" gets an empty name.
		this.sPacketName = oPacket.optString("name", "");
	}

	/**
	 * Файловый пакет: ключ и содержимое файла
	 * @param oFile файл с данными
	 * @param nRequestId номер надёжного пакета или 0
	 */
	public Message(FileBase oFile, byte nRequestId)
	{
		// getJson supplies the JSON part; the key and bytes travel alongside it.
		this(oFile.getJson(), (short) EPacketType.PT_FILE.ordinal(), nRequestId);
		this.sKey = oFile.getKey();
		this.vData = oFile.getData();
	}
}
