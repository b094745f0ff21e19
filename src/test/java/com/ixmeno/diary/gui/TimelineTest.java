package com.ixmeno.diary.gui;

import static com.ixmeno.diary.items.ItemCommon.EItemTypes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.diary.R;
import com.ixmeno.diary.TestHost;
import com.ixmeno.diary.db.ContactPhoto_DB;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.items.*;
import com.ixmeno.lib.utils.Dates;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/** Timeline, day view, lists, notes and photos, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest
{
	private static final long MIN = 60000L, DAY = 86400000L;
	private Application oApp;
	private long nToday;

	@Before
	public void setUp()
	{
		TestHost.resetSingletons();
		TestHost.bindService();
		oApp = RuntimeEnvironment.getApplication();
		nToday = Dates.dayStart(System.currentTimeMillis());
	}

	private void put(ItemCommon... vItems)
	{
		for (ItemCommon oItem : vItems) Items_DB.getInstance(oApp).putItem(oItem);
	}

	/** bounded wait: worker threads post to the main looper */
	private void settle() throws InterruptedException
	{
		for (int i = 0; i < 25; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void click(View oView) throws InterruptedException
	{
		oView.performClick();
		settle();
	}

	private <T extends Activity> T open(Class<T> cActivity, Intent oIntent) throws InterruptedException
	{
		T oRes = Robolectric.buildActivity(cActivity, oIntent).setup().get();
		settle();
		return oRes;
	}

	private ListView timeline(Activity oMain) throws InterruptedException
	{
		return (ListView) oMain.findViewById(R.id.tl_list);
	}

	private ArrayList<ItemCommon> rows(ListView oList)
	{
		ArrayList<ItemCommon> oRes = new ArrayList<ItemCommon>();
		for (int i = 0; i < oList.getAdapter().getCount(); i++) oRes.add((ItemCommon) oList.getAdapter().getItem(i));
		return oRes;
	}

	/** the row on screen whose item has this text */
	private View row(ListView oList, String sText) throws InterruptedException
	{
		ArrayList<ItemCommon> oRows = rows(oList);
		for (int i = 0; i < oRows.size(); i++)
			if (oRows.get(i).toString().contains(sText))
			{
				oList.setSelection(i);
				settle();
				return oList.getChildAt(i - oList.getFirstVisiblePosition());
			}
		return null;
	}

	private String text(View oRoot, int nId)
	{
		return ((TextView) oRoot.findViewById(nId)).getText().toString();
	}

	private Intent started(Activity oActivity)
	{
		return shadowOf(oActivity).getNextStartedActivity();
	}

	private Intent list(ItemCommon.EItemTypes eType)
	{
		return new Intent(oApp, ListActivity.class).putExtra("date", nToday).putExtra("type", eType.ordinal());
	}

	@Test
	public void timelineShowsAllButPlacesNewestFirstWithDatesAndLoadsMore() throws Exception
	{
		for (int i = 0; i < 25; i++) put(new ItemNote(nToday + MIN - i * 5 * 3600000L, "n" + i, ""));
		put(new ItemLocation(nToday + 2 * MIN, new Location("gps")));
		ListView oList = timeline(open(MainActivity.class, null));
		assertEquals(IT_WAIT, rows(oList).get(rows(oList).size() - 1).getType());
		for (int i = 0; i < 5 && rows(oList).contains(null) == false && rows(oList).get(rows(oList).size() - 1).getType() == IT_WAIT; i++)
		{
			oList.setSelection(oList.getAdapter().getCount() - 1);
			settle();
		}
		int nItems = 0;
		long nDay = 0;
		for (ItemCommon oRow : rows(oList))
		{
			assertNotEquals(IT_WAIT, oRow.getType());
			if (oRow.getType() == IT_DATE)
			{
				assertNotEquals(nDay, oRow.getTimeStamp());
				nDay = oRow.getTimeStamp();
			}
			else
			{
				assertEquals(Dates.dayStart(oRow.getTimeStamp()), nDay);
				assertEquals("n" + nItems++, oRow.getTitle());
			}
		}
		assertEquals(25, nItems);
	}
}
