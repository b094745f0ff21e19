package com.ixmeno.lib.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.StatFs;

import com.ixmeno.lib.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class implements creation, upgrade and removal of SQLite databases
 * in the specified directory of file system
 *
 */
public abstract class SDSQLiteOpenHelper
{
	/** Режим работы с БД: только в оперативной памяти */
	public final static int DB_MODE_IN_MEMORY = 0;

	/** Режим работы с БД: только на SD */
	public final static int DB_MODE_ON_SD = 1;

	/** Режим работы с БД: только на устройстве */
	public final static int DB_MODE_ON_DEVICE = 2;

	/** Режим работы с БД: на SD или на устройстве */
	public final static int DB_MODE_ON_SD_DEVICE = 3;

	/** Режим работы с БД: на устройстве или на SD */
	public final static int DB_MODE_ON_DEVICE_SD = 4;

	/** База данных недоступна */
	public final static int DB_STATUS_FREEZED = 1;

	/** База данных доступна */
	public final static int DB_STATUS_ONLINE = 0;

	/** База данных не размещается */
	public final static int DB_STORE_NONE = 0;

	/** База данных размещается в оперативной памяти */
	public final static int DB_STORE_MEMORY = 1;

	/** База данных размещается на внешней карте памяти */
	public final static int DB_STORE_SD = 2;

	/** База данных размещается на устройстве */
	public final static int DB_STORE_DEVICE = 3;
	
	private final Context mContext;

	private final String mName; //имя БД.
	private final CursorFactory mFactory;
	private final int mNewVersion; //версия БД

	private AtomicReference<SQLiteDatabase> mDatabase = new AtomicReference<SQLiteDatabase>(null);
	private boolean mIsInitializing = false;
	private final int mDbPlacementMode; //способ размещения БД
	private boolean mIsCardAvailable = true;
	private String mDir = ""; //директория для размещения БД
	private int mDbPlacement = -1; //реальное текущее размещение БД
	private long nTimeDbOfflineAlive = Dates.MILLIS_IN_DAY; //время жизни закэшированной  БД (если меньше минуты -> кэш никогда не обновляется)
	private int nMaxSizeOnDevice = 0; //максимальный размер БД на устройстве
	private MountStateReceiver oSDreceiver = null;  //для приема сообщений о монтаже/демонтаже SD
	
	private class MountStateReceiver extends BroadcastReceiver
	{
		private boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d("SD card announcement: "+intent.getAction());
			String act = intent.getAction();
			// Every action other than MOUNTED marks the card unavailable, including eject, bad
			// removal and removed.
			if (Intent.ACTION_MEDIA_MOUNTED.equals(act))
			{
				mIsCardAvailable = true;
			}
			else
			{
				mIsCardAvailable = false;
			}
			reopen(); //переоткрываем БД при каждом изменении состояния карты
		}


		public void register(Context context)
		{
			// Unregister first so the same receiver is never registered twice.
			if (registered)
			{
				context.unregisterReceiver(this);
			}

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			// Media broadcasts carry a file: data URI. Without this scheme the filter would match
			// none of them.
			intentFilter.addDataScheme("file");
			context.registerReceiver(this, intentFilter);
			registered = true;
		}


