package com.ixmeno.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.ixmeno.diary.db.ContactPhoto_DB;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.service.IxmenoDiaryService;
import com.ixmeno.diary.utils.SimpleDataDiary;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.SimpleDataCommon;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a run: statics live on between tests in one JVM, and Robolectric does not
 * create a service on bindService.
 */
public class TestHost
{
	/** Drops the singletons that hold the previous test's database or context. */
	public static void resetSingletons()
	{
		setStatic(Items_DB.class, "oAdapter", null);
		setStatic(ContactPhoto_DB.class, "oAdapter", null);
		setStatic(SimpleDataCommon.class, "oThis", null);
		setStatic(SimpleDataDiary.class, "oInstance", null);
		setStatic(EventCollector.class, "oSelf", null);
		setStatic(EventCollector.class, "oService", null);
	}

	/** Creates the diary service and registers its binder, so screens bind to it. */
	public static IxmenoDiaryService bindService()
	{
		Application oApp = RuntimeEnvironment.getApplication();
		IxmenoDiaryService oService = Robolectric.buildService(IxmenoDiaryService.class).create().get();
		shadowOf(oApp).setComponentNameAndServiceForBindService(new ComponentName(oApp, IxmenoDiaryService.class), oService.onBind(null));
		return oService;
	}

	public static void setStatic(Class<?> cClass, String sField, Object oValue)
	{
		try
		{
			Field oField = cClass.getDeclaredField(sField);
			oField.setAccessible(true);
			oField.set(null, oValue);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
