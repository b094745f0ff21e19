package com.ixmeno.diary.gui;

import static com.ixmeno.diary.items.ItemCommon.EItemTypes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.*;

import com.ixmeno.diary.R;
import com.ixmeno.diary.TestHost;
import com.ixmeno.diary.db.*;
import com.ixmeno.diary.items.*;
import com.ixmeno.diary.items.ItemCall.*;
import com.ixmeno.diary.items.ItemSMS.ESMSTypes;
import com.ixmeno.diary.service.IxmenoDiaryServiceTest;
import com.ixmeno.lib.utils.Dates;

import java.io.*;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/** Timeline, day view, lists, notes and photos, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest
{
	private static final long MIN = Dates.MILLIS_IN_MINUTE, DAY = Dates.MILLIS_IN_DAY;
	private Context oApp = RuntimeEnvironment.getApplication();
	/**
	 * This is fixed when the test instance is made.
	 */
	private long nToday = Dates.dayStart(System.currentTimeMillis());

	@Before
	public void setUp()
	{
		TestHost.resetSingletons();
		TestHost.bindService();
	}

	private void put(ItemCommon... vItems)
	{
		for (ItemCommon oItem : vItems) Items_DB.getInstance(oApp).putItem(oItem);
	}

	/** bounded wait: worker threads post to the main looper */
	private void settle() throws Exception
	{
		// This is a fixed wait of about 0.5 s: 25 rounds of a 20 ms sleep, each followed by
		// running the main looper.
		for (int i = 0; i < 25; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** the view nId in a screen or a row; 0 is the row itself */
	private View find(Object oFrom, int nId)
	{
		// An activity is searched by id. For a row, id 0 means the row view itself.
		return oFrom instanceof Activity ? ((Activity) oFrom).findViewById(nId) : nId == 0 ? (View) oFrom : ((View) oFrom).findViewById(nId);
	}

	private void click(Object oFrom, int nId) throws Exception
	{
		find(oFrom, nId).performClick();
		settle();
	}

	private String text(Object oFrom, int nId)
	{
		return ((TextView) find(oFrom, nId)).getText().toString();
	}

	private <T extends Activity> T open(Class<T> cActivity, Intent oIntent) throws Exception
	{
		T oRes = Robolectric.buildActivity(cActivity, oIntent).setup().get();
		settle();
		return oRes;
	}

	private ListView list(Activity oActivity)
	{
		// The main screen's timeline uses tl_list, and the other lists use list.
		return (ListView) oActivity.findViewById(oActivity instanceof MainActivity ? R.id.tl_list : R.id.list);
	}

	private Activity list(ItemCommon.EItemTypes eType) throws Exception
	{
		return open(ListActivity.class, new Intent(oApp, ListActivity.class).putExtra("date", nToday).putExtra("type", eType.ordinal()));
	}

	private ItemCommon item(ListView oList, int i)
	{
		return (ItemCommon) oList.getAdapter().getItem(i);
	}

	/** the row on screen whose item has this text, null when none */
	private View row(ListView oList, String sText) throws Exception
	{
		for (int i = 0; i < oList.getAdapter().getCount(); i++)
			if (item(oList, i).toString().contains(sText))
			{
				// This scrolls the item into view, so it has a child view. Child indexes count
				// from the first visible position.
				oList.setSelection(i);
				settle();
				return oList.getChildAt(i - oList.getFirstVisiblePosition());
			}
		return null;
	}

	private Intent started(Activity oActivity)
	{
		// This takes the next started activity off the queue.
		return shadowOf(oActivity).getNextStartedActivity();
	}

	private Object shown(MainActivity oMain)
	{
		return oMain.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void timelineShowsAllButPlacesNewestFirstWithDatesAndLoadsMore() throws Exception
	{
		// There are 25 notes, 5 h apart, with n0 newest at one minute into today. They span about
		// five days back.
		for (int i = 0; i < 25; i++) put(new ItemNote(nToday + MIN - i * 5 * Dates.MILLIS_IN_HOUR, "n" + i, ""));
		// Places are not listed on the timeline.
		put(new ItemLocation(nToday + 2 * MIN, new Location("gps")));
		ListView oList = list(open(MainActivity.class, null));
		// An IT_WAIT last row means more items are pending. Scrolling to it loads the next page,
		// for up to 5 rounds.
		for (int i = 0; i < 5 && item(oList, oList.getCount() - 1).getType() == IT_WAIT; i++)
		{
			oList.setSelection(oList.getCount() - 1);
			settle();
		}
		int nItems = 0;
		long nDay = 0;
		for (int i = 0; i < oList.getCount(); i++)
		{
			ItemCommon oRow = item(oList, i);
			// Each date header must differ from the one before it, and nDay takes its day.
			if (oRow.getType() == IT_DATE) assertNotEquals(nDay, nDay = oRow.getTimeStamp());
			else assertEquals("n" + nItems++ + Dates.dayStart(oRow.getTimeStamp()), oRow.getTitle() + nDay);
		}
		// All 25 notes are shown, and the place is not.
		assertEquals(25, nItems);
	}

	@Test
	public void titleButtonsSwitchModesAndBackReturnsToTimelineThenLeaves() throws Exception
	{
		ActivityController<MainActivity> oController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity oMain = oController.get();
		click(oMain, R.id.btn_mode_list);
		assertTrue(shown(oMain) instanceof DataFragment);
		click(oMain, R.id.btn_mode_timeline);
		assertTrue(shown(oMain) instanceof TimeLineFragment);
		click(oMain, R.id.btn_mode_list);
		// After recreation, the day view is still shown and its button stays selected.
		oMain = oController.recreate().get();
		settle();
		assertTrue(shown(oMain) instanceof DataFragment);
		assertTrue(find(oMain, R.id.btn_mode_list).isSelected());
		// The first back press returns to the timeline. The second one leaves.
		oMain.onBackPressed();
		settle();
		assertTrue(shown(oMain) instanceof TimeLineFragment);
		oMain.onBackPressed();
		assertTrue(oMain.isFinishing());
	}

	private ItemSMS sms(long nTime, String sNumber, String sText)
	{
		return new ItemSMS(nTime, sNumber, null, -1, ESMSTypes.SMS_OUT, sText);
	}

	private ItemCall call(long nTime, String sNumber)
	{
		return new ItemCall(nTime, 1, sNumber, null, -1, ECallTypes.CALL_IN, ECallStatus.CALL_ST_SUCCESS, 5);
	}

	/** today: 2 SMS, a call, a place, a photo, a record, a note; yesterday, the first day: an SMS */
	private MainActivity dayView() throws Exception
	{
		// The first SMS is yesterday's, so today's message count is 2.
		put(sms(nToday - DAY + MIN, "5551", "a"), sms(nToday + MIN, "5551", "b"), sms(nToday + 2 * MIN, "5551", "c"), call(nToday + 3 * MIN, "5552"),
			new ItemLocation(nToday + 4 * MIN, new Location("gps")), new ItemPhoto(nToday + 5 * MIN, "/none/p.jpg", null),
			new ItemRecord(nToday + 6 * MIN, "/none/r.3gp", null, 5), new ItemNote(nToday + 7 * MIN, "t", "x"));
		MainActivity oMain = open(MainActivity.class, null);
		click(oMain, R.id.btn_mode_list);
		return oMain;
	}

	@Test
	public void dayViewCountsTheDayAndArrowsStayBetweenFirstDayAndToday() throws Exception
	{
		MainActivity oMain = dayView();
		String sCounts = "";
		for (int nId : new int[] {R.id.tv_cnt_messages, R.id.tv_cnt_calls, R.id.tv_cnt_routes, R.id.tv_cnt_photo, R.id.tv_cnt_audio, R.id.tv_cnt_note})
			sCounts += text(oMain, nId);
		// The order is messages, calls, routes, photo, audio, note.
		assertEquals("211111", sCounts);
		// Today is the last day, so the up arrow leaves the date as it is.
		click(oMain, R.id.btn_date_up);
		assertEquals(String.format("%tF", nToday), text(oMain, R.id.tv_date));
		click(oMain, R.id.btn_date_down);
		// Yesterday is the first day. The second down does not go past it, and yesterday has one
		// SMS and no calls.
		click(oMain, R.id.btn_date_down);
		assertEquals(String.format("%tF", nToday - DAY) + "10", text(oMain, R.id.tv_date) + text(oMain, R.id.tv_cnt_messages) + text(oMain, R.id.tv_cnt_calls));

		// Berlin's 25 October 2026 has 25 hours: the arrow still moves on to the next day
		TimeZone oZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try
		{
			// These are private fields of the day fragment, set by name.
			for (String sField : new String[] {"nStartDate", "nViewDate"})
			{
				Field oField = DataFragment.class.getDeclaredField(sField);
				oField.setAccessible(true);
				// The calendar is made after the zone change, so this is midnight in Berlin.
				oField.setLong(shown(oMain), new GregorianCalendar(2026, Calendar.OCTOBER, 25).getTimeInMillis());
			}
			click(oMain, R.id.btn_date_up);
			assertEquals("2026-10-26", text(oMain, R.id.tv_date));
		}
		finally
		{
			// The zone is restored so later tests run in the usual zone.
			TimeZone.setDefault(oZone);
		}
	}

	@Test
	public void eachCounterOpensItsListForTheDayAndListArrowsMoveADay() throws Exception
	{
		MainActivity oMain = dayView();
		int[] vButtons = {R.id.btn_messages, R.id.btn_calls, R.id.btn_photo, R.id.btn_audio, R.id.btn_note};
		ItemCommon.EItemTypes[] vTypes = {IT_SMS, IT_CALL, IT_PHOTO, IT_REC, IT_NOTE};
		for (int i = 0; i < vButtons.length; i++)
		{
			click(oMain, vButtons[i]);
			ListView oList = list(open(ListActivity.class, started(oMain)));
			// The SMS list has today's two messages, and every other list has one item.
			assertEquals(i == 0 ? 2 : 1, oList.getCount());
			assertEquals(vTypes[i], item(oList, 0).getType());
		}
		click(oMain, R.id.btn_routes);
		assertEquals(MapActivity.class.getName(), started(oMain).getComponent().getClassName());
		Activity oList = list(IT_SMS);
		click(oList, R.id.btn_date_down);
		// The list's down arrow shows yesterday and its one SMS.
		assertEquals(String.format("%tF", nToday - DAY) + 1, text(oList, R.id.tv_date) + list(oList).getCount());
		click(oList, R.id.btn_date_up);
		assertEquals(2, list(oList).getCount());
	}

	private void editNote(Activity oFrom, String sText, int nButton) throws Exception
	{
		// Tapping the row titled "Title" opens the note editor.
		click(row(list(oFrom), "Title"), 0);
		Intent oIntent = started(oFrom);
		Activity oNote = open(NoteActivity.class, oIntent);
		assertEquals("Title", text(oNote, R.id.ed_title));
		((EditText) oNote.findViewById(R.id.ed_text)).setText(sText);
		click(oNote, nButton);
		// The note screen was built apart from its caller, so its result is passed on here.
		shadowOf(oFrom).receiveResult(oIntent, shadowOf(oNote).getResultCode(), shadowOf(oNote).getResultIntent());
		settle();
	}

	@Test
	public void noteFromDayViewIsCountedAndEditsFromTimelineAndListShow() throws Exception
	{
		ActivityController<MainActivity> oController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity oMain = oController.get();
		click(oMain, R.id.btn_mode_list);
		assertEquals("0", text(oMain, R.id.tv_cnt_note));
		click(oMain, R.id.btn_make_note);
		Intent oIntent = started(oMain);
		Activity oNote = open(NoteActivity.class, oIntent);
		((EditText) oNote.findViewById(R.id.ed_title)).setText("Title");
		// The note is stamped at save, between nBefore and the check.
		long nBefore = System.currentTimeMillis();
		click(oNote, R.id.btn_ok);
		ItemCommon oStored = Items_DB.getInstance(oApp).getRecords(nToday, Dates.dayEnd(nToday), IT_NOTE)[0];
		assertTrue(oStored.getTimeStamp() >= nBefore && oStored.getTimeStamp() <= System.currentTimeMillis());
		shadowOf(oMain).receiveResult(oIntent, shadowOf(oNote).getResultCode(), shadowOf(oNote).getResultIntent());
		settle();
		assertEquals("1", text(oMain, R.id.tv_cnt_note));

		click(oMain, R.id.btn_mode_timeline);
		oMain = oController.recreate().get(); // the result comes to a recreated timeline
		settle();
		editNote(oMain, "Edited", R.id.btn_ok);
		assertEquals("Edited", text(row(list(oMain), "Title"), R.id.tv_comments));
		// Cancel leaves the stored text as it was.
		editNote(oMain, "Nope", R.id.btn_cancel);
		assertEquals("Edited", Items_DB.getInstance(oApp).getItem(oStored.getId()).getComments());
		Activity oList = list(IT_NOTE);
		editNote(oList, "Again", R.id.btn_ok);
		assertEquals("Again", text(row(list(oList), "Title"), R.id.tv_comments));
	}

	private String photo(String sName) throws Exception
	{
		File oFile = new File(oApp.getFilesDir(), sName);
		FileOutputStream oOut = new FileOutputStream(oFile);
		// The picture is 40 by 20, so a quarter turn shows up as a width of 20.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, oOut);
		oOut.close();
		return oFile.getPath();
	}

	@Test
	public void photoRowOpensPictureWhoseArrowsBrowseAndRotateTurnsTheFile() throws Exception
	{
		String sFirst = photo("p1.jpg");
		put(new ItemPhoto(nToday + MIN, sFirst, null), new ItemPhoto(nToday + 2 * MIN, photo("p2.jpg"), null), new ItemPhoto(nToday + 3 * MIN, photo("p3.jpg"), null));
		MainActivity oMain = open(MainActivity.class, null);
		click(row(list(oMain), "p2.jpg"), R.id.im_image);
		Activity oPicture = open(PictureActivity.class, started(oMain));
		String sSeen = text(oPicture, R.id.tv_name);
		for (int nId : new int[] {R.id.btn_right, R.id.btn_right, R.id.btn_left, R.id.btn_left, R.id.btn_left})
		{
			click(oPicture, nId);
			sSeen += " " + text(oPicture, R.id.tv_name);
		}
		// The arrows stop at both ends: right from p3 and left from p1 stay put.
		assertEquals("p2.jpg p3.jpg p3.jpg p2.jpg p1.jpg p1.jpg", sSeen);
		click(oPicture, R.id.btn_rot_right);
		// Rotation writes the turned image back into the file.
		assertEquals(20, BitmapFactory.decodeStream(new FileInputStream(sFirst)).getWidth());
		click(oPicture, R.id.btn_rot_left);
		assertEquals(40, BitmapFactory.decodeStream(new FileInputStream(sFirst)).getWidth());
	}

	@Test
	public void photoMenuHidesThePhotoFromTimelineAndLists() throws Exception
	{
		put(new ItemPhoto(nToday + MIN, "/none/p1.jpg", null), new ItemNote(nToday + 2 * MIN, "Title", ""));
		MainActivity oMain = open(MainActivity.class, null);
		click(row(list(oMain), "p1.jpg"), R.id.btn_item_menu);
		// The hide action sits in the row menu's popup.
		click(shadowOf((Application) oApp).getLatestPopupWindow().getContentView(), R.id.tv_hide);
		assertNull(row(list(oMain), "p1.jpg"));
		assertNotNull(row(list(oMain), "Title"));
		assertEquals(0, list(list(IT_PHOTO)).getCount());
		// A freshly opened timeline does not show the photo either, so hiding is stored.
		assertNull(row(list(open(MainActivity.class, null)), "p1.jpg"));
	}

	@Test
	public void callAndSmsRowsOpenDiallerAndMessaging() throws Exception
	{
		put(call(nToday + MIN, "5552"), sms(nToday + 2 * MIN, "5551", "hello"));
		MainActivity oMain = open(MainActivity.class, null);
		click(row(list(oMain), "5552"), 0);
		Intent oDial = started(oMain);
		assertEquals(Intent.ACTION_DIAL + " tel:5552", oDial.getAction() + " " + oDial.getDataString());
		assertEquals(oMain.getString(R.string.sms_i_wrote) + ": hello", text(row(list(oMain), "5551"), R.id.tv_comments));
		click(row(list(oMain), "5551"), 0);
		Intent oView = started(oMain);
		assertEquals(Intent.ACTION_VIEW + " sms:5551", oView.getAction() + " " + oView.getDataString());
		Activity oList = list(IT_CALL);
		click(row(list(oList), "5552"), 0);
		assertEquals("tel:5552", started(oList).getDataString());
	}

	/** the phone's contacts, for runs here: contact 7, "Anna", number 5551, photo vPhoto */
	public static class Contacts extends ContentProvider
	{
		static byte[] vPhoto;
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri oUri) { return null; }
		@Override public Uri insert(Uri oUri, ContentValues oValues) { return null; }
		@Override public int delete(Uri oUri, String s, String[] v) { return 0; }
		@Override public int update(Uri oUri, ContentValues oValues, String s, String[] v) { return 0; }
		@Override
		public Cursor query(Uri oUri, String[] vColumns, String s, String[] v, String sOrder)
		{
			MatrixCursor oRes = new MatrixCursor(vColumns);
			// Values are placed by column order: the first column takes the id, the second the
			// name.
			if (oUri.getPath().equals("/phone_lookup/5551")) oRes.addRow(new Object[] {7, "Anna"});
			// With no photo set, the photo query returns an empty cursor.
			if (oUri.getPath().equals("/contacts/7/photo") && vPhoto != null) oRes.addRow(new Object[] {vPhoto});
			return oRes;
		}
	}

	private String shows(ListView oList, String sText) throws Exception
	{
		View oRow = row(oList, sText);
		// Returns the title and then the shown photo's width. The contact photo is 9 wide.
		return text(oRow, R.id.tv_title) + " " + ((BitmapDrawable) ((ImageView) oRow.findViewById(R.id.im_image)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void contactRowsShowNameAndPhotoThatContactPhotoDbKeeps() throws Exception
	{
		ByteArrayOutputStream oPng = new ByteArrayOutputStream();
		Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, oPng);
		Contacts.vPhoto = oPng.toByteArray();
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		// the SMS comes through the service, from a provider row whose "person" is set
		Robolectric.setupContentProvider(IxmenoDiaryServiceTest.PhoneProvider.class, "sms");
		ContentValues oSMS = new ContentValues();
		oSMS.put("date", nToday + MIN);
		oSMS.put("type", 1);
		oSMS.put("address", "5551");
		oSMS.put("body", "hi");
		// A set "person" makes the service look the number up in contacts.
		oSMS.put("person", 3);
		oApp.getContentResolver().insert(Uri.parse("content://sms"), oSMS);
		put(call(nToday + 2 * MIN, "5551"), call(nToday + 3 * MIN, "5559"));
		assertEquals("Anna 9", shows(list(open(MainActivity.class, null)), "hi"));
		// The contact's photo is kept in ContactPhoto_DB.
		assertEquals(1, ContactPhoto_DB.getInstance(oApp).getSize());
		// The name is stored with the item, not only shown.
		assertTrue(Items_DB.getInstance(oApp).getRecords(nToday, nToday + DAY, IT_SMS)[0].toString().contains("Anna"));

		// The provider no longer has a photo. The call list still shows the kept one, 9 wide.
		Contacts.vPhoto = null;
		ListView oList = list(list(IT_CALL));
		assertEquals("Anna 9", shows(oList, "5551"));
		// A number that is not in contacts shows no name.
		assertFalse(shows(oList, "5559").contains("Anna"));
		ContactPhoto_DB.getInstance(oApp).clearData(IT_SMS);
		assertEquals(0, ContactPhoto_DB.getInstance(oApp).getSize());
	}
}
