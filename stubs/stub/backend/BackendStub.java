package stub.backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the maker's backend (backend.example:8889), for runs here: a small TCP server on
 * loopback (any free port) speaking ConnectionUnit's format, a 4-byte length and then the UTF-8
 * JSON frame {"type", "rid", "packet"} (a file also has "key" and "data" in Base64).
 * - "hello" gets "hello ok" with the client's uid (or a new one, given from 1 up), a hid and the
 *   moderator/admin flags set for that uid, then an "update" (ver, type) when the client's "ver"
 *   is below the version it was given.
 * - a file is stored under a new key and answered "file upload res" (code ok, id, key).
 * - any other packet with a request id is answered "<name> ok"; every answer carries the rid.
 * It keeps every frame it received; send() pushes a packet to the connected clients.
 */
public class BackendStub
{
	private ServerSocket oServer;
	private final List<JSONObject> oReceived = new ArrayList<JSONObject>();
	private final List<DataOutputStream> oClients = new ArrayList<DataOutputStream>();
	private final HashMap<String, byte[]> oFiles = new HashMap<String, byte[]>();
	private final HashMap<Long, int[]> oFlags = new HashMap<Long, int[]>();
	private long nNextUid = 1;
	private long nUpdateVer = 0;
	private String sUpdateType = null;

	public BackendStub() throws IOException
	{
		oServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread oAccept = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket oSocket = oServer.accept();
						Thread oClient = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								serve(oSocket);
							}
						}, "BackendStub-client");
						oClient.setDaemon(true);
						oClient.start();
					}
				}
				catch (Throwable e)
				{
					// сервер закрыт
				}
			}
		}, "BackendStub-accept");
		oAccept.setDaemon(true);
		oAccept.start();
	}

	public int getPort()
	{
		return oServer.getLocalPort();
	}

	/** moderator/admin flags the hello ok gives to this uid */
	public synchronized void setFlags(long nUid, int nModerator, int nAdmin)
	{
		oFlags.put(nUid, new int[]{nModerator, nAdmin});
	}

	/** clients whose version is below nVer get an update of this type after hello ok */
	public synchronized void setUpdate(long nVer, String sType)
	{
		nUpdateVer = nVer;
		sUpdateType = sType;
	}

	/** frames received so far whose packet has this name (null: all) */
	public synchronized List<JSONObject> getReceived(String sName)
	{
		List<JSONObject> oRes = new ArrayList<JSONObject>();
		for (JSONObject oFrame : oReceived)
		{
			if (sName == null || sName.equals(oFrame.optJSONObject("packet").optString("name")))
			{
				oRes.add(oFrame);
			}
		}
		return oRes;
	}

	public synchronized byte[] getFile(String sKey)
	{
		return oFiles.get(sKey);
	}

	/** pushes a packet (rid 0) to every connected client */
	public void send(JSONObject oPacket)
	{
		List<DataOutputStream> oList;
		synchronized (this)
		{
			oList = new ArrayList<DataOutputStream>(oClients);
		}
		for (DataOutputStream oOut : oList)
		{
			try
			{
				write(oOut, oPacket, 0);
			}
			catch (Exception e)
			{
				// клиент ушёл
			}
		}
	}

	public void close()
	{
		try
		{
			oServer.close();
			synchronized (this)
			{
				for (DataOutputStream oOut : oClients)
				{
					oOut.close();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	private void serve(Socket oSocket)
	{
		DataOutputStream oOut = null;
		try
		{
			DataInputStream oIn = new DataInputStream(oSocket.getInputStream());
			oOut = new DataOutputStream(oSocket.getOutputStream());
			synchronized (this)
			{
				oClients.add(oOut);
			}
			while (true)
			{
				byte[] vFrame = new byte[oIn.readInt()];
				oIn.readFully(vFrame);
				JSONObject oFrame = new JSONObject(new String(vFrame, "UTF-8"));
				synchronized (this)
				{
					oReceived.add(oFrame);
				}
				answer(oOut, oFrame);
			}
		}
		catch (Throwable e)
		{
			// клиент отключился
		}
		finally
		{
			synchronized (this)
			{
				oClients.remove(oOut);
			}
			try
			{
				oSocket.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private void answer(DataOutputStream oOut, JSONObject oFrame) throws Exception
	{
		String sType = oFrame.optString("type");
		int nRid = oFrame.optInt("rid", 0);
		JSONObject oPacket = oFrame.getJSONObject("packet");
		String sName = oPacket.optString("name");
		if ("PT_FILE".equals(sType))
		{
			String sStoredKey;
			synchronized (this)
			{
				sStoredKey = "srv-" + (oFiles.size() + 1);
				oFiles.put(sStoredKey, Base64.getDecoder().decode(oFrame.optString("data")));
			}
			JSONObject oRes = new JSONObject();
			oRes.put("name", "file upload res");
			oRes.put("code", "ok");
			oRes.put("id", oFrame.optString("key"));
			oRes.put("key", sStoredKey);
			write(oOut, oRes, nRid);
		}
		else if ("hello".equals(sName))
		{
			JSONObject oRes = new JSONObject();
			long nUid = oPacket.optLong("uid", 0);
			String sHid = oPacket.optString("hid", "");
			JSONObject oUpdate = null;
			synchronized (this)
			{
				if (nUid <= 0)
				{
					nUid = nNextUid++;
				}
				int[] vFlags = oFlags.containsKey(nUid) ? oFlags.get(nUid) : new int[]{0, 0};
				oRes.put("moderator", vFlags[0]);
				oRes.put("admin", vFlags[1]);
				if (sUpdateType != null && oPacket.optLong("ver", 0) < nUpdateVer)
				{
					oUpdate = new JSONObject();
					oUpdate.put("name", "update");
					oUpdate.put("ver", nUpdateVer);
					oUpdate.put("type", sUpdateType);
				}
			}
			oRes.put("name", "hello ok");
			oRes.put("uid", nUid);
			oRes.put("hid", sHid.length() > 0 ? sHid : "hid-" + nUid);
			write(oOut, oRes, nRid);
			if (oUpdate != null)
			{
				write(oOut, oUpdate, 0);
			}
		}
		else if (nRid != 0)
		{
			JSONObject oRes = new JSONObject();
			oRes.put("name", sName + " ok");
			write(oOut, oRes, nRid);
		}
	}

	private void write(DataOutputStream oOut, JSONObject oPacket, int nRid) throws Exception
	{
		JSONObject oFrame = new JSONObject();
		oFrame.put("type", "PT_JSON");
		oFrame.put("rid", nRid);
		oFrame.put("packet", oPacket);
		byte[] vFrame = oFrame.toString().getBytes("UTF-8");
		synchronized (oOut)
		{
			oOut.writeInt(vFrame.length);
			oOut.write(vFrame);
			oOut.flush();
		}
	}
}
