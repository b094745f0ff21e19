package com.ixmeno.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixmeno.diary.TestHost;
import com.ixmeno.lib.application.CrashSender;
import com.ixmeno.lib.files.FileBase;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageApp;
import com.ixmeno.lib.utils.Imaginerium;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		new CrashSender(SimpleDataCommon.getInstance(oContext)).send(oReport);
		assertEquals("java.lang.RuntimeException: boom", SimpleDataCommon.getInstance(oContext).getLastCrash());
	}

	@Test
	public void appImageJsonRoundTrips() throws Exception
	{
		FileBase oFile = FileBase.constructFile(new JSONObject("{\"type\":\"image_app\",\"key\":\"k1\",\"size\":\"s\"}"));
		assertTrue(oFile instanceof ImageApp);
		JSONObject oJson = oFile.getJson();
		assertEquals("image_app", oJson.getString("type"));
		assertEquals("k1", oJson.getString("key"));
		assertEquals("s", oJson.getString("size"));
	}

	@Test
	public void cachedImageIsFoundUntilItExpires() throws Exception
	{
		Image oImage = new Image("photo1", Image.EImageSize.IS_SMALL);
		assertNull(Imaginerium.getCachedImage(oImage));

		File oFile = new File(oContext.getCacheDir(), oImage.getFullKey());
		FileOutputStream oOut = new FileOutputStream(oFile);
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, oOut);
		oOut.close();
		Bitmap oBitmap = Imaginerium.getCachedImage(oImage);
		assertNotNull(oBitmap);
		assertEquals(4, oBitmap.getWidth());

		oFile.setLastModified(System.currentTimeMillis() - (SettingsCommon.CACHE_EXPIRE_TIME + 60) * 1000L);
		assertNull(Imaginerium.getCachedImage(oImage));
		assertTrue(!oFile.exists());
	}
}
