package com.ixmeno.diary.service;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.Plugins;
import com.ixmeno.lib.service.ServicePluginBase;
import com.ixmeno.lib.utils.EventCollector;

import java.util.ArrayList;

/**
 * Сервис дневника: связь с сервером и сбор SMS, звонков и мест
 */
public class IxmenoDiaryService extends IxmenoServiceBase
{
	/** плагин событий подключается один раз на процесс */
	private static boolean bPluginPlugged = false;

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
	}
}
