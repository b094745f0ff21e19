package com.ixmeno.diary.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;

import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.utils.ContactPhoto;
import com.ixmeno.lib.utils.Log;

/**
 * Singleton store of contact photos in photo.db, table base; each row holds an id, a contact id, a
 * timestamp and the image bytes.
 */
public class ContactPhoto_DB
{
	private static final String DATABASE_TABLE_COMMON = "base";
	private static final String DATABASE_NAME = "photo.db";
	private static final int DATABASE_VERSION = 1;
	private static final String KEY_ID = "id";

	private myDbHelper dbHelper;
	private SQLiteDatabase db;
	private Context oContext;

	private static ContactPhoto_DB oAdapter = null;
	public static ContactPhoto_DB getInstance(Context oContext)
	{
	    // Lock on a shared constant so only one instance is ever created; later calls return it
	    // and ignore the context passed.
	    synchronized (DATABASE_NAME) 
	    {
		    if (oAdapter == null)
		    {
		    	// open() runs before the assignment, so if it throws, oAdapter stays null and the
		    	// next call tries again.
		    	oAdapter = new ContactPhoto_DB(oContext).open();
		    }
		    return oAdapter;
		}
	}
	
	
	public ContactPhoto_DB(Context oContext)
	{
		this.oContext = oContext;
		dbHelper = new myDbHelper(this.oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public ContactPhoto_DB open() throws SQLiteException
	{
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		db.close();
	}

	/**
	 * извлечь фото из текущей позиции курсора
	 * @param oCursor - курсор
	 * @throws Exception 
	 */
	private ContactPhoto readFromCursor(Cursor oCursor) throws Exception
	{
		// A null blob makes oData.length throw; callers catch this, so getItem returns null and
		// getAllRecords leaves the remaining slots null.
		byte[] oData = oCursor.getBlob(oCursor.getColumnIndex("data"));

		long nTime = oCursor.getLong(oCursor.getColumnIndex("timestamp"));
		int nId = oCursor.getInt(oCursor.getColumnIndex("id"));
		int nContId = oCursor.getInt(oCursor.getColumnIndex("contid"));

		ContactPhoto oRes = new ContactPhoto(nId, nContId, BitmapFactory.decodeByteArray(oData, 0, oData.length), nTime);
		
		return oRes;
	}
	
	
	/**
	 * Записать в базу фото (новое или обновить существующее)
	 * @param item - фото
	 * @return идентификатор записи или -1 при ошибке
	 */
	public int putItem(ContactPhoto item)
	{	int nRes = -1;
		try
		{
			Log.i("put " + item);
			// An id of -1 marks a new photo; insert returns the new row id, or -1 if the insert
			// fails.
			if( item.getId() == -1 )
				nRes = (int) db.insert(DATABASE_TABLE_COMMON, null, item.getContentValues());
			else 
			{
				// The row count from update is ignored, so the given id is returned even when no
				// row matched.
				db.update(DATABASE_TABLE_COMMON, item.getContentValues(), KEY_ID + " = ?", new String[]{""+item.getId()});
				nRes = item.getId();
			}
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
		return nRes;
	}

	/**
	 * Получить запись по идентификатору
	 * @param nId - идентификатор
	 * @return фото или null - если не найдено
	 */
	public ContactPhoto getItem(long nId)
	{
		if (db == null)
		{
			Log.e("Database not reached");
		}

		ContactPhoto oRes = null;
		Cursor oCursor = null;
		try
		{
			oCursor = db.query(
					DATABASE_TABLE_COMMON,
					null,
					KEY_ID + " = ?",
					new String[] {""+nId},
					null, null, null);

			// id is the primary key, so at most one row can match.
			if (oCursor.moveToFirst())
			{
				oRes = readFromCursor(oCursor);
			}
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
		finally
		{
			if (oCursor != null) oCursor.close();
		}
		return oRes;
	}

	/**
	 * Удалить все записи base
	 */
	public void clearData()
	{
		try
		{
			db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
	}

	/**
	 * Удалить записи заданного типа base; в base нет колонки типа, все записи одного вида (фото
	 * контактов), поэтому удаляются все
	 * @param eType - заданный тип
	 */
	public void clearData(ItemCommon.EItemTypes eType)
	{
		try
		{
			db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
	}

	public String getAllRecordsText()
	{
		String sRes = "DB messages:\n\n";
		if (db == null)
		{
			sRes = "Database not reached\n";
		}
		else
		{
			Cursor oCursor = null;
			try
			{
				oCursor = db.query(
						DATABASE_TABLE_COMMON,
						null,
						null,
						null,
						null, null, null);

				if (oCursor.moveToFirst())
				{
					do
					{
						ContactPhoto oPhoto = readFromCursor(oCursor);
						sRes += oPhoto.toString();
					} while (oCursor.moveToNext());
				}
			}
			catch (Exception e)
			{
				Log.e("Database Exception: " + e.getMessage());
			}
			finally
			{
				if (oCursor != null) oCursor.close();
			}
		}
		return sRes;
	}
	
	/**
	 * Отдать все записи из БД
	 */
	public ContactPhoto[] getAllRecords()
	{
		// The array is sized by the query's own row count, then filled oldest first from it.
		ContactPhoto[] oRes = new ContactPhoto[0];
		
		if (db != null)
		{
			Cursor oCursor = null;
			try
			{
				oCursor = db.query(
						DATABASE_TABLE_COMMON,
						null,
						null,
						null,
						null, null, "timestamp asc");
				oRes = new ContactPhoto[oCursor.getCount()];
				int nPos = 0;
				if (oCursor.moveToFirst())
				{
					do
					{
						ContactPhoto oItem = readFromCursor(oCursor);
						oRes[nPos++] = oItem;
					} while (oCursor.moveToNext());
				}
			}
			catch (Exception e)
			{
				Log.e("Database Exception: " + e.getMessage());
			}
			finally
			{
				if (oCursor != null) oCursor.close();
			}
		}
		return oRes;
	}

	/**
	 * отдаёт число записей в БД
	 * @return число записей или -1 при ошибке
	 */
	public int getSize()
	{
		// Stays -1 if the query throws.
		int nRes = -1;
		try
		{
			// Only the id column is read, because just the row count is needed.
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {KEY_ID}, null, null, null, null, null);
			nRes = oCursor.getCount();
			oCursor.close();
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
		return nRes;
	}

	public void clearOldData(long nDate)
	{
		try
		{
			// Inclusive bound: rows whose timestamp equals nDate are also deleted.
			db.execSQL("DELETE FROM '" + DATABASE_TABLE_COMMON + "' WHERE timestamp <= " + nDate);
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
	}

	private static class myDbHelper extends SQLiteOpenHelper
	{
	    private static final String CREATE_TABLE_COMMON =
	            "create table " + DATABASE_TABLE_COMMON +
	            " (" +
	                KEY_ID + " integer primary key autoincrement, " +
	                "contid integer, " +
	                "timestamp int8, " +
	                "data blob, " +
	                "sent tinyint " +
	            ");" +
	            "CREATE INDEX \"idtime\" on " + DATABASE_TABLE_COMMON+ " (timestamp ASC, contid ASC)";
	    
		public myDbHelper( Context context, String name, SQLiteDatabase.CursorFactory factory,	int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
			String sSql = CREATE_TABLE_COMMON;
			database.execSQL(sSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
			upgrade(database);
		}
		
	    /**
	     * Any version change, up or down, drops the table and recreates it empty, so all stored
	     * photos are lost.
	     */
	    public void upgrade(SQLiteDatabase database)
	    {
	        database.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
	        onCreate(database);
	    }


		@Override
		public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
			upgrade(database);
		}
		
	}

}
