package com.ixmeno.diary.service;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog.Calls;

import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.items.ItemCall;
import com.ixmeno.diary.items.ItemCall.ECallStatus;
import com.ixmeno.diary.items.ItemCall.ECallTypes;
import com.ixmeno.diary.items.ItemLocation;
import com.ixmeno.diary.items.ItemSMS;
import com.ixmeno.diary.utils.SimpleDataDiary;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.Plugins;
import com.ixmeno.lib.service.ServicePluginBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;

import java.util.ArrayList;

/**
 * Сервис дневника: связь с сервером и сбор SMS, звонков и мест
 */
public class IxmenoDiaryService extends IxmenoServiceBase
{
	/** плагин событий подключается один раз на процесс */
	private static boolean bPluginPlugged = false;

	/** провайдер SMS телефона */
	private static final Uri SMS_URI = Uri.parse("content://sms");
	/** типы SMS в провайдере: входящие и отправленные, остальные (черновики, исходящие) не берём */
	private static final int SMS_TYPE_INBOX = 1;
	private static final int SMS_TYPE_SENT = 2;

	/** не чаще раза в 5 минут и не ближе 100 метров от прошлого места */
	private static final long LOC_MIN_TIME = 5 * Dates.MILLIS_IN_MINUTE;
	private static final float LOC_MIN_DISTANCE = 100;

	private ContentObserver oSMSObserver = null;
	private ContentObserver oCallsObserver = null;
	private LocationManager oLocManager = null;

	@Override
	public void onCreate()
	{
		synchronized (IxmenoDiaryService.class)
		{
			if (!bPluginPlugged)
			{
				Plugins.plug(new ServicePluginBase()
				{
					@Override
					public ArrayList<String> getSendPackets()
					{
						return null;
					}

					@Override
					public ArrayList<String> getReceivePackets()
					{
						return null;
					}

					@Override
					public void onConnect(IIxmenoService oService)
					{
						EventCollector.onConnect(oService);
					}
				});
				bPluginPlugged = true;
			}
		}
		super.onCreate();

		// ItemCall берёт базу через getInstance(null), поэтому открываем её здесь с контекстом
		Items_DB.getInstance(getApplicationContext());

		loadSMS();
		loadCalls();

		oSMSObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean bSelfChange)
			{
				loadSMS();
			}
		};
		oCallsObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean bSelfChange)
			{
				loadCalls();
			}
		};
		getContentResolver().registerContentObserver(SMS_URI, true, oSMSObserver);
		getContentResolver().registerContentObserver(Calls.CONTENT_URI, true, oCallsObserver);

		oLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try
		{
			oLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOC_MIN_TIME, LOC_MIN_DISTANCE, oLocListener);
		}
		catch (Exception e)
		{
			Log.e("Location updates not started: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy()
	{
		getContentResolver().unregisterContentObserver(oSMSObserver);
		getContentResolver().unregisterContentObserver(oCallsObserver);
		oLocManager.removeUpdates(oLocListener);
		super.onDestroy();
	}

	/**
	 * Сохраняет входящие и отправленные SMS новее последней загрузки и сдвигает её на последнюю сохранённую
	 */
	private void loadSMS()
	{
		SimpleDataDiary oData = SimpleDataDiary.getInstance(getApplicationContext());
		long nLastLoad = oData.getLastLoadSMS();
		Cursor oCursor = getContentResolver().query(SMS_URI,
				new String[]{"date", "address", "type", "body"},
				"date > ?", new String[]{"" + nLastLoad}, "date asc");
		if (oCursor == null)
		{
			Log.e("No SMS provider");
			return;
		}
		while (oCursor.moveToNext())
		{
			long nDate = oCursor.getLong(0);
			int nType = oCursor.getInt(2);
			if (nType != SMS_TYPE_INBOX && nType != SMS_TYPE_SENT)
				continue;
			// имя контакта не ищем: его восстанавливает список (restoreContact)
			Items_DB.getInstance(getApplicationContext()).putItem(new ItemSMS(nDate, oCursor.getString(1), null,
					-1,
					nType == SMS_TYPE_INBOX ? ItemSMS.ESMSTypes.SMS_IN : ItemSMS.ESMSTypes.SMS_OUT,
					oCursor.getString(3)));
			nLastLoad = Math.max(nLastLoad, nDate);
		}
		oCursor.close();
		oData.setLastLoadSMS(nLastLoad);
	}

	/**
	 * Сохраняет звонки новее последней загрузки и сдвигает её на последний сохранённый
	 */
	private void loadCalls()
	{
		SimpleDataDiary oData = SimpleDataDiary.getInstance(getApplicationContext());
		long nLastLoad = oData.getLastLoadCalls();
		Cursor oCursor = getContentResolver().query(Calls.CONTENT_URI,
				new String[]{Calls.DATE, Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DURATION},
				Calls.DATE + " > ?", new String[]{"" + nLastLoad}, Calls.DATE + " asc");
		if (oCursor == null)
		{
			Log.e("No call log provider");
			return;
		}
		while (oCursor.moveToNext())
		{
			long nDate = oCursor.getLong(0);
			int nDuration = oCursor.getInt(4);
			ECallTypes eCallType;
			ECallStatus eCallStatus;
			switch (oCursor.getInt(3))
			{
			case Calls.INCOMING_TYPE:
				eCallType = ECallTypes.CALL_IN;
				eCallStatus = ECallStatus.CALL_ST_SUCCESS;
				break;
			case Calls.MISSED_TYPE:
				eCallType = ECallTypes.CALL_IN;
				eCallStatus = ECallStatus.CALL_ST_FAIL;
				break;
			case Calls.OUTGOING_TYPE:
				// исходящий без длительности - не дозвонились
				eCallType = ECallTypes.CALL_OUT;
				eCallStatus = nDuration > 0 ? ECallStatus.CALL_ST_SUCCESS : ECallStatus.CALL_ST_FAIL;
				break;
			default:
				continue;
			}
			Items_DB.getInstance(getApplicationContext()).putItem(new ItemCall(nDate, -1, oCursor.getString(1),
					oCursor.getString(2), -1, eCallType, eCallStatus, nDuration));
			nLastLoad = Math.max(nLastLoad, nDate);
		}
		oCursor.close();
		oData.setLastLoadCalls(nLastLoad);
	}

	/** каждое новое место сохраняется как ItemLocation со временем получения */
	private LocationListener oLocListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location oLocation)
		{
			Items_DB.getInstance(getApplicationContext()).putItem(new ItemLocation(Dates.getTimeNow(), oLocation));
		}

		@Override
		public void onStatusChanged(String sProvider, int nStatus, Bundle oExtras)
		{
		}

		@Override
		public void onProviderEnabled(String sProvider)
		{
		}

		@Override
		public void onProviderDisabled(String sProvider)
		{
		}
	};
}
