package com.ixmeno.lib.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ixmeno.lib.service.IxmenoServiceBase.EConnectionStatus;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * TCP-соединение с сервером SettingsCommon.SERVER_ADDR:SERVER_PORT.
 * Формат кадра: 4 байта длины (big-endian), затем UTF-8 JSON
 * {"type": "PT_JSON"|"PT_FILE"|"PT_PING", "rid": номер надёжного пакета, "packet": {...}},
 * у файла ещё "key" и "data" (байты в Base64).
 * Сеть работает в своих потоках; слушатели вызываются в потоке, создавшем объект (поток сервиса).
 */
public class ConnectionUnit
{
	public interface OnConnectionChangedListener
	{
		public void onConnectionChanged(EConnectionStatus eStatus);
	}

	public interface OnPackedReceivedListener
	{
		public void onPackedReceived(Message oMessage) throws Exception;
	}

	/**
	 * Socket connect timeout, ms.
	 */
	private static final int CONNECT_TIMEOUT = 15000;

	private IIxmenoService oService;
	private Context oContext;
	private Handler oHandler;

	private OnConnectionChangedListener oConnectionListener = null;
	private OnPackedReceivedListener oPacketListener = null;

	/**
	 * Atomic so the ping timer and callers can read it without the lock. It goes NO_CARRIER, then
	 * CONNECTING, then CONNECTED, then back to NO_CARRIER.
	 */
	private AtomicReference<EConnectionStatus> eStatus = new AtomicReference<EConnectionStatus>(EConnectionStatus.ECS_NO_CARRIER);

	/** текущее соединение: сокет, его очередь на запись и таймер пинга */
	private Socket oSocket = null;
	private LinkedBlockingQueue<byte[]> oWriteQueue = null;
	private Timer oPingTimer = null;

	public ConnectionUnit(IIxmenoService oService, Context oContext)
	{
		this.oService = oService;
		this.oContext = oContext;
		Looper oLooper = Looper.myLooper();
		// A thread without a looper gets listener calls on the main thread.
		oHandler = new Handler(oLooper != null ? oLooper : Looper.getMainLooper());
	}

	public void setOnConnectionChangedListener(OnConnectionChangedListener oListener)
	{
		oConnectionListener = oListener;
	}

	public void setPackedReceivedListener(OnPackedReceivedListener oListener)
	{
		oPacketListener = oListener;
	}

	public EConnectionStatus getStatusThreadSafe()
	{
		return eStatus.get();
	}

	public boolean isWifiThreadSafe()
	{
		NetworkInfo oInfo = getNetworkInfo();
		return (oInfo != null) && (oInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Тип сети, через которую идёт связь: "wifi", "mobile", "other" или "none"
	 */
	public String getCurrentConnection()
	{
		NetworkInfo oInfo = getNetworkInfo();
		if (oInfo == null)
		{
			return "none";
		}
		switch (oInfo.getType())
		{
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_MOBILE:
				return "mobile";
			default:
				return "other";
		}
	}

	private NetworkInfo getNetworkInfo()
	{
		try
		{
			ConnectivityManager oCM = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			return oCM.getActiveNetworkInfo();
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Открывает соединение, если его нет; итог сообщается слушателю
	 */
	public synchronized void connect()
	{
		// Only a caller that finds NO_CARRIER starts a connection; while connecting or connected,
		// further calls do nothing.
		if (!eStatus.compareAndSet(EConnectionStatus.ECS_NO_CARRIER, EConnectionStatus.ECS_CONNECTING))
		{
			return;
		}
		notifyStatus(EConnectionStatus.ECS_CONNECTING);

		// Each connection gets its own socket and queue, handed to its threads as finals, so an
		// old thread never touches a newer connection's objects.
		final Socket oNewSocket = new Socket();
		final LinkedBlockingQueue<byte[]> oQueue = new LinkedBlockingQueue<byte[]>();
		oSocket = oNewSocket;
		oWriteQueue = oQueue;

		Thread oReader = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runConnection(oNewSocket, oQueue);
			}
		}, "ConnectionUnit-read");
		oReader.setDaemon(true);
		oReader.start();
	}

	/**
	 * Поток чтения: соединяется, запускает поток записи и читает кадры до разрыва
	 */
	private void runConnection(final Socket oSock, final LinkedBlockingQueue<byte[]> oQueue)
	{
		try
		{
			String sAddr = SettingsCommon.SERVER_ADDR.get();
			int nPort = SettingsCommon.SERVER_PORT.get();
			Log.d("connecting to " + sAddr + ":" + nPort);
			// Blocks up to CONNECT_TIMEOUT. A failure ends up in finally and reports NO_CARRIER.
			oSock.connect(new InetSocketAddress(sAddr, nPort), CONNECT_TIMEOUT);

			Thread oWriter = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					runWriter(oSock, oQueue);
				}
			}, "ConnectionUnit-write");
			oWriter.setDaemon(true);
			oWriter.start();

