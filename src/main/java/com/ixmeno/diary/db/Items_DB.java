/*
 * Stores diary items in one SQLite table and turns its rows back into typed item objects: calls,
 * locations, notes, photos, records and SMS. Callers get a shared instance from getInstance, which
 * opens the writable database once. After that, every query goes through the db field. Each read
 * path passes rows through readFromCursor, which decodes the stored type column into an item
 * subclass plus a hidden flag. Item writes and the full or per-type deletes notify one optional
 * update listener, and the nested helper builds the table with a timestamp/type index and handles
 * version upgrades.
 */
package com.ixmeno.diary.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmeno.diary.items.ItemCall;
import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.items.ItemCommon.EItemTypes;
import com.ixmeno.diary.items.ItemLocation;
import com.ixmeno.diary.items.ItemNote;
import com.ixmeno.diary.items.ItemPhoto;
import com.ixmeno.diary.items.ItemRecord;
import com.ixmeno.diary.items.ItemSMS;
import com.ixmeno.lib.utils.Log;

import java.util.Arrays;
import java.util.HashMap;

public class Items_DB {
	private SQLiteDatabase db;
	private myDbHelper dbHelper;

	private static final String DATABASE_NAME = "items.db";
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_TABLE_COMMON = "base";

	 // Названия столбцов  
    private static final String KEY_ID = "id";  
    
    /**
     * Instance shared by every getInstance caller. It is set once and never reset here, so the
     * Context kept is the one passed by the first caller.
     */
    private static Items_DB oAdapter = null;

