package com.ixmeno.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.facebook.Request;
import com.ixmeno.diary.db.ContactPhoto_DB;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.service.IxmenoDiaryService;
import com.ixmeno.diary.utils.PlayRecordModule;
import com.ixmeno.diary.utils.SimpleDataDiary;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.PacketsSafeDB;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendStub;

/**
 * The host's part of a run: statics live on between tests in one JVM, and Robolectric does not
 * create a service on bindService.
 */
public class TestHost
{
	/** Drops the singletons that hold the previous test's database or context. */
	public static void resetSingletons()
	{
		// Each field is found by name. If a field is renamed here without the class, setStatic
		// throws.
		setStatic(Items_DB.class, "oAdapter", null);
		setStatic(ContactPhoto_DB.class, "oAdapter", null);
		setStatic(SimpleDataCommon.class, "oThis", null);
		setStatic(SimpleDataDiary.class, "oInstance", null);
		setStatic(EventCollector.class, "oSelf", null);
		setStatic(EventCollector.class, "oService", null);
		setStatic(PacketsSafeDB.class, "oInstance", null);
		setStatic(PlayRecordModule.class, "oInstance", null);
		setStatic(Request.class, "oLastPost", null);
	}

	/** Starts the backend stand-in on loopback and points the app at it (never at backend.example). */
	public static BackendStub startBackend() throws IOException
	{
		BackendStub oServer = new BackendStub();
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(oServer.getPort());
		return oServer;
	}

	/**
	 * Creates the diary service and registers its binder, so screens bind to it. A run that has
	 * not started the stand-in gets one, so screens that connect never reach backend.example.
	 */
	public static IxmenoDiaryService bindService()
	{
		try
		{
			if (!SettingsCommon.SERVER_ADDR.get().equals("127.0.0.1")) startBackend();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		Application oApp = RuntimeEnvironment.getApplication();
		// Only create() runs. The binder from onBind is registered, so a screen's bindService gets
		// this instance.
		IxmenoDiaryService oService = Robolectric.buildService(IxmenoDiaryService.class).create().get();
		shadowOf(oApp).setComponentNameAndServiceForBindService(new ComponentName(oApp, IxmenoDiaryService.class), oService.onBind(null));
		return oService;
	}

	public static void setStatic(Class<?> cClass, String sField, Object oValue)
	{
		try
		{
			Field oField = cClass.getDeclaredField(sField);
			// The fields are private.
			oField.setAccessible(true);
			// The null receiver means only static fields can be set.
			oField.set(null, oValue);
		}
		catch (Exception e)
		{
			// An unknown field name fails the test instead of passing silently.
			throw new RuntimeException(e);
		}
	}
}
