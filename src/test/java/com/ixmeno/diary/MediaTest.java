package com.ixmeno.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.gui.ListActivity;
import com.ixmeno.diary.gui.MainActivity;
import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.items.ItemCommon.EItemTypes;
import com.ixmeno.diary.items.ItemRecord;
import com.ixmeno.lib.utils.Dates;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** Photo, voice note and playback, driven through the day view and the record list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.ShadowLevelRecorder.class)
public class MediaTest
{
	/** The host's microphone: levels the test sets; the first read waits for the gate. */
	@Implements(MediaRecorder.class)
	public static class ShadowLevelRecorder extends ShadowMediaRecorder
	{
		/**
		 * This is written by the test thread and read on the recorder's polling thread.
		 */
		static volatile int nLevel;
		/**
		 * A new latch is made in setUp for every test, because a latch stays open once counted
		 * down.
		 */
		static CountDownLatch oGate;

		@Implementation
		protected int getMaxAmplitude() throws InterruptedException
		{
			// This blocks the first read until the test has set a level. After 5 s it returns
			// anyway.
			oGate.await(5, TimeUnit.SECONDS);
			return nLevel;
		}
	}

	private Context oApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		TestHost.resetSingletons();
		TestHost.startBackend();
		TestHost.bindService();
		// Without a countDown in the test, the first level read waits the full 5 s.
		ShadowLevelRecorder.oGate = new CountDownLatch(1);
	}

	@Test
	public void photoButtonSavesPictureAndCountsIt() throws Exception
	{
		Activity oAct = openDayView();
		oAct.findViewById(R.id.btn_make_photo).performClick();
		waitText((TextView) oAct.findViewById(R.id.tv_cnt_photo), "1");
		ItemCommon oPhoto = records(EItemTypes.IT_PHOTO)[0];
		assertTrue(new File(oPhoto.getComments()).isFile());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordButtonRecordsVoiceNoteWithLevelRing() throws Exception
	{
		Activity oAct = openDayView();
		final ImageButton oBtn = (ImageButton) oAct.findViewById(R.id.btn_make_audio);
		TextView oTime = (TextView) oAct.findViewById(R.id.tv_rectime);
		oBtn.performClick();
		idle();
		assertIcon(R.drawable.icon_stop_emb, oBtn);
		assertEquals(View.VISIBLE, oTime.getVisibility());

		// the ring follows the microphone level: 20000 / 200 is cut to radius 57, 2000 raised to 45
		final int nRing = oAct.getResources().getColor(R.color.record_recording);
		// The level is set before the gate opens, so the first read sees 20000.
		ShadowLevelRecorder.nLevel = 20000;
		ShadowLevelRecorder.oGate.countDown();
		// Levels are read off the main thread, so the ring is polled rather than checked once.
		waitFor(new Callable<Boolean>() { public Boolean call() { return ringAt(oBtn, 57, nRing); } });
		assertTrue(oTime.getText().toString().matches("\\d\\d:\\d\\d")); // elapsed time
		ShadowLevelRecorder.nLevel = 2000;
		waitFor(new Callable<Boolean>() { public Boolean call() { return ringAt(oBtn, 45, nRing); } });
		// The larger ring is gone after the drop, so each level redraws the image rather than
		// adding to it.
		assertFalse(ringAt(oBtn, 57, nRing));

		// After 3 s of looper time, the stored length below is 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		oBtn.performClick();
		assertIcon(R.drawable.icon_record, oBtn);
		assertEquals(View.GONE, oTime.getVisibility());
		waitText((TextView) oAct.findViewById(R.id.tv_cnt_audio), "1");
		ItemRecord oRec = (ItemRecord) records(EItemTypes.IT_REC)[0];
		// "len" is in whole seconds.
		assertEquals(3, new JSONObject(oRec.toDBString()).getInt("len"));
		assertTrue(oRec.getFilePath().endsWith(".3gp"));

		// leaving the day view while recording ends the recording and keeps it
		oBtn.performClick();
		idle();
		oAct.findViewById(R.id.btn_mode_timeline).performClick();
		// Switching to the timeline stops the second recording, and it is stored too: two records.
		waitFor(new Callable<Boolean>() { public Boolean call() { return records(EItemTypes.IT_REC).length == 2; } });
	}

	@Test
	public void voiceNoteStopsByItselfAtTimeLimit() throws Exception
	{
		Activity oAct = openDayView();
		ImageButton oBtn = (ImageButton) oAct.findViewById(R.id.btn_make_audio);
		// The gate is opened before recording, so level polling never waits.
		ShadowLevelRecorder.oGate.countDown();
		oBtn.performClick();
		// At 59 s nothing is stored yet. One more second reaches the 60 s limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(0, records(EItemTypes.IT_REC).length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertIcon(R.drawable.icon_record, oBtn);
		waitText((TextView) oAct.findViewById(R.id.tv_cnt_audio), "1");
		// A record stopped by the limit has a length of 60.
		assertEquals(60, new JSONObject(records(EItemTypes.IT_REC)[0].toDBString()).getInt("len"));
	}

	@Test
	public void playButtonPlaysPausesAndOneRecordAtATime() throws Exception
	{
		long nNow = Dates.getTimeNow();
		// "a" is newer than "b" and is expected in row 0.
		putRecord(nNow - 1000, "a.3gp", 5000);
		putRecord(nNow - 2000, "b.3gp", 5000);
		ActivityController<ListActivity> oCtl = Robolectric.buildActivity(ListActivity.class, new Intent(oApp, ListActivity.class)
				.putExtra("date", Dates.dayStart(nNow)).putExtra("type", EItemTypes.IT_REC.ordinal()).putExtra("showplayer", true)).setup();
		final ListView oList = (ListView) oCtl.get().findViewById(R.id.list);
		waitFor(new Callable<Boolean>() { public Boolean call() { return oList.getChildCount() == 2; } });
		View oRowA = oList.getChildAt(0), oRowB = oList.getChildAt(1);

		play(oRowA);
		assertIcon(R.drawable.icon_pause, oRowA.findViewById(R.id.btn_play));
		// After 1500 ms the bar is between 1000 and 2000. The start label shows whole seconds,
		// 00:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		int nPos = ((SeekBar) oRowA.findViewById(R.id.prbPlay)).getProgress();
		assertTrue("position " + nPos, nPos >= 1000 && nPos < 2000);
		assertEquals("00:01", ((TextView) oRowA.findViewById(R.id.tv_start)).getText().toString());

		play(oRowA); // pause: the bar stays where it was
		assertIcon(R.drawable.icon_play, oRowA.findViewById(R.id.btn_play));
		nPos = ((SeekBar) oRowA.findViewById(R.id.prbPlay)).getProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(nPos, ((SeekBar) oRowA.findViewById(R.id.prbPlay)).getProgress());

		play(oRowB); // another record stops the first
		assertIcon(R.drawable.icon_pause, oRowB.findViewById(R.id.btn_play));
		assertIcon(R.drawable.icon_play, oRowA.findViewById(R.id.btn_play));
		// The stopped record's bar goes back to 0.
		assertEquals(0, ((SeekBar) oRowA.findViewById(R.id.prbPlay)).getProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		oCtl.pause().stop(); // leaving the screen stops playback
		assertIcon(R.drawable.icon_play, oRowB.findViewById(R.id.btn_play));
		assertEquals(0, ((SeekBar) oRowB.findViewById(R.id.prbPlay)).getProgress());
	}

	@Test
	public void playbackEndsAtTheEndAndBadFileDoesNotPlay() throws Exception
	{
		long nNow = Dates.getTimeNow();
		putRecord(nNow - 1000, "a.3gp", 2000);
		// This row has neither a file nor registered media info.
		Items_DB.getInstance(oApp).putItem(new ItemRecord(nNow - 2000, new File(oApp.getFilesDir(), "lost.3gp").getPath(), null, 2));
		ActivityController<ListActivity> oCtl = Robolectric.buildActivity(ListActivity.class, new Intent(oApp, ListActivity.class)
				.putExtra("date", Dates.dayStart(nNow)).putExtra("type", EItemTypes.IT_REC.ordinal())).setup();
		final ListView oList = (ListView) oCtl.get().findViewById(R.id.list);
		waitFor(new Callable<Boolean>() { public Boolean call() { return oList.getChildCount() == 2; } });

		View oRow = oList.getChildAt(0);
		play(oRow);
		// 3 s is past the 2000 ms length, so playback has ended and the bar is reset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertIcon(R.drawable.icon_play, oRow.findViewById(R.id.btn_play));
		assertEquals(0, ((SeekBar) oRow.findViewById(R.id.prbPlay)).getProgress());

		View oLost = oList.getChildAt(1); // its file is gone: the tap leaves the row as it was
		play(oLost);
		assertIcon(R.drawable.icon_play, oLost.findViewById(R.id.btn_play));
	}

	// ---- helpers ----

	private Activity openDayView() throws Exception
	{
		Activity oAct = Robolectric.buildActivity(MainActivity.class).setup().get();
		oAct.findViewById(R.id.btn_mode_list).performClick();
		idle();
		// The photo counter reading "0" means the day view has loaded its counts.
		waitText((TextView) oAct.findViewById(R.id.tv_cnt_photo), "0");
		return oAct;
	}

	private void putRecord(long nTime, String sName, int nDuration) throws Exception
	{
		File oFile = new File(oApp.getFilesDir(), sName);
		// An empty file is enough. The shadow player takes its length from the media info below.
		oFile.createNewFile();
		// Registers the length for this path, so playing it lasts nDuration ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(oFile.getPath()), new ShadowMediaPlayer.MediaInfo(nDuration, 0));
		// The record's length is in seconds, so 5000 ms becomes 5.
		Items_DB.getInstance(oApp).putItem(new ItemRecord(nTime, oFile.getPath(), null, nDuration / 1000));
	}

	private static void play(View oRow)
	{
		oRow.findViewById(R.id.btn_play).performClick();
		idle();
	}

	private ItemCommon[] records(EItemTypes eType)
	{
		return Items_DB.getInstance(oApp).getRecords(0, Long.MAX_VALUE, eType);
	}

	private void assertIcon(int nRes, View oBtn)
	{
		// Drawables from the same resource share one constant state, so states are compared rather
		// than drawables.
		assertSame(oApp.getResources().getDrawable(nRes).getConstantState(), ((ImageButton) oBtn).getDrawable().getConstantState());
	}

	/** the ring's colour right of the centre at radius nRadius */
	private static boolean ringAt(ImageButton oBtn, int nRadius, int nColor)
	{
		// While the button shows its plain icon, there is no ring to read.
		if (!(oBtn.getDrawable() instanceof BitmapDrawable)) return false;
		Bitmap oBmp = ((BitmapDrawable) oBtn.getDrawable()).getBitmap();
		// This reads the pixel nRadius to the right of the bitmap centre.
		return oBmp.getPixel(oBmp.getWidth() / 2 + nRadius, oBmp.getHeight() / 2) == nColor;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitText(final TextView oView, final String sText) throws Exception
	{
		waitFor(new Callable<Boolean>() { public Boolean call() { return sText.equals(oView.getText().toString()); } });
	}

	/** up to 5 s for background work, running the main looper meanwhile */
	private static void waitFor(Callable<Boolean> oCond) throws Exception
	{
		// Background threads run in wall-clock time, so the deadline uses the real clock.
		long nEnd = System.currentTimeMillis() + 5000;
		while (true)
		{
			// The looper runs before each check, so results posted from workers are applied.
			idle();
			if (oCond.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < nEnd);
			Thread.sleep(10);
		}
	}
}
