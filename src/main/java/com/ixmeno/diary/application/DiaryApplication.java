package com.ixmeno.diary.application;

import android.content.pm.ApplicationInfo;

import com.ixmeno.diary.gui.PortalActivity;
import com.ixmeno.diary.service.IxmenoDiaryService;
import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.gui.common.GrandActivityBase;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SettingsCommon.EConnectionPresenceType;
import com.ixmeno.lib.utils.SettingsCommon.EPingPresenceType;
import com.ixmeno.lib.utils.SettingsCommon.EServicePresenceType;

public class DiaryApplication extends IxmenoApplication
{

	@Override
	public void onCreate() 
	{
		SettingsCommon.toLog = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;		
		
		SettingsCommon.cServiceClass = IxmenoDiaryService.class; 
		SettingsCommon.SERVER_ADDR.set("backend.example");
	
		SettingsCommon.SERVER_PORT.set(8889);
		
		SettingsCommon.eServicePresenceType = EServicePresenceType.SPT_PERSISTENT;
		SettingsCommon.eConnectionPresenceType = EConnectionPresenceType.CPT_ON_DEMAND;
		SettingsCommon.ePingPresenceType = EPingPresenceType.PPT_NOT_PINGING;
		
		
		SettingsCommon.bShowDisclaimer = false;
		// IDENT_APP is set before LOG_TAG, which copies its value.
		SettingsCommon.IDENT_APP = "com.ixmeno.diary";
		SettingsCommon.IDENT_PLATFORM = "android";
		SettingsCommon.LOG_TAG = SettingsCommon.IDENT_APP;
		// Intent that opens PortalActivity with the "update" action.
		SettingsCommon.updateIntent = GrandActivityBase.getStartGrandActivityIntent(getApplicationContext(), PortalActivity.class, GrandActivityBase.ACTION_UPDATE, null, null, -1, -1);
		
		SettingsCommon.bUseGoogleAnalytics = true;
		
		EventCollector.setContext(getApplicationContext());		

		// All settings are assigned before the base class onCreate runs, so they are already in
		// place when it starts.
		super.onCreate();
	}

}
