package com.ixmeno.lib.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmeno.lib.service.Message;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Хранилище надёжных пакетов: пакет с номером запроса лежит здесь, пока сервер не ответит
 * этим номером, и отправляется снова при каждом соединении
 */
public class PacketsSafeDB extends SDSQLiteOpenHelper
{
	private static final String DATABASE_NAME = "ixmeno_safe_packets.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "packets";

	private static PacketsSafeDB oInstance = null;

	/** последний выданный номер; номера идут по кругу, чтобы свежеосвобождённый не выдавался сразу */
	private byte nLastNum = 0;

	private PacketsSafeDB(Context oContext)
	{
		super(oContext, DATABASE_NAME, null, DATABASE_VERSION, DB_MODE_ON_DEVICE, 0);
		open();
	}

	public static synchronized PacketsSafeDB getInstance(Context oContext)
	{
		if (oInstance == null)
		{
			oInstance = new PacketsSafeDB(oContext);
		}
		return oInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// "id integer PRIMARY KEY" makes id the rowid itself.
		db.execSQL("CREATE TABLE " + TABLE + " (" +
				"id     integer PRIMARY KEY, " +
				"type   int, " +
				"packet text, " +
				"skey   text, " +
				"data   blob" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops every unsent packet.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Сохраняет пакет под его номером запроса (заменяет прежний с тем же номером)
	 */
	public synchronized void insert(Message oMessage)
	{
		// A reused number overwrites the older packet stored with it.
		getDB().execSQL("insert or replace into " + TABLE + " (id, type, packet, skey, data) values (?, ?, ?, ?, ?)",
				new Object[]{oMessage.nRequestId, oMessage.eType.ordinal(), String.valueOf(oMessage.oPacket), oMessage.sKey, oMessage.vData});
	}

	public synchronized void delete(byte nRequestId)
	{
		getDB().execSQL("delete from " + TABLE + " where id=?", new Object[]{nRequestId});
	}

	/**
	 * Следующий номер надёжного пакета: не 0 и не занятый сохранённым пакетом
	 * (если заняты все, снова выдаётся последний выданный)
	 */
	public synchronized byte getNextPacketNum()
	{
		// Bytes wrap from 127 to -128 and 0 is skipped, so the 255 steps try each non-zero value
		// once. After 127 comes -128, after -1 comes 1. If all are stored, the loop ends back on
		// nLastNum.
		byte nNum = nLastNum;
		for (int ii = 0; ii < 255; ii++)
		{
			nNum++;
			if (nNum == 0)
			{
				nNum++;
			}
			if (!isStored(nNum))
			{
				break;
			}
		}
		// Kept in memory only: after a restart counting starts again at 1, skipping stored
		// numbers.
		nLastNum = nNum;
		return nNum;
	}

	private boolean isStored(byte nRequestId)
	{
		Cursor oCursor = getDB().rawQuery("select id from " + TABLE + " where id=?", new String[]{String.valueOf(nRequestId)});
		boolean bRes = oCursor.moveToFirst();
		oCursor.close();
		return bRes;
	}

	/**
	 * Все сохранённые пакеты (для повторной отправки)
	 */
	public synchronized ArrayList<Message> getAll()
	{
		ArrayList<Message> oRes = new ArrayList<Message>();
		Cursor oCursor = getDB().rawQuery("select id, type, packet, skey, data from " + TABLE + " order by rowid", null);
		while (oCursor.moveToNext())
		{
			try
			{
				// A row with bad JSON or type is skipped here but stays in the table.
				Message oMessage = new Message(new JSONObject(oCursor.getString(2)), (short) oCursor.getInt(1), (byte) oCursor.getInt(0));
				oMessage.sKey = oCursor.getString(3);
				oMessage.vData = oCursor.getBlob(4);
				oRes.add(oMessage);
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}
		}
		oCursor.close();
		return oRes;
	}
}
