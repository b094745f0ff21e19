package com.ixmeno.lib.gui.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixmeno.lib.R;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.LocalBinder;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

import org.json.JSONObject;

/**
 * Базовое окно всех экранов: привязка к сервису, сохранение состояния, показ обновления
 */
public class GrandActivityBase extends FragmentActivity
{
	/** действие, с которым окно показывает сохранённое обновление */
	public static final String ACTION_UPDATE = "update";

	/** сервис, пока окно к нему привязано */
	public IIxmenoService ga_Service = null;

	private ServiceConnection oServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName oName, IBinder oBinder)
		{
			@SuppressWarnings("unchecked")
			LocalBinder<IxmenoServiceBase> oLocalBinder = (LocalBinder<IxmenoServiceBase>) oBinder;
			ga_Service = oLocalBinder.getService();
			// соединение по требованию: сервис сам разорвёт его при простое
			ga_Service.connect();
		}

		@Override
		public void onServiceDisconnected(ComponentName oName)
		{
			ga_Service = null;
		}
	};

	/**
	 * Интент запуска окна; null и -1 означают "не задано"
	 */
	public static Intent getStartGrandActivityIntent(Context oContext, Class<?> cActivity, String sAction, Uri oData, Bundle oExtras, int nFlags, int nId)
	{
		Intent oIntent = new Intent(oContext, cActivity);
		if (sAction != null) oIntent.setAction(sAction);
		if (oData != null) oIntent.setData(oData);
		if (oExtras != null) oIntent.putExtras(oExtras);
		if (nFlags != -1) oIntent.setFlags(nFlags);
		// Stored as a long, so readers must use getLongExtra. A value of -1 itself can't be passed
		// as an id.
		if (nId != -1) oIntent.putExtra("id", (long) nId);
		return oIntent;
	}

	@Override
	protected void onCreate(Bundle oSavedInstanceState)
	{
		super.onCreate(oSavedInstanceState);
		// Shown only on first creation, not again when the window is recreated with saved state.
		if (oSavedInstanceState == null && ACTION_UPDATE.equals(getIntent().getAction()))
		{
			showUpdate();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Intent oIntent = new Intent(this, SettingsCommon.cServiceClass);
		// A started service keeps running after unbind; otherwise it lives only while some window
		// is bound.
		if (SettingsCommon.eServicePresenceType == SettingsCommon.EServicePresenceType.SPT_PERSISTENT)
		{
			startService(oIntent);
		}
		bindService(oIntent, oServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		unbindService(oServiceConnection);
		// onServiceDisconnected is not called on a normal unbind, so the reference is cleared
		// here.
		ga_Service = null;
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle oState)
	{
		super.onSaveInstanceState(oState);
		onGetState(oState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle oState)
	{
		super.onRestoreInstanceState(oState);
		onSetState(oState);
	}

	/**
	 * Сохранение состояния окна; наследники вызывают super
	 */
	protected void onGetState(Bundle oState)
	{
	}

	/**
	 * Восстановление состояния окна; наследники вызывают super
	 */
	protected void onSetState(Bundle oState)
	{
	}

	/**
	 * Показ сохранённого обновления с предложением открыть страницу приложения в магазине
	 */
	protected void showUpdate()
	{
		String sMessage = getString(R.string.update_available);
		try
		{
			JSONObject oUpdate = new JSONObject(SimpleDataCommon.getInstance(getApplicationContext()).getUpPacket());
			// If the stored packet is missing or is not JSON, the message is shown without the
			// version.
			sMessage += " (" + oUpdate.getLong("ver") + ")";
		}
		catch (Exception e)
		{
			Log.e(e.getMessage());
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(sMessage + "\n" + getString(R.string.update_want_update_now))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface oDialog, int nWhich)
				{
					// Some devices have no app for market links; a toast is shown instead.
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.toast_update_error, Toast.LENGTH_LONG).show();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
