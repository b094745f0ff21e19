/*
 * Runs a background Android service that keeps one server connection through a ConnectionUnit and
 * moves JSON packets between bound clients and that connection. Outgoing messages go into a send
 * queue that a Runnable drains on the service looper, letting plugins see each one before the
 * connection sends it. Incoming packets arrive through onPacketReceived: handshake, file upload
 * and update packets are handled here, and all others are queued for readPacket and announced by
 * broadcast. Messages with a nonzero request id are stored in PacketsSafeDB until a packet
 * carrying that id deletes them, and PacketsCommon.resendSafePackets is called after each connect.
 * In on-demand mode a timer drops the connection after five idle minutes unless the app is in
 * front with the screen on.
 */
package com.ixmeno.lib.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixmeno.lib.R;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.PacketsCommon;
import com.ixmeno.lib.utils.PacketsSafeDB;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IxmenoServiceBase extends Service implements IIxmenoService {
	
	/**
	 * States reported by the ConnectionUnit; onConnectionChanged sends the same not-connected
	 * broadcast for CONNECTING and NO_CARRIER.
	 */
	public enum EConnectionStatus{
		ECS_CONNECTING,
		ECS_CONNECTED,
		ECS_NO_CARRIER
	}
	
	public enum ENetworkStatus{
		NS_CONNECTED,
		NS_NOT_CONNECTED,
		NS_CONNECTING
	}
	
	public enum EWifiStatus{
		WS_SEARCH,
		WS_CONNECTED,
		WS_OFF
	}

	/**
	 * Looper of the thread that ran onCreate, which for a service is the main thread; every
	 * Handler here posts to it, so connect, disconnect, sending and the idle check run one at a
	 * time on that thread.
	 */
	private Looper oServiceLooper;

	private ConnectionUnit oConnection;

	private SimpleDataCommon oSimpledata;
	
	/**
	 * Callers may fill this from any thread; each put is followed by exactly one post of
	 * sendMessage, which takes one message off, so every poll finds a message in FIFO order.
	 */
	private LinkedBlockingQueue<Message> oSendQueue;
	
	/**
	 * Holds incoming packets not handled by this class; readPacket polls it and returns null when
	 * it is empty.
	 */
	private LinkedBlockingQueue<Message> oReadQueue;
	
	/**
	 * Maps the sKey of each pending file message to the hashCode of the message waiting for that
	 * upload; one message may have several file keys.
	 */
	private ConcurrentHashMap<String, Integer> oFileWaitingList = new ConcurrentHashMap<String, Integer>();
	
	/**
	 * Holds each waiting message under its hashCode until the last of its file uploads is
	 * confirmed.
	 */
	private ConcurrentHashMap<Integer, Message> oFileWaitingMessageList = new ConcurrentHashMap<Integer, Message>();
	
	/**
	 * Set from the moderator and admin fields of the hello ok reply; getStatus reports both, and
	 * moderator-only updates check bModerator.
	 */
	private AtomicBoolean bModerator = new AtomicBoolean(false);
	private AtomicBoolean bAdmin = new AtomicBoolean(false);
	
	private Timer oConnectionTimer = null;
	/**
	 * Time of the last non-ping send in on-demand mode or of the last connect request; the idle
	 * check measures from it.
	 */
	private AtomicLong nLastConnectionActivity = new AtomicLong(Dates.getTimeNow());
	
	/**
	 * Sets up the queues, plugins and listeners before any connect; persistent mode connects at
	 * once, while on-demand mode waits for connect().
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		oServiceLooper = Looper.myLooper();
		oSimpledata = SimpleDataCommon.getInstance(getApplicationContext());
		oSendQueue = new LinkedBlockingQueue<Message>();
		oReadQueue = new LinkedBlockingQueue<Message>();
		
		Plugins.pluginsOnCreate(this, getApplicationContext());
		
		oConnection = new ConnectionUnit(this, getApplicationContext());
		oConnection.setOnConnectionChangedListener(onConnectionChanged);
		oConnection.setPackedReceivedListener(onPacketReceived);
		
		if (SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_PERSISTENT) {
			oConnection.connect();
		}
		
		// Called only to create the safe-packet store early; the returned instance is not kept.
		PacketsSafeDB.getInstance(getApplicationContext());
		
		
		if (SettingsCommon.bUseGoogleAnalytics) {
			Log.d("GA service start "+getClass().getCanonicalName());
			EasyTracker.getInstance().setContext(getApplicationContext());
	        EasyTracker.getTracker().sendEvent("srvs", "service_created", getPackageName(), 0L);
		}
	}


	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the intent is
	 * ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * Plugins are told first, then the idle timer is stopped so it posts no StopConnection after
	 * the connection is destroyed.
	 */
	@Override
	public void onDestroy() {
		Plugins.pluginsOnDestroy(this);
		if (oConnectionTimer != null) {
			oConnectionTimer.cancel();
		}
		oConnection.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent oIntent) {
		// Each bind gets a new LocalBinder wrapping this instance.
		return new LocalBinder<IxmenoServiceBase>(this);
	}
	
	@Override
	public EConnectionStatus isConnected() {
		return oConnection.getStatusThreadSafe(); 
	}
	
	/**
	 * Acts only in on-demand mode, and posts the work to the service looper so it is ordered with
	 * sends and with the idle check.
	 */
	@Override
	public void connect() {
		if (SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_ON_DEMAND) {
			new Handler(oServiceLooper).post(connectRoutine);
		}
	}
	
	@Override
	public void disconnect() {
		if (SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_ON_DEMAND) {
			new Handler(oServiceLooper).post(disconnectRoutine);
		}
	}
	
	/**
	 * The store happens before the connection check, so a message with a nonzero request id is
	 * kept even when offline and can be resent later; other messages are dropped silently when not
	 * connected. Pings do not count as activity, so keep-alives alone still let the idle timer
	 * disconnect.
	 */
	@Override
	public void sendPacket (Message oMessage) {
		if (oMessage.nRequestId != 0) {
			PacketsSafeDB.getInstance(getApplicationContext()).insert(oMessage);
		}
		if (oConnection.getStatusThreadSafe() == EConnectionStatus.ECS_CONNECTED) {
			if (
					(SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_ON_DEMAND) &&
					(oMessage.eType != Message.EPacketType.PT_PING)
			) {
				nLastConnectionActivity.set(Dates.getTimeNow());
			}
			try {
				oSendQueue.put(oMessage);
				new Handler(oServiceLooper).post(sendMessage);
			} catch (Exception e) {
				Log.e("Exception: " + e.getMessage());
			}
		}
	}
	
	@Override
	public void sendPacketWithFile(Message oFileMessage, Message oMessage) {
		Message[] oFileMessages = {oFileMessage};
		sendPacketWithFile(oFileMessages, oMessage);
	}
	
	/**
	 * Only the file messages are sent here; each non-null one is registered under its sKey against
	 * oMessage.hashCode(), and oMessage itself is sent by onPacketReceived after its last file
	 * upload res. Example: files with keys a and b both map to hash h; after a is confirmed h is
	 * still a value in the map, after b it is not, so oMessage is sent then.
	 */
	@Override
	public void sendPacketWithFile(Message[] oFileMessages, Message oMessage) {
 		if (oMessage.nRequestId != 0) {
			for (int ii = 0; ii < oFileMessages.length; ii++) {
				if (oFileMessages[ii] != null) {
					PacketsSafeDB.getInstance(getApplicationContext()).insert(oFileMessages[ii]);
				}
				PacketsSafeDB.getInstance(getApplicationContext()).insert(oMessage);
			}
		}
		if (oConnection.getStatusThreadSafe() == EConnectionStatus.ECS_CONNECTED) {
			for (int ii = 0; ii < oFileMessages.length; ii++) {
				try {
					if (oFileMessages[ii] != null) {
						oSendQueue.put(oFileMessages[ii]);
						new Handler(oServiceLooper).post(sendMessage);
						oFileWaitingList.put(oFileMessages[ii].sKey, oMessage.hashCode());
						oFileWaitingMessageList.put(oMessage.hashCode(), oMessage);
					}
				} catch (Exception e) {
					Log.e("Exception: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public byte getNextSafePacketNumber() {
		return PacketsSafeDB.getInstance(getApplicationContext()).getNextPacketNum();
	}
	
	@Override
	public Message readPacket() {
		return oReadQueue.poll();
	}
	
	
	@Override
	public Bundle getStatus() {
		Bundle oRes = new Bundle();
		oRes.putBoolean("bAdmin", bAdmin.get());
		oRes.putBoolean("bModerator", bModerator.get());
		oRes.putBoolean("bWifi", oConnection.isWifiThreadSafe());
		return oRes;
	}

	
	private IIxmenoService getServiceInterface() {
		return this;
	}
	
	private Context getServiceContext() {
		return this;
	}
	
	/**
	 * Sends the stored crash text and then clears it, so the same crash is not reported again on
	 * the next connect; an empty value means there is nothing to send.
	 */
	private void checkCrash() {
		String sCrash = oSimpledata.getLastCrash();
		if (!TextUtils.isEmpty(sCrash)) {
			PacketsCommon.sendLogCrash(this, sCrash);
			oSimpledata.setLastCrash("");
		}
	}
	
	protected void resendSafePackets(){
		Log.d("RESEND PACKETS STARTED");
		PacketsCommon.resendSafePackets(this, getApplicationContext());
	}
		
	/**
	 * Replaces any running idle timer with a fresh one and resets the activity time, so a new
	 * connection gets the full five idle minutes before it can be dropped.
	 */
	private Runnable connectRoutine = new Runnable() {
		
		@Override
		public void run() {
			if (oConnectionTimer != null) {
				oConnectionTimer.cancel();
			}
			// checks every 3 minutes whether the idle connection should be dropped
			oConnectionTimer = new Timer();
			oConnectionTimer.schedule(
					new ConnectionTimerTask(getServiceContext()), 
					3 * Dates.MILLIS_IN_MINUTE, 
					3 * Dates.MILLIS_IN_MINUTE
			);
			
			nLastConnectionActivity.set(Dates.getTimeNow());
			
			Log.d("!!!!! CONNECT REQUESTED");
			
			oConnection.connect();
		}
	};
	
	/**
	 * oConnectionTimer is read and written only on the service looper thread; the Timer thread
	 * itself only posts StopConnection.
	 */
	private Runnable disconnectRoutine = new Runnable() {
		
		@Override
		public void run() {
			oConnection.disconnect();
			if (oConnectionTimer != null) {
				oConnectionTimer.cancel();
				oConnectionTimer = null;
			}
		}
	};
	
	
	/**
	 * Runs on the Timer's own thread every three minutes and only posts to the service looper.
	 * Example: with the last activity at minute 0, the check at minute 3 sees 3, which is not over
	 * 5, and does nothing; the check at minute 6 sees 6 and posts StopConnection.
	 */
	private class ConnectionTimerTask extends TimerTask {
		private Handler oHandler;
		
		public ConnectionTimerTask(Context oContext) {
			oHandler = new Handler(oServiceLooper);
		}
		
		@Override
		public void run() {
			if (Dates.getTimeNow() - nLastConnectionActivity.get() > 5 * Dates.MILLIS_IN_MINUTE) {
				oHandler.post(StopConnection);
			} 
		}
	}
	
	/**
	 * Checks the mode again and keeps the connection while the app's activity is on top and the
	 * screen is on; the timer keeps running in that case, so the check repeats three minutes
	 * later.
	 */
	private Runnable StopConnection = new Runnable() {
		@Override
		public void run() {
			if (SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_ON_DEMAND) {
				if ( isActivityOnTop(getContext()) && isScreenOn(getContext()) ) {
					Log.d("Disconnect Timer: activity on top");
				} else {
					Log.d("Disconnect Timer: disconnect");
					oConnection.disconnect();
					if (oConnectionTimer != null) {
						oConnectionTimer.cancel();
						oConnectionTimer = null;
					}
				}
			} 
		}
	};
	
	
	/**
	 * On connect the hello goes out first, then clients and plugins are told, then a stored crash
	 * report and the stored safe packets are sent.
	 */
	ConnectionUnit.OnConnectionChangedListener onConnectionChanged = new ConnectionUnit.OnConnectionChangedListener() {
		
		@Override
		public void onConnectionChanged(EConnectionStatus eStatus) {
			switch (eStatus) {
				case ECS_CONNECTING: {
					sendBroadcast(new Intent(Intents.INTENT_NOT_CONNECTED));
					break;
				}
				case ECS_CONNECTED: {

					PacketsCommon.sendHello(getServiceInterface(), 
							getApplicationContext(), 
							oSimpledata, 
							oConnection.getCurrentConnection());
					
					sendBroadcast(new Intent(Intents.INTENT_CONNECTED));
					Plugins.pluginsOnConnect(getServiceInterface());
					checkCrash();
					resendSafePackets();
					
					break;
				}
				case ECS_NO_CARRIER: {
					sendBroadcast(new Intent(Intents.INTENT_NOT_CONNECTED));
					Plugins.pluginsOnDisconnect(getServiceInterface());
					break;
				}
			}
		}
	};
	
	/**
	 * Swaps the temporary file id for the server key by text replacement over the whole JSON
	 * string, so every quoted occurrence of the id in any field changes. Example: id "f1" with key
	 * "k9" turns {"img":"f1"} into {"img":"k9"}. On a JSONException the message is left unchanged.
	 */
	protected void onFileUploadRes(Message oSendMessage, JSONObject oPacket) {
		try {
			oSendMessage.oPacket = new JSONObject(oSendMessage.oPacket.toString().replaceAll("\""+oPacket.getString("id")+"\"","\""+oPacket.getString("key")+"\""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A nonzero request id removes the stored copy first, whatever the packet type; exceptions
	 * from getString or getLong in the file and update branches propagate to ConnectionUnit.
	 */
	ConnectionUnit.OnPackedReceivedListener onPacketReceived = new ConnectionUnit.OnPackedReceivedListener() {
		@Override
		public void onPackedReceived(Message oMessage) throws Exception{
			String sAction = oMessage.sPacketName;
			JSONObject oPacket = oMessage.oPacket;
			
			if (oMessage.nRequestId != 0) {
				PacketsSafeDB.getInstance(getApplicationContext()).delete(oMessage.nRequestId);
			}
			
			// A missing or non-numeric moderator or admin field counts as false; uid and hid are
			// stored only when present.
			if (sAction.equals("hello ok")) {
				try{
					if (oPacket.getLong("moderator") > 0) {
						bModerator.set(true);
					} else {
						bModerator.set(false);
					}
				} catch (Exception e) {
					bModerator.set(false);
				}
				
				try{
					if (oPacket.getLong("admin") > 0) {
						bAdmin.set(true);
					} else {
						bAdmin.set(false);
					}
				} catch (Exception e) {
					bAdmin.set(false);
				}
				
				try {
					long nUid = oPacket.getLong("uid");
					oSimpledata.setUid(nUid);
				} catch (Exception e) {
					Log.e("Exception: " + e.getMessage());
				}
				try {
					String sHid = oPacket.getString("hid");
					oSimpledata.setHid(sHid);
				} catch (Exception e) {
					Log.e("Exception: " + e.getMessage());
				}
			} else if (sAction.equals("file upload res")) {
				// Any code other than ok leaves the waiting entries in place.
				if (oPacket.getString("code").equals("ok")) {
					String sKey = oPacket.getString("id");
					Integer nKey = oFileWaitingList.get(sKey);
					// a file resent from the safe store has no message waiting for it
					if (nKey == null) return;
					Message oSendMessage = oFileWaitingMessageList.get(nKey);
					
					oFileWaitingList.remove(sKey);
					
					onFileUploadRes(oSendMessage, oPacket);
					
					// contains() looks at the values: send once no file of this message is pending
					if (!oFileWaitingList.contains(nKey)) {
						oFileWaitingMessageList.remove(nKey);
						sendPacket(oSendMessage);
					}
				}
			} else if (sAction.equals("update")) {
				// Soft and hard updates are stored when the version differs from the stored one,
				// and only hard shows a notification; moders updates are stored and shown only to
				// moderators. A repeated packet with the same version does nothing, so it notifies
				// once.
				long nVer = oPacket.getLong("ver");
				String sType = oPacket.getString("type");
				if (sType.equals("soft")||sType.equals("hard")){
					if (oSimpledata.getUpVersion() != nVer){
						oSimpledata.setUpVersion(nVer);
						oSimpledata.setUpPacket(oMessage.oPacket.toString());
						if (sType.equals("hard"))
						doNotify(getContext(),
								getResources().getString(R.string.app_name),
								getResources().getString(R.string.update_available), 
								SettingsCommon.updateIntent, R.drawable.icon, 0);
					}
				} else if (sType.equals("moders")){
					if (bModerator.get()) {
						if (oSimpledata.getUpVersion() != nVer) {
							oSimpledata.setUpVersion(nVer);
							oSimpledata.setUpPacket(oMessage.oPacket.toString());
							doNotify(getContext(),
									getResources().getString(R.string.app_name),
									getResources().getString(R.string.update_available), 
									SettingsCommon.updateIntent, R.drawable.icon, 0);
						}
					}
				}
			} else {
				// Plugins registered for this packet name see it before it is queued for
				// readPacket.
				Plugins.pluginsOnReceivePacket(getServiceInterface(), oMessage);
				oReadQueue.put(oMessage);
				sendBroadcast(new Intent(Intents.INTENT_PACKET_RECEIVED));
			}
		}
	};
	
	private Runnable sendMessage = new Runnable() {
		
		@Override
		public void run() {
			Message oMessage = oSendQueue.poll();
			Plugins.pluginsOnSendPacket(getServiceInterface(), oMessage);
			oConnection.sendMessage(oMessage);
		}
	};

	
	/**
	 * Compares the package of the top activity in the most recent task with
	 * SettingsCommon.IDENT_APP.
	 */
	public static boolean isActivityOnTop(Context oContext) {
		ActivityManager am = (ActivityManager) oContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		return taskInfo.get(0).topActivity.getPackageName().equals(SettingsCommon.IDENT_APP);
	}
	
	/**
	 * Plays sound only when Dates.isDayTime() is true, and the notification clears itself when
	 * tapped; posting again with the same nNotifyId replaces the earlier notification, as the
	 * update notices do with id 0.
	 */
	public static void doNotify(Context oContext, String sNotification, String sMessage, Intent oPendingIntent, int nIconId, int nNotifyId) {
		Notification notification = new Notification(nIconId, sNotification, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (Dates.isDayTime()) {
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		notification.setLatestEventInfo (oContext, sNotification, sMessage, 
				PendingIntent.getActivity( oContext, 0, 
						oPendingIntent, 
						PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager nm = (NotificationManager) oContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(nNotifyId, notification);
	}
	
	/**
	 * Removes a notification posted by doNotify under the same id.
	 */
	public static void suppressNotify(Context oContext, int nNotifyId) {
		NotificationManager nm = (NotificationManager) oContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(nNotifyId);
	}
	
	public static boolean isScreenOn(Context oContext) {
		PowerManager pm = (PowerManager) oContext.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	private Context getContext() {
		return this;
	}
	
	
}