		public void unregister(Context context)
		{
			if (registered)
			{
				context.unregisterReceiver(this);
				registered = false;
			}
		}
	}

	public SDSQLiteOpenHelper(Context context, String name,
			CursorFactory factory, int version, int placement, int maxSize)
	{	
		if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);

		mContext = context;
		// A null name forces in-memory mode whatever placement was requested.
		mDbPlacementMode = (name == null) ? DB_MODE_IN_MEMORY : placement; //если название БД не задано - БД только в оперативке!
		// In-memory mode drops the name, so getWritableDatabase() later takes the
		// SQLiteDatabase.create(null) branch.
		mName = (mDbPlacementMode == DB_MODE_IN_MEMORY) ? null : name; //если название задано, но необходимо, чтобы БД была только в оперативке - БД в оперативке без названия
		mFactory = factory;
		mNewVersion = version;

		nMaxSizeOnDevice = maxSize;
		// This must follow the assignment of nMaxSizeOnDevice, because canPlaceOnSD() compares
		// free space against it. mIsCardAvailable starts true, so this first call checks the real
		// card state.
		mIsCardAvailable = canPlaceOnSD();

		init();
	}

	/** запрошенный способ размещения БД */
	public int getDBPlacementMode()
	{
		return mDbPlacementMode;
	}

	/** текущее расположение БД */
	public int getDBCurrentPlacement()
	{
		return mDbPlacement;
	}

	/** получить состояние БД: доступна ? */
	public int getDBStatus()
	{
		SQLiteDatabase oDB = mDatabase.get();
		// FREEZED covers both a null reference and a closed handle.
		return ((oDB==null) || !oDB.isOpen()) ? DB_STATUS_FREEZED : DB_STATUS_ONLINE;
	}
	
	/** функция-аксессор для доступа к БД */
	public SQLiteDatabase getDB()
	{
		Log.d("DB = "+this.toString());
		return mDatabase.get(); 
	}
	
	

	private boolean canPlaceOnDevice()
    {
		StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
	    long availableBlocks = stats.getAvailableBlocks();
	    long blockSizeInBytes = stats.getBlockSize(); 
		
		long nFree = blockSizeInBytes*availableBlocks;
		// More than twice the size limit must be free. For example, maxSize 10 needs more than
		// 20,971,520 bytes. A limit of 0 accepts any non-zero free space.
		return nFree > 2L*1024*1024*nMaxSizeOnDevice;
    }
	
	private boolean canPlaceOnSD()
	{
		boolean bRes = false;
	    if (mIsCardAvailable && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	    {
			//проверяем наличие  и доступность директории

	    	try //проверка наличия SD может бросить исключение
	    	{
				File sdCARD = Environment.getExternalStorageDirectory();
				if (sdCARD.exists() && sdCARD.isDirectory())
				{
					//проверяем, хватит ли на ней места (стараемся, чтобы было вдвое больше, чем надо)
					StatFs stats = new StatFs(sdCARD.getPath());
					long availableBlocks = stats.getAvailableBlocks();
				    long blockSizeInBytes = stats.getBlockSize();
					
					long nFree = blockSizeInBytes*availableBlocks;
					bRes = nFree > 2L*1024*1024*nMaxSizeOnDevice;
				
				}
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
		

		}
	
	    return bRes;
	}

	private String getExternalPath()
	{
		String sRes = "";
		File sdCARD = Environment.getExternalStorageDirectory();
		if (sdCARD.exists() && sdCARD.isDirectory())
		{
			// Gives <card>/Android/data/<package>/databases, or "" when there is no card
			// directory.
			sRes = sdCARD+"/Android/data/"+mContext.getPackageName()+"/databases";
			// If a plain file sits where the package directory should be, it blocks mkdirs. Delete
			// it and try once more.
			if (!checkCreateDir(sRes))
			{
				repairPath(sdCARD+"/Android/data/"+mContext.getPackageName());
				checkCreateDir(sRes);
			}
		}
		
		return sRes;
	}

	private void repairPath(String sPath)
	{
		//если файл с названием директории существует - удаляем
		File oDir = new File(sPath);
		if (oDir.exists() && !oDir.isDirectory())
		{
			Log.d("УДАЛЯЮ ФАЙЛ "+sPath+" Т.К. ДОЛЖНА БЫТЬ ДИРЕКТОРИЯ");
			oDir.delete();
		}
	}
	

	/**	проверяем/создаем указанную директорию
	 * 
	 * @param sPath путь к директории
	 * @return является ли путь директорией
	 */
	private boolean checkCreateDir(String sPath)
	{
		//если директории нет - создаем
		File oDir = new File(sPath);
		if (!oDir.exists() || !oDir.isDirectory())
		{
			oDir.mkdirs();
			oDir.mkdir();
		}
		// True only if the path is a directory after the attempt.
		return oDir.isDirectory();
	}
	
	public void onOpen(SQLiteDatabase db)
	{
	}
	
	/** получить имя БД */
	public String getDatabaseName()
	{
		return this.mName;
	}
	
	public String toString()
	{
		super.toString();
		String sRes = "";
		
		// The "/" separator is added only when mDir is non-empty.
		sRes += "Name="+mDir+(mDir.length()==0?"":"/")+mName;
		sRes += ",DbPlacementMode="+mDbPlacementMode;
		sRes += ",mDbPlacement="+mDbPlacement;
		sRes += ",IsCardAvailable="+mIsCardAvailable;
		
		return sRes;
	}
	
	private SQLiteDatabase getWritableDatabase() 
	{
		SQLiteDatabase database = null;
		// An open writable instance is reused as is. A closed one is dropped, and a read-only one
		// is reopened.
		if (mDatabase.get() != null) 
		{
			if (!mDatabase.get().isOpen()) 
			{
				// Darn!  The user closed the database by calling mDatabase.close().
				mDatabase.set(null);
			} 
			else if (!mDatabase.get().isReadOnly()) 
			{
				return mDatabase.get();  // The database is already open for business.
			}
		}
		
		// Set during opening and cleared in finally, so an exception cannot leave it stuck.
		if (mIsInitializing) 
		{
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean success = false;
		try 
		{
			mIsInitializing = true;
			
			if (mName == null) 
			{
				database = SQLiteDatabase.create(null);
			} 
			else
			{
				String sPath = mDir+(mDir.length()==0?"":"/")+mName; 
				try
				{
					database = mContext.openOrCreateDatabase(sPath, Context.MODE_PRIVATE, mFactory);
				}
				catch (Exception e)
				{
					new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.warning_sd_error_title)).setMessage(mContext.getString(R.string.warning_sd_error)).setPositiveButton(mContext.getString(android.R.string.ok), null).show();
					// The finally block still runs. With success false and database null, nothing
					// is closed, and open() stores null.
					return null;
				}
                String sFullPath = database.getPath();
                // A lifetime under one minute (60,000 ms) disables this check. The default is 24 h
                // = 86,400,000 ms; a file last modified before that is deleted and created anew.
                if (nTimeDbOfflineAlive>=Dates.MILLIS_IN_MINUTE && (new File(sFullPath)).lastModified() < (Dates.getTimeNow() - nTimeDbOfflineAlive))
				{
					Log.v("Database " + sPath + " is too old. Deleting it.");
					database.close();
					(new File(sFullPath)).delete();
					database = mContext.openOrCreateDatabase(sPath, Context.MODE_PRIVATE, mFactory);
				}
			}

			// Version 0 means a freshly created file. The callbacks and the version bump share one
			// transaction, so a throwing callback leaves the stored version unchanged. The default
			// onDowngrade always throws.
			int version = database.getVersion();
			if (version != mNewVersion) 
			{
				database.beginTransaction();
				try 
				{
					if (version == 0) 
					{
						onCreate(database);
					} 
					else if (version > mNewVersion)
					{
						onDowngrade(database, version, mNewVersion);
					} 
					else 
					{
						onUpgrade(database, version, mNewVersion);
				    }
					database.setVersion(mNewVersion);
					database.setTransactionSuccessful();
				} 
				finally 
				{
					database.endTransaction();
				}
			}

			onOpen(database);
			success = true;
			return database;
		} 
		finally 
		{
			mIsInitializing = false;
			// Only a stale read-only instance can still be held here. It is closed before open()
			// replaces the reference.
			if (success) 
			{
				if (mDatabase.get() != null) 
				{
					try {mDatabase.get().close();} catch (Exception e) {}
				}
			} 
			else 
			{
				// On failure the half-opened database is closed, so no handle leaks.
				if (database != null) {database.close();}
				database = null;	
			}
		}
	}

	public abstract void onCreate(SQLiteDatabase db);
	
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion);
	
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		throw new SQLiteException("Can't downgrade database from version " +
                oldVersion + " to " + newVersion);
	}
	
	
	/**
	 * открываем БД для дальнейшей работы
	 */
	public synchronized void open() 
	{
		// A database with no place (DB_STORE_NONE) is not opened and stays unavailable.
		SQLiteDatabase database = (mDbPlacement == DB_STORE_NONE) ? null : getWritableDatabase();
		if (database != null && nMaxSizeOnDevice>0)
		{
			// The limit is given in MiB and set in bytes. For example, 10 gives 10,485,760. A
			// limit of 0 leaves the database size unlimited.
			database.setMaximumSize(1024L*1024*nMaxSizeOnDevice);
		}		
		mDatabase.set(database);
	}
	
	/**
	 * переоткрываем БД (например, после подключения/отключения SD)
	 */
	public synchronized void reopen()
	{
		// Order matters: close the old handle, recompute placement and directory, then open at the
		// new location. This runs on every card mount-state broadcast.
		closeDB(); //закрываем текущее БД
		init();
		open(); //... и открываем

	}

	public synchronized void init()
	{
		switch (mDbPlacementMode)
		{
		case DB_MODE_ON_SD:
			mDbPlacement = DB_STORE_SD;
			boolean bToSD = canPlaceOnSD();
			mDbPlacement = bToSD ? DB_STORE_SD : DB_STORE_NONE;
			mDir = bToSD ? getExternalPath() : "";
			if (oSDreceiver==null)
			{
				oSDreceiver = new MountStateReceiver();
			}
			// Only the SD modes listen for card changes. Registration happens once even though
			// init() runs on every reopen; after close() unregisters, the next reopen registers again.
			if (!oSDreceiver.registered)
			{
				oSDreceiver.register(mContext);
			}
			break;
		case DB_MODE_ON_SD_DEVICE:
			bToSD = canPlaceOnSD();
			boolean bToDev = canPlaceOnDevice();
			mDbPlacement =  bToSD ? DB_STORE_SD : 
							bToDev ? DB_STORE_DEVICE : DB_STORE_NONE;
			// An empty mDir means the bare name is used, so the database goes to the app's own
			// database directory.
			mDir = mDbPlacement == DB_STORE_SD ? getExternalPath() : ""; 
			if (oSDreceiver==null)
			{
				oSDreceiver = new MountStateReceiver();
			}
			if (!oSDreceiver.registered)
			{
				oSDreceiver.register(mContext);
			}
			break;
		case DB_MODE_ON_DEVICE_SD:
			// The device-first modes register no receiver, so card changes do not reopen them.
			mDbPlacement = canPlaceOnDevice() ? DB_STORE_DEVICE :
							canPlaceOnSD() ? DB_STORE_SD : DB_STORE_NONE;
			mDir = mDbPlacement == DB_STORE_SD ? getExternalPath() : "";
			break;
		case DB_MODE_ON_DEVICE:
			mDbPlacement = DB_STORE_DEVICE;
			break;
		case DB_MODE_IN_MEMORY:
			mDbPlacement = DB_STORE_MEMORY;
			break;
		}
	}
	
	/**
	 * закрываем БД
	 */
	public synchronized void close() 
	{
		closeDB();
		// Unregister failures are only logged, so close() never throws from here.
		if (oSDreceiver!=null)
		{
			try
			{
				oSDreceiver.unregister(mContext);
			}
			catch (Exception e)
			{
				Log.e(e.getMessage());
			}
		}
	}
	
	/**
	 * закрываем БД (в приватном контексте, без пересоздания таблиц, мониторов и пр.)
	 */
	private void closeDB() 
	{
		// Closing while getWritableDatabase() is running would discard the instance being built.
		if (mIsInitializing) {
			throw new IllegalStateException("Closed during initialization");
		}
		SQLiteDatabase db = this.mDatabase.get();
		// The reference is cleared only when an open database was actually closed.
		if ((db != null) && db.isOpen()) {
			db.close();
			mDatabase.set(null);
		}
	}
	

	
}
