/*
 * Base for service plugins: subclasses name the packets they want in getSendPackets and
 * getReceivePackets, and override only the event methods they need, since each one defaults to
 * doing nothing.
 */
package com.ixmeno.lib.service;

import android.content.Context;

import java.util.ArrayList;

public abstract class ServicePluginBase {
	public abstract ArrayList<String> getSendPackets();
	
	public abstract ArrayList<String> getReceivePackets();
	
	public void onCreate(IIxmenoService oService, Context oContext) {}
	
	public void onDestroy(IIxmenoService oService) {}
	
	public void onConnect(IIxmenoService oService) {}
	
	public void onDisconnect(IIxmenoService oService) {}
	
	public void onReceivePacket(IIxmenoService oService, Message oMessage) {}
	
	public void onSendPacket(IIxmenoService oService, Message oMessage){}

}
