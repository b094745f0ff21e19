package com.ixmeno.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixmeno.diary.gui.PortalActivity;
import com.ixmeno.diary.service.IxmenoDiaryService;
import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.gui.common.GrandActivityBase;
import com.ixmeno.lib.utils.Intents;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app run from its launcher as the phone would, against the backend stand-in;
 * writes a screenshot of the portal to target/portal.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
	@Test
	public void appStartsFromLauncherWithServiceBound() throws Exception
	{
		// Statics survive between tests in one JVM, so singletons from an earlier test are dropped
		// first.
		TestHost.resetSingletons();
		Application oApp = RuntimeEnvironment.getApplication();
		// the application's settings check ran in onCreate
		assertTrue(IxmenoApplication.bDisclaimerChecked);
		assertTrue(Intents.INTENT_CONNECTED.startsWith("com.ixmeno.diary"));
		TestHost.startBackend();
		TestHost.bindService();

		Intent oLaunch = oApp.getPackageManager().getLaunchIntentForPackage(oApp.getPackageName());
		// The launcher entry must resolve to the portal.
		assertEquals(PortalActivity.class.getName(), oLaunch.getComponent().getClassName());
		Activity oPortal = Robolectric.buildActivity(PortalActivity.class, oLaunch).setup().visible().get();
		// This runs the posted bind callbacks, so ga_Service is set before it is checked.
		shadowOf(Looper.getMainLooper()).idle();

		// Opening the portal starts the diary service.
		assertEquals(IxmenoDiaryService.class.getName(), shadowOf(oApp).getNextStartedService().getComponent().getClassName());
		assertNotNull(((GrandActivityBase) oPortal).ga_Service);
		assertEquals(View.VISIBLE, oPortal.findViewById(R.id.btn_login).getVisibility());

		View oRoot = oPortal.getWindow().getDecorView();
		// The decor view has a size only after setup().visible(). NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap oShot = Bitmap.createBitmap(oRoot.getWidth(), oRoot.getHeight(), Bitmap.Config.ARGB_8888);
		oRoot.draw(new Canvas(oShot));
		// The path is relative to the working directory.
		FileOutputStream oOut = new FileOutputStream(new File("target", "portal.png"));
		oShot.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		oOut.close();
	}
}
