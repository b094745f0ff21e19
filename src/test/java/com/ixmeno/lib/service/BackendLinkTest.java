package com.ixmeno.lib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ixmeno.diary.TestHost;
import com.ixmeno.diary.gui.NoteActivity;
import com.ixmeno.diary.gui.PortalActivity;
import com.ixmeno.diary.service.IxmenoDiaryService;
import com.ixmeno.lib.application.CrashSender;
import com.ixmeno.lib.files.FileBase;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.gui.common.GrandActivity3ListView;
import com.ixmeno.lib.service.IxmenoServiceBase.EConnectionStatus;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Imaginerium;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.PacketsBase;
import com.ixmeno.lib.utils.PacketsSafeDB;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendStub;

/** The service's link to the backend, run against the loopback stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendLinkTest
{
	/**
	 * Rebuilt for every test in setUp, after TestHost.resetSingletons().
	 */
	private Application oApp;
	private BackendStub oServer;
	private IxmenoDiaryService oService;
	private SimpleDataCommon oData;

	/**
	 * A condition polled by waitFor. An exception from ok() is not caught there, so it fails the
	 * test.
	 */
	private abstract static class Cond
	{
		abstract boolean ok() throws Exception;
	}

	/**
	 * A screen that keeps the last collection handed to onImagesReceived, so a test can see what
	 * the cache delivered.
	 */
	public static class ImagesActivity extends GrandActivity3ListView
	{
		ImageCollection oGot = null;

		@Override
		public void onImagesReceived(ImageCollection oImages)
		{
			oGot = oImages;
		}
	}

	@Before
	public void setUp() throws Exception
	{
		TestHost.resetSingletons();
		oApp = RuntimeEnvironment.getApplication();
		oData = SimpleDataCommon.getInstance(oApp);
		oServer = TestHost.startBackend();
		oService = TestHost.bindService();
	}

	@After
	public void tearDown()
	{
		// Idling between disconnect and onDestroy lets anything the disconnect posted to the main
		// looper run before the service is gone.
		oService.disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		oService.onDestroy();
		oServer.close();
	}

	/** idles the main looper until the condition holds (at most 10 s) */
	private void waitFor(Cond oCond) throws Exception
	{
		// Checked once before idling, so a condition that already holds returns at once. The loop
		// allows 500 rounds of 20 ms, about 10 s.
		boolean bOk = oCond.ok();
		for (int ii = 0; ii < 500 && !bOk; ii++)
		{
			// Callbacks posted to the main thread run only when the looper is idled, so polling
			// without this would never see them.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			bOk = oCond.ok();
		}
		assertTrue("condition not met in time", bOk);
	}

	private void connect() throws Exception
	{
		oService.connect();
		// Being connected is judged by the server having assigned a uid. A uid of 0 means none has
		// been assigned yet.
		waitFor(new Cond() { boolean ok() { return oData.getUid() != 0; } });
	}

	private int countBroadcasts(String sAction)
	{
		int nRes = 0;
		// Robolectric keeps every broadcast sent since the test began, so counts add up over the
		// whole test.
		for (Intent oIntent : shadowOf(oApp).getBroadcastIntents())
		{
			if (sAction.equals(oIntent.getAction())) nRes++;
		}
		return nRes;
	}

	/** once the server has this packet, the ones sent before it are there too */
	private void syncWithServer() throws Exception
	{
		// This relies on the link delivering packets in the order they were sent. Number 0 is
		// never given out by getNextPacketNum.
		oService.sendPacket(new Message(PacketsBase.getNewPacket("mark"), (short) 0, (byte) 0));
		waitFor(new Cond() { boolean ok() { return oServer.getReceived("mark").size() > 0; } });
	}

	private int eventsStored()
	{
		SQLiteDatabase oDb = SQLiteDatabase.openDatabase(oApp.getDatabasePath("ixmeno_events.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Sums val rather than counting rows: both events below count toward the total of 2.
		Cursor oCursor = oDb.rawQuery("select sum(val) from events", null);
		oCursor.moveToFirst();
		// sum() over no rows gives NULL, which getInt reads as 0. The waits for an empty store
		// depend on that.
		int nRes = oCursor.getInt(0);
		oCursor.close();
		oDb.close();
		return nRes;
	}

	@Test
	public void screenBindsServiceWhichConnectsAndSaysHello() throws Exception
	{
		oServer.setFlags(1, 1, 1);
		Robolectric.buildActivity(NoteActivity.class).setup();
		waitFor(new Cond() { boolean ok() { return oService.getStatus().getBoolean("bAdmin"); } });

		JSONObject oHello = oServer.getReceived("hello").get(0).getJSONObject("packet");
		assertEquals("mobile", oHello.getString("connection"));
		assertEquals(1, oData.getUid());
		assertEquals("hid-1", oData.getHid());
		assertTrue(oService.getStatus().getBoolean("bModerator"));
		// Exactly one connected broadcast: the bind and the connect must not announce it twice.
		assertEquals(1, countBroadcasts(Intents.INTENT_CONNECTED));
	}

	@Test
	public void safePacketIsKeptUntilAnsweredAndResentOnConnect() throws Exception
	{
		Message oMessage = new Message(PacketsBase.getNewPacket("note"), (short) 0, oService.getNextSafePacketNumber());
		oService.sendPacket(oMessage);
		// the process restarts while offline
		TestHost.setStatic(PacketsSafeDB.class, "oInstance", null);
		// The packet is still there after the instance is dropped, so it was written to the
		// database and not only held in memory.
		assertEquals(1, PacketsSafeDB.getInstance(oApp).getAll().size());

		connect();
		waitFor(new Cond() { boolean ok() { return PacketsSafeDB.getInstance(oApp).getAll().isEmpty(); } });
		// The resent packet keeps the request id it was given before the restart.
		assertEquals(oMessage.nRequestId, oServer.getReceived("note").get(0).getInt("rid"));

		// a store left untouched for longer than its lifetime (24 h) is dropped when it is opened
		PacketsSafeDB.getInstance(oApp).insert(new Message(PacketsBase.getNewPacket("old"), (short) 0, (byte) 99));
		// Closed first, so that no later write through this instance changes the file time set on
		// the next line.
		PacketsSafeDB.getInstance(oApp).close();
		oApp.getDatabasePath("ixmeno_safe_packets.db").setLastModified(System.currentTimeMillis() - 2 * Dates.MILLIS_IN_DAY);
		TestHost.setStatic(PacketsSafeDB.class, "oInstance", null);
		assertTrue(PacketsSafeDB.getInstance(oApp).getAll().isEmpty());
	}

	@Test
	public void eventsGoOutWithDayCountsOnConnect() throws Exception
	{
		EventCollector.createEvent("act.open", "main");
		EventCollector.destroy(); // a later event opens the store again
		EventCollector.createEvent("act.open", "main");
		assertEquals(2, eventsStored());

		connect();
		// Both must hold: the packet has arrived, and the sent events have been removed from the
		// store.
		waitFor(new Cond() { boolean ok() { return oServer.getReceived("nezabudka").size() > 0 && eventsStored() == 0; } });
		JSONObject oEvent = oServer.getReceived("nezabudka").get(0).getJSONObject("packet").getJSONArray("events").getJSONObject(0);
		assertEquals("act.open", oEvent.getString("a"));
		assertEquals("main", oEvent.getString("act"));
		// The two identical events reach the server as one entry with count 2.
		assertEquals(2, oEvent.getInt("count"));
	}

	@Test
	public void storedCrashGoesOutOnceOnNextConnect() throws Exception
	{
		CrashReportData oReport = new CrashReportData();
		oReport.put(ReportField.STACK_TRACE, "java.lang.RuntimeException: boom");
		new CrashSender(oData).send(oReport);

		connect();
		waitFor(new Cond() { boolean ok() { return oServer.getReceived("log crash").size() > 0 && PacketsSafeDB.getInstance(oApp).getAll().isEmpty(); } });
		assertEquals("java.lang.RuntimeException: boom", oServer.getReceived("log crash").get(0).getJSONObject("packet").getString("crash"));
		// Once the crash has been sent, the stored crash is cleared.
		assertEquals("", oData.getLastCrash());
		int nSent = oServer.getReceived("log crash").size();

		oService.disconnect();
		waitFor(new Cond() { boolean ok() { return oService.isConnected() == EConnectionStatus.ECS_NO_CARRIER; } });
		oService.connect();
		// A second hello means the reconnect has completed.
		waitFor(new Cond() { boolean ok() { return oServer.getReceived("hello").size() == 2; } });
		// After the mark arrives, any repeated crash packet would already have arrived, so an
		// unchanged count means the crash was not sent again.
		syncWithServer();
		assertEquals(nSent, oServer.getReceived("log crash").size());
	}

	@Test
	public void hardUpdateNotifiesOnceAndModersNeedModerator() throws Exception
	{
		oServer.setUpdate(5, "hard");
		connect();
		waitFor(new Cond() { boolean ok() { return oData.getUpVersion() == 5; } });
		NotificationManager oNM = (NotificationManager) oService.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(oNM).size());
		Intent oIntent = shadowOf(shadowOf(oNM).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(PortalActivity.class.getName(), oIntent.getComponent().getClassName());
		assertEquals("update", oIntent.getAction());

		oNM.cancelAll();
		// A repeat of version 5 must not notify again, and "moders" version 6 must not take effect
		// here. Mark comes last, so reading it proves both were handled.
		oServer.send(new JSONObject("{\"name\":\"update\",\"ver\":5,\"type\":\"hard\"}"));
		oServer.send(new JSONObject("{\"name\":\"update\",\"ver\":6,\"type\":\"moders\"}"));
		oServer.send(PacketsBase.getNewPacket("mark"));
		waitFor(new Cond() { boolean ok() { Message m = oService.readPacket(); return m != null && m.sPacketName.equals("mark"); } });
		assertEquals(0, shadowOf(oNM).size());
		assertEquals(5, oData.getUpVersion());
	}

	@Test
	public void packetWithFileGoesAfterUploadWithStoredKey() throws Exception
	{
		connect();
		FileBase oFile = FileBase.constructFile(new JSONObject("{\"type\":\"file\",\"key\":\"f1\"}")).setData(new byte[]{1, 2, 3});
		JSONObject oPacket = PacketsBase.getNewPacket("post");
		oPacket.put("file", "f1");
		oService.sendPacketWithFile(new Message(oFile, oService.getNextSafePacketNumber()), new Message(oPacket, (short) 0, oService.getNextSafePacketNumber()));

		waitFor(new Cond() { boolean ok() { return oServer.getReceived("post").size() > 0 && PacketsSafeDB.getInstance(oApp).getAll().isEmpty(); } });
		List<JSONObject> oAll = oServer.getReceived(null);
		JSONObject oPost = oServer.getReceived("post").get(0);
		// The file upload arrives directly before the packet that refers to it.
		assertEquals("PT_FILE", oAll.get(oAll.indexOf(oPost) - 1).getString("type"));
		// The local key f1 is replaced by the key the server gave the upload.
		assertEquals("srv-1", oPost.getJSONObject("packet").getString("file"));
		assertArrayEquals(new byte[]{1, 2, 3}, oServer.getFile("srv-1"));
	}

	@Test
	public void otherPacketsReachPluginsThenReadQueue() throws Exception
	{
		final ArrayList<Message> oGot = new ArrayList<Message>();
		Plugins.plug(new ServicePluginBase()
		{
			@Override
			public ArrayList<String> getSendPackets() { return null; }

			@Override
			public ArrayList<String> getReceivePackets()
			{
				ArrayList<String> oRes = new ArrayList<String>();
				oRes.add("news");
				return oRes;
			}

			@Override
			public void onReceivePacket(IIxmenoService oSrv, Message oMessage) { oGot.add(oMessage); }
		});
		connect();
		oServer.send(PacketsBase.getNewPacket("news"));
		waitFor(new Cond() { boolean ok() { return oGot.size() > 0; } });
		// The same Message object goes to the plugin and then to the read queue.
		assertSame(oGot.get(0), oService.readPacket());
		assertEquals(1, countBroadcasts(Intents.INTENT_PACKET_RECEIVED));
	}

	@Test
	public void imagesComeFromCacheOrAreAskedFromServer() throws Exception
	{
		final ImagesActivity oActivity = Robolectric.buildActivity(ImagesActivity.class).setup().get();
		// Waits for both the uid and the bound service before requesting images.
		waitFor(new Cond() { boolean ok() { return oData.getUid() != 0 && oActivity.ga_Service != null; } });
		// The cache file name is the key plus the size letter: "a" at IS_MED is "a-m", the same
		// "m" as in the request below.
		FileOutputStream oOut = new FileOutputStream(new File(oApp.getCacheDir(), "a-m"));
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, oOut);
		oOut.close();
		ImageCollection oRequest = new ImageCollection(new Image("a", Image.EImageSize.IS_MED));
		oRequest.add(new Image("b", Image.EImageSize.IS_MED));

		Imaginerium.requestImages(oActivity, oRequest);
		waitFor(new Cond() { boolean ok() { return oActivity.oGot != null && oServer.getReceived("file get images").size() > 0; } });
		// Only "a" comes from the cache. "b" is asked from the server.
		assertEquals(1, oActivity.oGot.size());
		assertEquals("a", oActivity.oGot.get(0).getKey());
		assertEquals("[{\"type\":\"image\",\"key\":\"b\",\"size\":\"m\"}]",
				oServer.getReceived("file get images").get(0).getJSONObject("packet").getString("images"));
	}

	@Test
	public void failedConnectReportsNotConnected() throws Exception
	{
		// Port 0 gets a free port. Closing the socket leaves nothing listening there, so the
		// connect is refused.
		ServerSocket oClosed = new ServerSocket(0);
		SettingsCommon.SERVER_PORT.set(oClosed.getLocalPort());
		oClosed.close();
		oService.connect();
		waitFor(new Cond() { boolean ok() { return countBroadcasts(Intents.INTENT_NOT_CONNECTED) == 2; } });
		assertEquals(EConnectionStatus.ECS_NO_CARRIER, oService.isConnected());
		assertEquals(0, countBroadcasts(Intents.INTENT_CONNECTED));
	}

	@Test
	public void packetAboveLimitIsRefused() throws Exception
	{
		connect();
		JSONObject oBig = PacketsBase.getNewPacket("big");
		// new char[n] gives n '\0' characters, which become 'x'. The text alone fills the limit,
		// so the whole packet exceeds it.
		oBig.put("text", new String(new char[SettingsCommon.CLIENT_SIDE_PACKET_LIMIT]).replace('\0', 'x'));
		oService.sendPacket(new Message(oBig, (short) 0, (byte) 0));
		syncWithServer();
		assertEquals(0, oServer.getReceived("big").size());
	}

	@Test
	public void nextPacketNumberSkipsZeroAndStoredNumbers() throws Exception
	{
		PacketsSafeDB oDB = PacketsSafeDB.getInstance(oApp);
		// The cast wraps, so 127 + 1 becomes -128.
		byte nStored = (byte) (oDB.getNextPacketNum() + 1);
		oDB.insert(new Message(PacketsBase.getNewPacket("kept"), (short) 0, nStored));
		// 300 calls are more than the 256 byte values, so the numbers wrap at least once.
		for (int ii = 0; ii < 300; ii++)
		{
			byte nNum = oDB.getNextPacketNum();
			assertNotEquals(0, nNum);
			assertNotEquals(nStored, nNum);
		}
	}
}