			// Status and ping change under the same lock closeSocket takes, so a concurrent close
			// cannot slip between them.
			synchronized (this)
			{
				// статус меняется до того, как слушатель узнает о соединении
				eStatus.set(EConnectionStatus.ECS_CONNECTED);
				startPing();
			}
			notifyStatus(EConnectionStatus.ECS_CONNECTED);

			DataInputStream oIn = new DataInputStream(oSock.getInputStream());
			while (true)
			{
				int nLength = oIn.readInt();
				// readInt is signed: a length with the top bit set comes out negative and ends the
				// connection.
				if (nLength < 0)
				{
					throw new Exception("bad frame length " + nLength);
				}
				if (nLength > SettingsCommon.CLIENT_SIDE_PACKET_LIMIT)
				{
					// слишком большой пакет не принимается: пропускаем его байты
					Log.e("packet refused, size " + nLength);
					oIn.skipBytes(nLength);
					continue;
				}
				byte[] vFrame = new byte[nLength];
				oIn.readFully(vFrame);
				Message oMessage = decode(vFrame);
				// Ping frames only keep the line alive and never reach the listener. Frames that
				// can't be decoded are logged and skipped.
				if (oMessage != null && oMessage.eType != Message.EPacketType.PT_PING)
				{
					notifyPacket(oMessage);
				}
			}
		}
		catch (Throwable e)
		{
			Log.d("connection closed: " + e.getMessage());
		}
		finally
		{
			closeSocket(oSock, oQueue);
		}
	}

	/**
	 * Поток записи: пишет кадры из очереди; пустой массив - конец
	 */
	private void runWriter(Socket oSock, LinkedBlockingQueue<byte[]> oQueue)
	{
		try
		{
			DataOutputStream oOut = new DataOutputStream(oSock.getOutputStream());
			while (true)
			{
				byte[] vFrame = oQueue.take();
				// encode never yields an empty array (the JSON text is at least "{}"), so the
				// empty array can serve as the stop marker.
				if (vFrame.length == 0)
				{
					break;
				}
				oOut.writeInt(vFrame.length);
				oOut.write(vFrame);
				oOut.flush();
			}
		}
		catch (Throwable e)
		{
			Log.d("write stopped: " + e.getMessage());
			try
			{
				// Closing the socket also makes the reader's readInt fail, so both threads end.
				oSock.close();
			}
			catch (Exception e2)
			{
			}
		}
	}

	/**
	 * Закрывает сокет этого соединения; если оно текущее - статус ECS_NO_CARRIER
	 */
	private void closeSocket(Socket oSock, LinkedBlockingQueue<byte[]> oQueue)
	{
		try
		{
			oSock.close();
		}
		catch (Exception e)
		{
		}
		// Wakes the writer, which may be blocked in take, so that it exits.
		oQueue.offer(new byte[0]);
		boolean bCurrent;
		synchronized (this)
		{
			// A late close from an old connection must not reset a newer connection's socket,
			// queue or status.
			bCurrent = (oSocket == oSock);
			if (bCurrent)
			{
				oSocket = null;
				oWriteQueue = null;
				stopPing();
				eStatus.set(EConnectionStatus.ECS_NO_CARRIER);
			}
		}
		if (bCurrent)
		{
			// Called outside the lock; the listener runs later on the handler thread.
			notifyStatus(EConnectionStatus.ECS_NO_CARRIER);
		}
	}

	public void disconnect()
	{
		Socket oSock;
		synchronized (this)
		{
			oSock = oSocket;
		}
		if (oSock != null)
		{
			// поток чтения увидит закрытие и сообщит ECS_NO_CARRIER
			try
			{
				// If the socket is still connecting, closing it aborts the connect call the same
				// way.
				oSock.close();
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}
		}
	}

	public void destroy()
	{
		// Listeners are cleared first, so callbacks still queued on the handler find null and do
		// nothing.
		oConnectionListener = null;
		oPacketListener = null;
		disconnect();
	}

	/**
	 * Ставит пакет в очередь на отправку; пакеты больше CLIENT_SIDE_PACKET_LIMIT отклоняются
	 */
	public void sendMessage(Message oMessage)
	{
		if (oMessage == null)
		{
			return;
		}
		byte[] vFrame = encode(oMessage);
		if (vFrame == null)
		{
			return;
		}
		// The reader applies the same limit to incoming frames. Here it is checked before
		// queueing.
		if (vFrame.length > SettingsCommon.CLIENT_SIDE_PACKET_LIMIT)
		{
			Log.e("packet refused: " + oMessage.sPacketName + ", size " + vFrame.length);
			return;
		}
		LinkedBlockingQueue<byte[]> oQueue;
		synchronized (this)
		{
			// Status and queue are read together under the lock. Packets sent while not connected
			// are dropped, not buffered.
			oQueue = (eStatus.get() == EConnectionStatus.ECS_CONNECTED) ? oWriteQueue : null;
		}
		if (oQueue == null)
		{
			Log.d("not connected, packet dropped: " + oMessage.sPacketName);
			return;
		}
		oQueue.offer(vFrame);
	}

	private byte[] encode(Message oMessage)
	{
		try
		{
			JSONObject oFrame = new JSONObject();
			oFrame.put("type", oMessage.eType.name());
			// rid is a byte, so it goes out as a number in -128..127.
			oFrame.put("rid", oMessage.nRequestId);
			oFrame.put("packet", oMessage.oPacket != null ? oMessage.oPacket : new JSONObject());
			if (oMessage.eType == Message.EPacketType.PT_FILE)
			{
				oFrame.put("key", oMessage.sKey);
				oFrame.put("data", oMessage.vData != null ? Base64.encodeToString(oMessage.vData, Base64.NO_WRAP) : "");
			}
			return oFrame.toString().getBytes("UTF-8");
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
			return null;
		}
	}

	private Message decode(byte[] vFrame)
	{
		try
		{
			JSONObject oFrame = new JSONObject(new String(vFrame, "UTF-8"));
			Message.EPacketType eType = Message.EPacketType.valueOf(oFrame.optString("type", "PT_JSON"));
			// An unknown type name throws and the frame is dropped. rid is cut to a byte, e.g. 300
			// becomes 44.
			Message oMessage = new Message(oFrame.getJSONObject("packet"), (short) eType.ordinal(), (byte) oFrame.optInt("rid", 0));
			if (eType == Message.EPacketType.PT_FILE)
			{
				oMessage.sKey = oFrame.optString("key");
				// A missing "data" decodes to an empty array.
				oMessage.vData = Base64.decode(oFrame.optString("data"), Base64.NO_WRAP);
			}
			return oMessage;
		}
		catch (Exception e)
		{
			Log.e("bad packet: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Пинг раз в PING_INTERVAL через сервис, только при PPT_PRESENT
	 */
	private void startPing()
	{
		if (SettingsCommon.ePingPresenceType != SettingsCommon.EPingPresenceType.PPT_PRESENT)
		{
			return;
		}
		long nInterval = SettingsCommon.PING_INTERVAL.get();
		// Daemon timer; the first ping goes out one interval after connecting.
		oPingTimer = new Timer("ConnectionUnit-ping", true);
		oPingTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					if (eStatus.get() == EConnectionStatus.ECS_CONNECTED)
					{
						// Sent through the service, not straight into the queue.
						oService.sendPacket(new Message(new JSONObject(), (short) Message.EPacketType.PT_PING.ordinal(), (byte) 0));
					}
				}
				catch (Throwable e)
				{
					Log.e("ping: " + e.getMessage());
				}
			}
		}, nInterval, nInterval);
	}

	private void stopPing()
	{
		if (oPingTimer != null)
		{
			oPingTimer.cancel();
			oPingTimer = null;
		}
	}

	private void notifyStatus(final EConnectionStatus eNewStatus)
	{
		oHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Read when the post runs, so a listener cleared by destroy is not called.
				OnConnectionChangedListener oListener = oConnectionListener;
				if (oListener == null)
				{
					return;
				}
				try
				{
					oListener.onConnectionChanged(eNewStatus);
				}
				catch (Exception e)
				{
					Log.e("Exception: " + e.getMessage());
				}
			}
		});
	}

	private void notifyPacket(final Message oMessage)
	{
		oHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				OnPackedReceivedListener oListener = oPacketListener;
				if (oListener == null)
				{
					return;
				}
				try
				{
					oListener.onPackedReceived(oMessage);
				}
				catch (Exception e)
				{
					Log.e("Exception: " + e.getMessage());
				}
			}
		});
	}
}