    private Context oContext;

	
	/**
	 * Locks on the DATABASE_NAME string constant so that concurrent first calls create and open
	 * only one instance. Later calls return that instance whatever Context they pass.
	 */
	static public Items_DB getInstance(Context oContext)	//обеспечение одного экземпляра для разных классов
	{
		synchronized(DATABASE_NAME) 
		{
			if (oAdapter == null) {
				oAdapter = new Items_DB(oContext).open();
			}
			return oAdapter;
		}
	}    
    
    
	public Items_DB(Context context) 
	{
		oContext = context;
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Returns this so construction and opening can be chained, as getInstance does. The first
	 * getWritableDatabase call may run the helper's onCreate or onUpgrade.
	 */
	public Items_DB open() throws SQLiteException 
	{
		db = dbHelper.getWritableDatabase();
		return this;
	}
	public void close()
	{
		db.close();
	}
	
	/**
	 * Decodes the current row without moving the cursor. A stored type above 20 marks the item
	 * hidden, and the remainder modulo 20 is the enum ordinal: 23 gives a hidden item of ordinal
	 * 3, while 3 gives a visible one. An ordinal past the enum fails in values()[...], and an enum
	 * value with no case throws; every caller catches and logs both.
	 */
	private ItemCommon readFromCursor(Cursor oCursor) throws Exception
	{
		int 				nTypeInt = oCursor.getInt(oCursor.getColumnIndex("type"));
		final boolean		bHidden = nTypeInt > 20; 
		
		nTypeInt %= 20;
		
		EItemTypes 	oType = EItemTypes.values()[nTypeInt];
		String		sValue = oCursor.getString(oCursor.getColumnIndex("data"));
		long 		nTimestamp = oCursor.getLong(oCursor.getColumnIndex("timestamp"));
		long 		nId = oCursor.getLong(oCursor.getColumnIndex(KEY_ID));

		ItemCommon	oRes;
		
		switch (oType) 
		{
		case IT_CALL:
			oRes = new ItemCall(nId, sValue, nTimestamp);
			break;
		case IT_LOC:
			oRes = new ItemLocation(nId, sValue, nTimestamp);
			break;
		case IT_NOTE:
			oRes = new ItemNote(nId, sValue, nTimestamp);
			break;
		case IT_PHOTO:
			oRes = new ItemPhoto(nId, sValue, nTimestamp);
			break;
		case IT_REC:
			oRes = new ItemRecord(nId, sValue, nTimestamp);
			break;
		case IT_SMS:
			oRes = new ItemSMS(nId, sValue, nTimestamp);
			break;
		default:
			throw new Exception("Unknown record type = " + oType);
		}
		
		// The hidden flag is applied after construction because the constructors take only id,
		// data and timestamp.
		if (bHidden)
		{
			oRes.hide();
		}
			
		return oRes; 
	}
	
	/**
	 * An id of -1 marks an item not yet stored and leads to an insert, so the table assigns the
	 * autoincrement id. Any other id updates the row with that id. An exception returns false and
	 * skips the listener.
	 */
	public boolean putItem(ItemCommon oItem) 
	{
		boolean 	bRes = true;
		
		try {
			Log.i("get " + oItem);
			if (oItem.getId() == -1)
			{
				db.insert(DATABASE_TABLE_COMMON, null, oItem.getContentValues());
			}
			else
			{
				ContentValues oCVal = oItem.getContentValues();
				db.update(DATABASE_TABLE_COMMON, oCVal, KEY_ID + " = ?", new String[]{""+oItem.getId()});
			}
		} catch (Exception e) 
		{
			Log.e("Database Exception: " + e.getMessage());
			return false;
		}
		
		fireOnDataChanged();
		return bRes;
	}

	/**
	 * Returns null when no row has this id or when the query throws.
	 */
	public ItemCommon getItem(long nItemId) {
		if (db == null)
		{
			Log.e("Database not reached");
		}
		ItemCommon 	oRes = null;
		Cursor		oCursor;
		
		try 
		{
			oCursor = db.query(DATABASE_TABLE_COMMON, null, KEY_ID + " = ?", 
					new String[]{""+nItemId}, null, null, null);
			if (oCursor.moveToFirst())
			{
				oRes = readFromCursor(oCursor);
			}
			oCursor.close();
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}
		return oRes;
	}
	
	/**
	 * Among rows of this type with a larger id, returns the one with the smallest timestamp, or
	 * null if there is none. Only rows storing the bare ordinal match, so rows stored with the
	 * hidden offset are never returned.
	 */
	public ItemCommon getNextItem(long nItemId, EItemTypes oType) {
		if (db == null)
		{
			Log.e("Database not reached");
		}
		ItemCommon 	oRes = null;
		Cursor		oCursor;
		
		try 
		{
			oCursor = db.query(DATABASE_TABLE_COMMON, null, 
					"type" + "=" + oType.ordinal() + " AND " 
					+ KEY_ID + ">" + nItemId, null, null, null, "timestamp" + " asc",
					"1");
			if (oCursor.moveToFirst())
			{
				oRes = readFromCursor(oCursor);
			}
			oCursor.close();
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}
		return oRes;
	}
	
	/**
	 * Mirror of getNextItem: among rows of this type with a smaller id, returns the one with the
	 * largest timestamp, or null.
	 */
	public ItemCommon getPrevItem(long nItemId, EItemTypes oType) {
		if (db == null)
		{
			Log.e("Database not reached");
		}
		ItemCommon 	oRes = null;
		Cursor		oCursor;
		
		try 
		{
			oCursor = db.query(DATABASE_TABLE_COMMON, null, 
					"type" + "=" + oType.ordinal() + " AND " 
					+ KEY_ID + "<" + nItemId, null, null, null, "timestamp" + " desc",
					"1");
			if (oCursor.moveToFirst())
			{
				oRes = readFromCursor(oCursor);
			}
			oCursor.close();
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}
		return oRes;
	}
	
		
	/**
	 * Removes every row, hidden ones included. The listener call sits outside the try, so it fires
	 * even when the delete throws.
	 */
	public void clearData() 
	{
		try {
			db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}	
		fireOnDataChanged();
	}
	
	/**
	 * Matches the bare ordinal only, so rows of this type stored with the hidden offset remain.
	 */
	public void clearData(EItemTypes oType) 
	{
		try {
			db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON + " WHERE " + "type" + "=" + oType.ordinal());
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}	
		fireOnDataChanged();
	}
	
	/**
	 * Concatenates rows in whatever order the query returns, with no sort and hidden items
	 * included. A null db replaces the header with the message.
	 */
	public String getAllRecordsText()
	{
		String	sRes = "DB messages:\n\n";
		if (db == null)
		{
			sRes = "Database not reached\n";
		}
		else
		{
			Cursor	 	oCursor;
			
			try
			{
				oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
		
				if (oCursor.moveToFirst()) 
				{
					do {
						ItemCommon oTemp = readFromCursor(oCursor);
						sRes += oTemp.toString();
					} while (oCursor.moveToNext());
				} 
				
				oCursor.close();
			} catch (Exception e) {
				Log.e("Database Exception: " + e.getMessage());
			}
		}
		return sRes;
	}
	
