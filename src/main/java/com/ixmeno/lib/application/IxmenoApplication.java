/*
 * Sets up shared state when the app process starts: it loads common settings, skips the disclaimer
 * check when settings disable it, registers crash reporting with a custom sender, and stores the
 * image cache in a static field for other code.
 */
package com.ixmeno.lib.application;

import android.app.Application;

import com.ixmeno.lib.gui.items.ItemFactoryCommon;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.utils.cache.Cache;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Приложение осмино
 */
@ReportsCrashes(formKey = "")
public class IxmenoApplication extends Application
{
//кеш для картинок
	public static Cache oCache;
	
	//поле, для того чтобы не проверять постоянно, показывать ли лицензию
	public static boolean bDisclaimerChecked = false;
	
	@Override
	public void onCreate()
	{
		SettingsCommon.checkSettings();
		
		//проверка настройки лицензии
		if(!SettingsCommon.bShowDisclaimer)
		{
			bDisclaimerChecked = true;
		}
		
		//инициализация репортов
		ACRA.init(this);
		 
		// The custom sender is attached only after ACRA.init, because the error reporter exists
		// only once ACRA is initialised.
		CrashSender oCrashSender = new CrashSender(SimpleDataCommon.getInstance(getApplicationContext()));
	    ACRA.getErrorReporter().setReportSender(oCrashSender);
		
		oCache = Cache.createCacheFiles(this.getApplicationContext());
		
		new ItemFactoryCommon().connect();
		
		super.onCreate();
	}
}
