package com.ixmeno.diary.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixmeno.diary.R;
import com.ixmeno.diary.TestHost;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.gui.MainActivity;
import com.ixmeno.diary.gui.MapActivity;
import com.ixmeno.diary.items.ItemCall;
import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.items.ItemCommon.EItemTypes;
import com.ixmeno.diary.utils.SimpleDataDiary;
import com.ixmeno.lib.utils.Dates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Collection: SMS and calls from the phone's providers, places from the location manager. */
@RunWith(RobolectricTestRunner.class)
public class IxmenoDiaryServiceTest
{
	private static final Uri SMS = Uri.parse("content://sms");
	/**
	 * An hour back, so every test date up to T0 + 4000 ms is in the past when the service starts.
	 */
	private static final long T0 = Dates.getTimeNow() - Dates.MILLIS_IN_HOUR;

	/** The phone's SMS or call-log provider: one table holding the columns of both. */
	public static class PhoneProvider extends ContentProvider
	{
		private SQLiteDatabase oDb;

		@Override
		public boolean onCreate()
		{
			// An in-memory database per provider instance, so the sms and call_log providers each
			// get their own table.
			oDb = SQLiteDatabase.create(null);
			oDb.execSQL("create table t (date int8, type int, address text, body text, person int, number text, name text, duration int)");
			return true;
		}

		@Override
		public Cursor query(Uri oUri, String[] vColumns, String sWhere, String[] vArgs, String sOrder)
		{
			return oDb.query("t", vColumns, sWhere, vArgs, null, null, sOrder);
		}

		@Override
		public Uri insert(Uri oUri, ContentValues oValues)
		{
			oDb.insert("t", null, oValues);
			// Without this notify, the service's observers never hear of rows added while it runs.
			getContext().getContentResolver().notifyChange(oUri, null);
			return oUri;
		}

		@Override public String getType(Uri oUri) { return null; }
		@Override public int delete(Uri oUri, String s, String[] v) { return 0; }
		@Override public int update(Uri oUri, ContentValues o, String s, String[] v) { return 0; }
	}

	@Before
	public void setUp()
	{
		TestHost.resetSingletons();
	}

	private static void phoneProviders()
	{
		Robolectric.setupContentProvider(PhoneProvider.class, "sms");
		Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
	}

	private static void sms(Uri oUri, long nDate, int nType, String sBody)
	{
		ContentValues oValues = new ContentValues();
		oValues.put("date", nDate);
		oValues.put("type", nType);
		// Address follows the type, e.g. type 2 gives "+79002".
		oValues.put("address", "+7900" + nType);
		oValues.put("body", sBody);
		RuntimeEnvironment.getApplication().getContentResolver().insert(oUri, oValues);
	}

