/*
 * Counts diagnostic events per name, activity and UTC day in a local SQLite table, and sends the
 * unsent counts to a service as one JSON packet. Static state holds the shared context, service
 * and instance. createEvent opens the store on first use and bumps a counter, and onConnect
 * remembers the service and flushes when anything is unsent. A flush reads the unsent rows, sends
 * them, marks them sent and deletes them, so counting restarts at one after each send.
 */
package com.ixmeno.lib.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * класс для сбора диагностических событий.
 * 
 *
 */
public class EventCollector {

	/**
	 * Changing this number runs onUpgrade, which drops the table along with any unsent counts.
	 */
	private static final int DATABASE_VERSION = 4;

    private static final String DATABASE_TABLE_COMMON = "events";
    private static final String DATABASE_NAME = "ixmeno_events.db";
	
	public static final String KEY_ID = "id";
	public static final int MAX_SIZE = 1000;

    /**
     * A single shared instance, created on the first createEvent and reused until destroy().
     */
    private static EventCollector oSelf = null;   
    /**
     * Set from the first non-null service passed to onConnect; later services are ignored while it
     * is set.
     */
    private static IIxmenoService oService = null;
    
	private static Context oContext = null;
	private static long nLastSession = 0;
	
	private SQLiteDatabase db;
	/**
	 * Built from the static context when an instance is constructed, so setContext or the context
	 * overload of createEvent must come first; checkInstanceOk guards that order.
	 */
	private myDbHelper dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);

	public static void setContext(Context oLocContext) {
		if (oLocContext != null) {
			oContext = oLocContext;
		}
	}

	
	public static void createEvent(final String sEventName, final String sEventActivity) {
		if (checkInstanceOk()) {
			getInstance().insert(sEventName, sEventActivity);
		}
	}

	/**
	 * Keeps a context that is already stored, then counts and flushes on a new thread, so database
	 * and send work stay off the caller's thread.
	 */
	public static void createEvent(Context oLocContext, final String sEventName, final String sEventActivity) {
		if (oContext == null) {
			oContext = oLocContext;
		}
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				createEvent(sEventName, sEventActivity);
				onConnect(oService);
			}
		}).start();
	}

	public static void onConnect(IIxmenoService oLocService) {
		Log.d("send on connect");
		
		if (oService == null) {
			oService = oLocService; //надо запомнить сервис, потому что создается отдельно, а шлет позже
		}
		
		// Nothing is sent until an event has opened the instance in this process, even if earlier
		// unsent rows sit in the table.
		if ((oService != null) && (oSelf != null)) {
			Log.d("oService.getStatus() = " + oService.getStatus());
			Log.d("Events to send = " + oSelf.getEventsCountToSend());
			
			if (oSelf.getEventsCountToSend() > 0) {
				oSelf.send();
			} 
		} else {
			Log.d("oService = " + oService + " oSelf = " + oSelf);
		}
		
	}
	
	private static boolean checkInstanceOk() {
		boolean bRes = true;
		
		if (oContext == null) {
			bRes = false;
			Log.d("Cannot create and save event: Context is empty. Call setContext() at first.");
			Log.vStackTrace();
		}
		
		return bRes;
	}

	/**
	 * Synchronized on the class, so the first events from two threads open only one instance.
	 */
	private static synchronized EventCollector getInstance() {
		if (oSelf == null) {
			oSelf = new EventCollector().open();
		}
		
		return oSelf;
	}
	
	public static void destroy() {
		if (oSelf != null) {
			oSelf.close();
			oSelf = null; // the next event opens the store again
		}
	}
	
    public EventCollector open() throws SQLiteException {
        db = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
    	db.close();
    }

    public int getEventsCount(String sEventName, String sEventActivity, long nTs) {
    	String sId = sEventName + "_" + sEventActivity + "_" + nTs;
    	
    	String sWhere = KEY_ID + " =? AND sent=0";
    	
        int nRes = 0;
        // The id is the primary key, so at most one row matches and the loop returns its val; a
        // missing or already sent row gives 0.
        Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[]{"val"}, sWhere, new String[]{sId}, null, null, null);
        if (oCursor.moveToFirst()) {
            do {
            	nRes = oCursor.getInt(0);
            } while (oCursor.moveToNext());
        }
        oCursor.close();
        return nRes;
    }
    
    private int getEventsCountToSend() {
    	String sWhere = "sent=0";
    	
        int nRes = 0;
        // Sums val over the unsent rows, so rows counting 3 and 2 give 5; callers use only whether
        // the sum is above zero.
        Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[]{"val"}, sWhere, null, null, null, null);
        if (oCursor.moveToFirst()) {
            do {
            	nRes += oCursor.getInt(0);
            } while (oCursor.moveToNext());
        }
        oCursor.close();
        return nRes;
    }

    private ArrayList<Event> getEvents() {
    	String sWhere = "sent = 0";
        Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
        ArrayList<Event> oRes = new ArrayList<EventCollector.Event>(oCursor.getCount());
        if (oCursor.moveToFirst()) {
            do {
            	oRes.add(new Event(oCursor));
            } while (oCursor.moveToNext());
        }
        oCursor.close();
        return oRes;    	
    }

    /**
     * Synchronized with insert on the same instance, so no count can change between reading the
     * rows and marking them sent.
     */
    private synchronized void send() {
    	ArrayList<Event> oList = getEvents();

    	JSONObject oPacket = PacketsBase.getNewPacket("nezabudka");
    	JSONArray oArr = new JSONArray();
    	try {
			for (Event event : oList) {
				oArr.put(event.getJson());
			}
			oPacket.put("events", oArr);
		} catch (Exception e) {
			e.printStackTrace();
		}

   		Message oMessage = new Message(oPacket, (short) 0, oService.getNextSafePacketNumber());
   		PacketsBase.sendJson(oService, oMessage);
    	// Rows are marked only after sendJson returns; if it throws, they stay unsent for the next
    	// flush.
    	for (Event event : oList) {
    		markSent(event);
    	}
    	// Deletes the rows just marked, so the next insert for the same key and day starts again
    	// at 1.
    	clearSent();
    	nLastSession = Dates.getTimeNow();
    }
    
    public synchronized void insert(String sEventName, String sEventActivity) {
    	// Rounds down to the start of the UTC day, e.g. any moment of a day becomes 00:00 UTC of
    	// that day, so all events of one day share a row.
    	long nTs = Dates.dayStartUTC(Dates.getTimeNow());
    	int nVal = getEventsCount(sEventName, sEventActivity, nTs) + 1;
    	String sId = sEventName + "_" + sEventActivity + "_" + nTs;
    			
    	Log.v("insert event: "+sEventName+". today count = "+nVal);
    	// insert or replace overwrites the row with the same id, setting val to the previous
    	// unsent count plus one and resetting sent to 0.
    	db.execSQL("insert or replace into events (id, name, act, ts, val, sent) values " +
    					"(?, ?, ?, ?, ?, 0 )",
    					new Object[]{sId, String.valueOf(sEventName), String.valueOf(sEventActivity), nTs, nVal});
    }

    public void markSent(Event event) {
    	Log.v("mark sent: " + event); 
    	db.execSQL("update events set sent=1 where id=?", new Object[]{event.id});
    }
    
    public void clearSent() {
    	db.execSQL("DELETE FROM events WHERE sent=1");
    }


    public void clearData() {
    	db.execSQL("DELETE FROM events");
    }
    
    
    /**
     * Creates the events table on first open and rebuilds it empty on every version change.
     */
    private static class myDbHelper extends SQLiteOpenHelper {

        public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        private static final String CREATE_TABLE_COMMON = 
        			"CREATE TABLE " + DATABASE_TABLE_COMMON + " (" +
                    KEY_ID + " text PRIMARY KEY, " +
                    "name  text, " +
                    "act   text, " +
                    "ts    int8, " +
                    "val   int , " +
                    "sent  byte" +
                    ");";

        @Override
        public void onCreate(SQLiteDatabase _db) {
        	String sSql = CREATE_TABLE_COMMON;
            _db.execSQL(sSql);//создает таблицу
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
            recreate(_db);
        }
        
        public void recreate(SQLiteDatabase _db) {
        	_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
            onCreate(_db);
        }
    }
    
    
    
    /**
     * Reads each column by name, so it does not depend on the column order of the query.
     */
    private class Event {
    	String id;
    	String name;
    	String activity;
    	long ts;
    	int value;
    	int sent;
    	
    	public Event(Cursor oCursor) {
    		id = oCursor.getString(oCursor.getColumnIndex(KEY_ID));
    		name = oCursor.getString(oCursor.getColumnIndex("name"));
    		activity = oCursor.getString(oCursor.getColumnIndex("act"));
    		ts = oCursor.getLong(oCursor.getColumnIndex("ts"));
    		value = oCursor.getInt(oCursor.getColumnIndex("val"));
    		sent = oCursor.getInt(oCursor.getColumnIndex("sent"));
    	}
    	
    	/**
    	 * The id and sent flag are left out; the counter goes out under the key count and the name
    	 * under a.
    	 */
    	public JSONObject getJson() {
        	JSONObject oObj = new JSONObject();
        	try {
				oObj.put("a", name);
				oObj.put("ts", ts);
				oObj.put("count", value);
				oObj.put("act", activity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		return oObj;
    	}
    	
    	@Override
        public String toString() {
    		return getJson().toString();
    	}
    }
}