	/**
	 * получение всех несекретных записей
	 */
	public ItemCommon[]  getAllRecords() 
	{
		// Sized by the total row count as an upper bound. Hidden rows are skipped, and copyOf
		// trims the unused tail: 10 rows with 3 hidden give a 7-element array sorted by ascending
		// timestamp.
		ItemCommon[] 	oRes = new ItemCommon[getSize()]; 
		
		if (db != null)
		{
			int 		nPos = 0;
			Cursor	 	oCursor;
			
			try
			{
				oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, "timestamp" + " asc");				
				if (oCursor.moveToFirst()) 
				{
					do {
						ItemCommon oTemp = readFromCursor(oCursor);
						if (!oTemp.isHidden())
						{
							oRes[nPos++] = oTemp;
						}
					} while (oCursor.moveToNext());
				} 
				oCursor.close();
			} catch (Exception e) {
				Log.e("Database Exception: " + e.getMessage());
			}
			
			oRes = Arrays.copyOf(oRes, nPos);
		}
		return oRes;
	}
	
	/**
	 * Excludes location items and returns at most nCount rows strictly after nTimestamp, oldest
	 * first. The limit applies in SQL before hidden rows are dropped, so asking for 20 when 4 of
	 * them are hidden yields 16. Returns null if db is null.
	 */
	public ItemCommon[]  getRecordsAfter(final long nTimestamp, int nCount) 
	{
		ItemCommon[] 	oRes = null; 
		
		if (db != null)
		{
			int 		nPos = 0;
			Cursor	 	oCursor;
			
			try
			{
				oCursor = db.query(DATABASE_TABLE_COMMON, null, "type" + "<>" + EItemTypes.IT_LOC.ordinal() + " AND " + "timestamp" + " > " + nTimestamp, 
						null, null, null, "timestamp" + " asc", "" + nCount);
				
				// Sized to the rows the limited query actually returned, which is never more than
				// nCount.
				oRes = new ItemCommon[oCursor.getCount()]; 

				if (oCursor.moveToFirst()) 
				{
					do {
						ItemCommon oTemp = readFromCursor(oCursor);
						if (!oTemp.isHidden())
						{
							oRes[nPos++] = oTemp;
						}
					} while (oCursor.moveToNext());
				} 
				oCursor.close();
			} catch (Exception e) {
				Log.e("Database Exception: " + e.getMessage());
			}
			
			oRes = Arrays.copyOf(oRes, nPos);
		}
		return oRes;
	}
	
	/**
	 * Same as getRecordsAfter, but takes rows strictly before nTimestamp, newest first, so the
	 * result runs backwards in time.
	 */
	public ItemCommon[]  getRecordsBefore(final long nTimestamp, int nCount) 
	{
		ItemCommon[] 	oRes = null; 
		
		if (db != null)
		{
			int 		nPos = 0;
			Cursor	 	oCursor;
			
			try
			{
				oCursor = db.query(DATABASE_TABLE_COMMON, null, "type" + "<>" + EItemTypes.IT_LOC.ordinal() + " AND " + 
						"timestamp" + " < " + nTimestamp, null, null, null, "timestamp" + " desc", "" + nCount);
				
				oRes = new ItemCommon[oCursor.getCount()]; 

				if (oCursor.moveToFirst()) 
				{
					do {
						ItemCommon oTemp = readFromCursor(oCursor);
						if (!oTemp.isHidden())
						{
							oRes[nPos++] = oTemp;
						}
					} while (oCursor.moveToNext());
				} 
				oCursor.close();
			} catch (Exception e) {
				Log.e("Database Exception: " + e.getMessage());
			}
			
			oRes = Arrays.copyOf(oRes, nPos);
		}
		return oRes;
	}
	
	/**
	 * Counts all rows of every type, hidden ones included. Only the id column is fetched, since
	 * just the cursor count is used. Returns -1 when the query throws.
	 */
	public int getSize()
	{
		int 	nRes = -1;
		Cursor 	oCursor;
		
		try
		{	
			oCursor = db.query(DATABASE_TABLE_COMMON, new String[]{KEY_ID}, null, null, null, null, null);
			nRes = oCursor.getCount();
			oCursor.close();
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}
		
		return nRes;
	}
	
	/**
	 * Distinct timestamps sorted ascending and limited to one give the earliest stored timestamp.
	 * Returns 0 when the table is empty or the query throws.
	 */
	public long getStartDate() 
	{
		long nRes = 0;
		Cursor oCursor;
		try
		{	
			oCursor = db.query(true, DATABASE_TABLE_COMMON, new String[]{"timestamp"},
					null, null, null, null, "timestamp" + " asc", "1");
			
			if (oCursor.moveToFirst())
			{
				nRes = oCursor.getLong(oCursor.getColumnIndex("timestamp"));
			}
			oCursor.close();
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}
		return nRes;
	}
	
	
	public void clearOldData(final long nTimeStamp)
	{		
		try {
			// The bound is inclusive, so rows exactly at nTimeStamp are removed. This method
			// does not call the update listener.
			db.execSQL("DELETE FROM '" + DATABASE_TABLE_COMMON + "' WHERE " + "timestamp"  + " <= " + nTimeStamp);
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}
	}
	
	
	/**
	 * Runs one count query per enum value, with both bounds inclusive. A type whose query throws
	 * gets no entry in the map, and the map stays empty when db is null.
	 */
	public HashMap <EItemTypes, Integer> getRecordsCount(final long nDateStart, final long nDateEnd) 
	{
		HashMap <EItemTypes, Integer> oRes = new HashMap <EItemTypes, Integer> (EItemTypes.values().length);
		
		if (db != null)
		{
			Cursor	 	oCursor;
			
			for (EItemTypes eType: EItemTypes.values())
			{
				try
				{
					oCursor = db.query(DATABASE_TABLE_COMMON, new String[]{"timestamp"}, 
							"type" + "=" + eType.ordinal() + " AND " 
							+ "timestamp" + ">=" + nDateStart 
							+ " AND " 
							+ "timestamp" + "<=" + nDateEnd,
							null, null, null, null);
					oRes.put(eType, oCursor.getCount());
					oCursor.close();
				} catch (Exception e) {
					Log.e("Database Exception: " + e.getMessage());
				}
			}
		}
		return oRes;
	}
	
	/**
	 * Returns rows of one type within the inclusive range, newest first. Returns null when db is
	 * null or the query throws before the array is allocated.
	 */
	public ItemCommon[] getRecords(final long nDateStart, final long nDateEnd, EItemTypes eType)
	{
		Log.d("GET ITEMS: type=" + eType.ordinal() + " from " + nDateStart + " to " + nDateEnd);
		ItemCommon[] oRes = null;
		if (db != null)
		{
			Cursor	 	oCursor;
			
			try
			{
				oCursor = db.query(DATABASE_TABLE_COMMON, null, 
						"type" + "=" + eType.ordinal() + " AND " 
						+ "timestamp" + ">=" + nDateStart 
						+ " AND " 
						+ "timestamp" + "<=" + nDateEnd,
						null, null, null, "timestamp" + " desc");
		
				// Array length equals the matched row count, so each row fills one slot in cursor
				// order.
				oRes = new ItemCommon[oCursor.getCount()];
				int nIndex = 0;
				
				if (oCursor.moveToFirst()) 
				{
					do {
						oRes[nIndex++] = readFromCursor(oCursor);
					} while (oCursor.moveToNext());
				} 
				
				oCursor.close();
			} 
			catch (Exception e) 
			{
				Log.e("Database Exception: " + e.getMessage());
			}
		}
		return oRes;
	}
	
	//по обновлению базы
	abstract static class OnDBUpdateListener
	{
		/**
		 * Called with no arguments after putItem succeeds and after either clearData overload.
		 */
		abstract void onUpdate();
	}
	
	/**
	 * Holds only one listener: setting a new one replaces the old, and null turns notification
	 * off.
	 */
	OnDBUpdateListener onDBUpdateListener = null;		//листенер изменения данных в базе
	
	public void setOnDBUpdateListener(OnDBUpdateListener oListener)
	{
		onDBUpdateListener = oListener; 
	}
	
	private void fireOnDataChanged()
	{
		if (onDBUpdateListener != null)
		{
			onDBUpdateListener.onUpdate();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// Класс-помощник для создания и управления БД
	private static class myDbHelper extends SQLiteOpenHelper {
		public myDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// Строка для создания таблицы
		private static final String CREATE_TABLE_COMMON =
			"create table " + DATABASE_TABLE_COMMON + " ("
					+ KEY_ID + " integer primary key autoincrement, "
					+ "timestamp" + " int8, "
					+ "type" + " tinyint, "
					+ "data" + " text, "
					+ "sent" + " tinyint )";


		@Override
		public void onCreate(SQLiteDatabase _db) {
			// The table is created first because the index built next refers to its timestamp and
			// type columns.
			String sSql = CREATE_TABLE_COMMON;
			_db.execSQL(sSql);
			// execSQL выполняет только одну команду, поэтому индекс создаётся отдельно
			_db.execSQL("CREATE INDEX \"timetype\" on " + DATABASE_TABLE_COMMON
					+ " (" + "timestamp" + " ASC, " + "type" + " ASC)");
		}

		//При обновлении БД с версии 1 на 2 добавляем индекс, иначе пересоздаём таблицу
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion,	int _newVersion) 
		{
			// Only the step from version 1 to 2 keeps existing rows. Any other pair of versions
			// goes to upgrade, which drops the table and loses all stored items.
			if (_oldVersion == 1 && _newVersion == 2)
			{
				String sSql = "CREATE INDEX \"timetype\" on " + DATABASE_TABLE_COMMON
						+ " (" + "timestamp" + " ASC, " + "type" + " ASC)";  
				_db.execSQL(sSql);
			}
			else
			{
				upgrade(_db);
			}
		}
		
		/**
		 * Drops the table and reruns onCreate so the schema, including the timetype index, matches
		 * a fresh install.
		 */
		public void upgrade(SQLiteDatabase _db) 
		{
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}
}