	private static void call(long nDate, int nType, String sNumber, int nDuration)
	{
		ContentValues oValues = new ContentValues();
		oValues.put(Calls.DATE, nDate);
		oValues.put(Calls.TYPE, nType);
		oValues.put(Calls.NUMBER, sNumber);
		oValues.put(Calls.CACHED_NAME, "Name " + sNumber);
		oValues.put(Calls.DURATION, nDuration);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, oValues);
	}

	private static ItemCommon[] stored(EItemTypes eType)
	{
		return Items_DB.getInstance(RuntimeEnvironment.getApplication()).getRecords(0, Long.MAX_VALUE, eType);
	}

	/** Stored SMS as "in:text"/"out:text", oldest first. */
	private static String storedSMS() throws Exception
	{
		List<String> aRes = new ArrayList<String>();
		for (ItemCommon oItem : stored(EItemTypes.IT_SMS))
		{
			// A type of 0 reads as incoming, anything else as outgoing; stored() lists newest
			// first, hence the reverse below.
			aRes.add((new JSONObject(oItem.toDBString()).getInt("type") == 0 ? "in:" : "out:") + oItem.getComments());
		}
		Collections.reverse(aRes);
		return aRes.toString();
	}

	/** Stored calls as "number type status", oldest first. */
	private static String storedCalls()
	{
		List<String> aRes = new ArrayList<String>();
		for (ItemCommon oItem : stored(EItemTypes.IT_CALL))
		{
			ItemCall oCall = (ItemCall) oItem;
			aRes.add(oCall.getCaller() + " " + oCall.getCallType() + " " + oCall.getCallStatus());
		}
		Collections.reverse(aRes);
		return aRes.toString();
	}

	@Test
	public void startStoresSMSAndCallsNewerThanLastLoadOnce() throws Exception
	{
		phoneProviders();
		SimpleDataDiary oData = SimpleDataDiary.getInstance(RuntimeEnvironment.getApplication());
		oData.setLastLoadSMS(T0);
		oData.setLastLoadCalls(T0);
		// Dated exactly at the last load, so it counts as already taken: only strictly newer rows
		// are stored.
		sms(SMS, T0, 1, "loaded before");
		sms(SMS, T0 + 1000, 1, "hi");
		sms(SMS, T0 + 2000, 2, "hello");
		// Type 1 is inbox, 2 is sent, and 3 is a draft, which is not stored.
		sms(SMS, T0 + 3000, 3, "draft");
		call(T0, Calls.INCOMING_TYPE, "100", 5);
		// Expected mapping: incoming with duration above 0 succeeds, missed fails, outgoing with
		// 12 s succeeds, and outgoing with 0 s fails.
		call(T0 + 1000, Calls.INCOMING_TYPE, "101", 30);
		call(T0 + 2000, Calls.MISSED_TYPE, "102", 0);
		call(T0 + 3000, Calls.OUTGOING_TYPE, "103", 12);
		call(T0 + 4000, Calls.OUTGOING_TYPE, "104", 0);

		TestHost.bindService();
		String sSMS = "[in:hi, out:hello]";
		String sCalls = "[101 CALL_IN CALL_ST_SUCCESS, 102 CALL_IN CALL_ST_FAIL, 103 CALL_OUT CALL_ST_SUCCESS, 104 CALL_OUT CALL_ST_FAIL]";
		assertEquals(sSMS, storedSMS());
		assertEquals(sCalls, storedCalls());
		// the draft is not taken, so the last load stays at the last stored SMS
		assertEquals(T0 + 2000, oData.getLastLoadSMS());
		// The call mark moves to the newest call at T0 + 4000.
		assertEquals(T0 + 4000, oData.getLastLoadCalls());

		// the next start takes nothing again
		TestHost.bindService();
		assertEquals(sSMS, storedSMS());
		assertEquals(sCalls, storedCalls());
	}

	@Test
	public void changesWhileRunningAreStored() throws Exception
	{
		phoneProviders();
		IxmenoDiaryService oService = TestHost.bindService();
		sms(Uri.parse("content://sms/inbox"), T0, 1, "new");
		call(T0, Calls.MISSED_TYPE, "200", 0);
		// Idle delivers the provider's change notifications to the running service.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[in:new]", storedSMS());
		assertEquals("[200 CALL_IN CALL_ST_FAIL]", storedCalls());

		// a stopped service takes no more
		oService.onDestroy();
		sms(SMS, T0 + 1000, 2, "late");
		call(T0 + 1000, Calls.OUTGOING_TYPE, "201", 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[in:new]", storedSMS());
		assertEquals("[200 CALL_IN CALL_ST_FAIL]", storedCalls());
	}

	@Test
	public void newPlaceIsStoredForTheDayAndCounted() throws Exception
	{
		// Without location permission the service would register no listener and the simulated fix
		// would go nowhere.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// no SMS or call-log provider here: the start must not fail on their null cursors
		IxmenoDiaryService oService = TestHost.bindService();
		Location oLoc = new Location(LocationManager.NETWORK_PROVIDER);
		oLoc.setLatitude(55.75);
		oLoc.setLongitude(37.62);
		LocationManager oManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(oManager).simulateLocation(oLoc);
		shadowOf(Looper.getMainLooper()).idle();

		// the day view counts it among the day's places
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		oMain.findViewById(R.id.btn_mode_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView oCount = (TextView) oMain.findViewById(R.id.tv_cnt_routes);
		// The day count updates asynchronously; poll up to 100 x 20 ms, about 2 s.
		for (int i = 0; i < 100 && !"1".equals(oCount.getText().toString()); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("1", oCount.getText().toString());

		// and the routes map pins it
		oMain.findViewById(R.id.btn_routes).performClick();
		MapActivity oMap = Robolectric.buildActivity(MapActivity.class, shadowOf(oMain).getNextStartedActivity()).setup().get();
		Marker oPin = ((SupportMapFragment) oMap.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().get(0);
		assertEquals("55.75,37.62", oPin.getPosition().latitude + "," + oPin.getPosition().longitude);

		oService.onDestroy();
		// A destroyed service must leave no location listener registered.
		assertEquals(0, shadowOf(oManager).getLocationUpdateListeners().size());
	}
}
