package com.ixmeno.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.ixmeno.diary.TestHost;
import com.ixmeno.lib.application.CrashSender;
import com.ixmeno.lib.files.FileBase;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageApp;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Imaginerium;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

import java.io.File;
import java.io.FileOutputStream;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Library pieces the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest
{
	private Context oContext;

	@Before
	public void setUp()
	{
		TestHost.resetSingletons();
		oContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void crashReportIsStoredForTheService() throws Exception
	{
		CrashReportData oReport = new CrashReportData();
		oReport.put(ReportField.STACK_TRACE, "java.lang.RuntimeException: boom");
		// Send keeps the stack trace as the last crash; a fresh getInstance must read it back.
		new CrashSender(SimpleDataCommon.getInstance(oContext)).send(oReport);
		assertEquals("java.lang.RuntimeException: boom", SimpleDataCommon.getInstance(oContext).getLastCrash());
	}

	@Test
	public void appImageJsonRoundTrips() throws Exception
	{
		// The type "image_app" must build an ImageApp, and key and size must survive the round
		// trip.
		FileBase oFile = FileBase.constructFile(new JSONObject("{\"type\":\"image_app\",\"key\":\"k1\",\"size\":\"s\"}"));
		assertTrue(oFile instanceof ImageApp);
		JSONObject oJson = oFile.getJson();
		assertEquals("image_app", oJson.getString("type"));
		assertEquals("k1", oJson.getString("key"));
		assertEquals("s", oJson.getString("size"));
	}

	/** a database that its mode places on the card or on the device */
	private static class PlacedDB extends SDSQLiteOpenHelper
	{
		PlacedDB(Context oContext, int nMode)
		{
			super(oContext, "placed.db", null, 1, nMode, 1);
			// Opening here makes the placement decided at construction.
			open();
		}
		@Override public void onCreate(SQLiteDatabase db) {}
		@Override public void onUpgrade(SQLiteDatabase db, int nOld, int nNew) {}
	}

	@Test
	public void databaseModesPlaceItOnTheCardAndFollowTheCardAfterReopen() throws Exception
	{
		File oCard = Environment.getExternalStorageDirectory();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Card and device each have 10000 blocks; the card has all of them free and the device
		// none, so both modes must end on the card.
		ShadowStatFs.registerStats(oCard, 10000, 10000, 10000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 0, 0); // the device is full
		for (int nMode : new int[] {SDSQLiteOpenHelper.DB_MODE_ON_SD, SDSQLiteOpenHelper.DB_MODE_ON_DEVICE_SD})
		{
			PlacedDB oDB = new PlacedDB(oContext, nMode);
			assertEquals(SDSQLiteOpenHelper.DB_STORE_SD, oDB.getDBCurrentPlacement());
			assertTrue(oDB.getDB().getPath(), oDB.getDB().getPath().startsWith(oCard.getPath()));
			oDB.close();
		}

		// closed and reopened, the card-only database still hears that the card is gone
		PlacedDB oDB = new PlacedDB(oContext, SDSQLiteOpenHelper.DB_MODE_ON_SD);
		oDB.close();
		// The reopened database must still receive the media broadcast below.
		oDB.reopen();
		// The state is set before the broadcast, so a receiver that checks it sees the card gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		oContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(oCard)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SDSQLiteOpenHelper.DB_STORE_NONE, oDB.getDBCurrentPlacement());
		assertEquals(SDSQLiteOpenHelper.DB_STATUS_FREEZED, oDB.getDBStatus());
	}

	@Test
	public void imageThatCannotBeSavedSaysSo() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a folder stands where the picture should go
		new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.jpg").mkdirs();
		Activity oActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Imaginerium.saveImage(oActivity, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), "a.jpg");
		assertEquals(oActivity.getString(R.string.warning_sd_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void cachedImageIsFoundUntilItExpires() throws Exception
	{
		Image oImage = new Image("photo1", Image.EImageSize.IS_SMALL);
		assertNull(Imaginerium.getCachedImage(oImage));

		// The cache file is named by the image's full key in the cache dir.
		File oFile = new File(oContext.getCacheDir(), oImage.getFullKey());
		FileOutputStream oOut = new FileOutputStream(oFile);
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, oOut);
		oOut.close();
		Bitmap oBitmap = Imaginerium.getCachedImage(oImage);
		assertNotNull(oBitmap);
		assertEquals(4, oBitmap.getWidth());

		// Backdated 60 s past the expiry time; the expire time is in seconds, hence the
		// millisecond factor.
		oFile.setLastModified(System.currentTimeMillis() - (SettingsCommon.CACHE_EXPIRE_TIME + 60) * Dates.MILLIS_IN_SECOND);
		assertNull(Imaginerium.getCachedImage(oImage));
		// An expired lookup also deletes the file.
		assertTrue(!oFile.exists());
	}
}
