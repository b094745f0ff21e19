/*
 * Keeps a static registry of service plugins and passes service events out to them. Lifecycle and
 * connection events go to every plugin in registration order, while send and receive events go
 * only to plugins that listed the packet's name. A plugin must be plugged before the service's
 * onCreate to receive that call.
 */
package com.ixmeno.lib.service;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class Plugins {
	private static ArrayList<ServicePluginBase> oPluginsList = new ArrayList<ServicePluginBase>();
	
	private static HashMap<String, ArrayList<ServicePluginBase>> oSendPluginsList = new HashMap<String, ArrayList<ServicePluginBase>>();
	
	private static HashMap<String, ArrayList<ServicePluginBase>> oReceivePluginsList = new HashMap<String, ArrayList<ServicePluginBase>>();
	
	/**
	 * Adds the plugin to the full list and indexes it under each name it returns for sending and
	 * receiving; a null list means no packet events of that kind, and a plugin plugged twice is
	 * called twice.
	 */
	public static void plug(ServicePluginBase oPlugin) {
		oPluginsList.add(oPlugin);
		
		ArrayList<String> oSendList = oPlugin.getSendPackets();
		ArrayList<String> oReceiveList = oPlugin.getReceivePackets();
		
		if (oSendList != null) {
			for (int ii = 0; ii < oSendList.size(); ii++) {
				String sPacketName = oSendList.get(ii);
				ArrayList<ServicePluginBase> oList = oSendPluginsList.get(sPacketName);
				
				if (oList == null) {
					oList = new ArrayList<ServicePluginBase>();
					oSendPluginsList.put(sPacketName, oList);
				}
				oList.add(oPlugin);
			}
		}
		
		if (oReceiveList != null) {
			for (int ii = 0; ii < oReceiveList.size(); ii++) {
				String sPacketName = oReceiveList.get(ii);
				ArrayList<ServicePluginBase> oList = oReceivePluginsList.get(sPacketName);
				
				if (oList == null) {
					oList = new ArrayList<ServicePluginBase>();
					oReceivePluginsList.put(sPacketName, oList);
				}
				oList.add(oPlugin);
			}
		}
	}
	
	public static void pluginsOnCreate(IIxmenoService oService, Context oContext) {
		for (int ii = 0; ii < oPluginsList.size(); ii++) {
			oPluginsList.get(ii).onCreate(oService, oContext);
		}
	}

	public static void pluginsOnDestroy(IIxmenoService oService) {
		for (int ii = 0; ii < oPluginsList.size(); ii++) {
			oPluginsList.get(ii).onDestroy(oService);
		}
	}

	public static void pluginsOnConnect(IIxmenoService oService) {
		for (int ii = 0; ii < oPluginsList.size(); ii++) {
			oPluginsList.get(ii).onConnect(oService);
		}
	}

	public static void pluginsOnDisconnect(IIxmenoService oService) {
		for (int ii = 0; ii < oPluginsList.size(); ii++) {
			oPluginsList.get(ii).onDisconnect(oService);
		}
	}

	/**
	 * A message with a null or empty name, or a name no plugin listed, reaches no plugin;
	 * pluginsOnSendPacket follows the same rule for sends.
	 */
	public static void pluginsOnReceivePacket(IIxmenoService oService, Message oMessage) {
		String sPacketName = oMessage.sPacketName;
		if (!TextUtils.isEmpty(sPacketName)) {
			ArrayList<ServicePluginBase> oPlugins = oReceivePluginsList.get(sPacketName);
			if (oPlugins != null) {
				for (int ii = 0; ii < oPlugins.size(); ii++) {
					oPlugins.get(ii).onReceivePacket(oService, oMessage);
				}
			}
		}
		
	}
	
	public static void pluginsOnSendPacket(IIxmenoService oService, Message oMessage) {
		String sPacketName = oMessage.sPacketName;
		if (!TextUtils.isEmpty(sPacketName)) {
			ArrayList<ServicePluginBase> oPlugins = oSendPluginsList.get(sPacketName);
			if (oPlugins != null) {
				for (int ii = 0; ii < oPlugins.size(); ii++) {
					oPlugins.get(ii).onSendPacket(oService, oMessage);
				}
			}
		}
		
	}
	

}
