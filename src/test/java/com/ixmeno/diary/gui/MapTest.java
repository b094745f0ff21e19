package com.ixmeno.diary.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ixmeno.diary.R;
import com.ixmeno.diary.TestHost;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.items.ItemLocation;
import com.ixmeno.lib.utils.Dates;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The routes map: opened from the day view, stepped by its arrows, kept over recreation. */
@RunWith(RobolectricTestRunner.class)
public class MapTest
{
	private static final long DAY = Dates.MILLIS_IN_DAY;
	/**
	 * This is computed once per test instance, at the start of today's day.
	 */
	private final long nToday = Dates.dayStart(Dates.getTimeNow());

	@Before
	public void setUp()
	{
		TestHost.resetSingletons();
		TestHost.bindService();
	}

	/** Stores a place at nHour hours into the day starting at nDay. */
	private static void place(long nDay, int nHour, double nLat, double nLon)
	{
		Location oLoc = new Location("gps");
		oLoc.setLatitude(nLat);
		oLoc.setLongitude(nLon);
		// The place is stamped nHour hours after nDay.
		Items_DB.getInstance(RuntimeEnvironment.getApplication()).putItem(new ItemLocation(nDay + nHour * Dates.MILLIS_IN_HOUR, oLoc));
	}

	/** Opens the day view from the main screen, taps "routes" and starts the map it asks for. */
	private static ActivityController<MapActivity> openRoutes()
	{
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		oMain.findViewById(R.id.btn_mode_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		oMain.findViewById(R.id.btn_routes).performClick();
		Intent oIntent = shadowOf(oMain).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), oIntent.getComponent().getClassName());
		return Robolectric.buildActivity(MapActivity.class, oIntent).setup();
	}

	private static GoogleMap map(MapActivity oActivity)
	{
		return ((SupportMapFragment) oActivity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static String at(LatLng oPoint)
	{
		return oPoint.latitude + "," + oPoint.longitude;
	}

	/** Pins as "icon@lat,lon", then the line's points as a set: the route the map shows. */
	private static String route(GoogleMap oMap)
	{
		List<String> aPins = new ArrayList<String>();
		for (Marker oMarker : oMap.getMarkers())
		{
			// The pina icon marks the start pin, written as "A". Any other icon marks the end pin,
			// "B".
			aPins.add((oMarker.getIcon().getResourceId() == R.drawable.pina ? "A@" : "B@") + at(oMarker.getPosition()));
		}
		// The points are kept as a sorted set, so their order and any repeats do not affect the
		// comparison.
		TreeSet<String> aLine = new TreeSet<String>();
		for (Polyline oLine : oMap.getPolylines())
		{
			for (LatLng oPoint : oLine.getPoints()) aLine.add(at(oPoint));
		}
		return aPins + " " + aLine;
	}

	@Test
	public void routesButtonShowsDaysPlacesFromStartToEnd()
	{
		place(nToday, 9, 55.1, 37.1);
		place(nToday, 13, 55.2, 37.2);
		place(nToday, 18, 55.3, 37.3);
		// This place is yesterday's and must not appear on today's route.
		place(nToday - DAY, 12, 59.9, 30.3);
		MapActivity oMap = openRoutes().get();
		// The start pin is the first place and the end pin is the last. The 13:00 place shows only
		// on the line.
		assertEquals("[A@55.1,37.1, B@55.3,37.3] [55.1,37.1, 55.2,37.2, 55.3,37.3]", route(map(oMap)));
		// One line is expected per day.
		assertEquals(1, map(oMap).getPolylines().size());
		assertEquals(DateFormat.format(MapActivity.DATE_FORMAT, nToday).toString(), ((TextView) oMap.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void arrowsStepDaysAndReplaceTheRoute()
	{
		place(nToday, 10, 55.1, 37.1);
		place(nToday, 11, 55.2, 37.2);
		place(nToday - DAY, 8, 59.9, 30.3);
		place(nToday - DAY, 20, 60.0, 30.4);
		MapActivity oMap = openRoutes().get();

		// The left arrow goes one day back.
		oMap.findViewById(R.id.btn_left).performClick();
		assertEquals("[A@59.9,30.3, B@60.0,30.4] [59.9,30.3, 60.0,30.4]", route(map(oMap)));
		assertEquals(1, map(oMap).getPolylines().size());
		assertEquals(DateFormat.format(MapActivity.DATE_FORMAT, nToday - DAY).toString(), ((TextView) oMap.findViewById(R.id.tv_name)).getText().toString());

		// a day without places: no pins, and the line left draws nothing
		oMap.findViewById(R.id.btn_left).performClick();
		assertEquals("[] []", route(map(oMap)));

		// Two steps right come back from the empty day to today.
		oMap.findViewById(R.id.btn_right).performClick();
		oMap.findViewById(R.id.btn_right).performClick();
		assertEquals("[A@55.1,37.1, B@55.2,37.2] [55.1,37.1, 55.2,37.2]", route(map(oMap)));
	}

	@Test
	public void cameraAndDaySurviveRecreation()
	{
		place(nToday - DAY, 12, 59.9, 30.3);
		ActivityController<MapActivity> oController = openRoutes();
		// The day is changed before recreation, so keeping it is part of what is checked.
		oController.get().findViewById(R.id.btn_left).performClick();
		// the user pans and zooms the map
		map(oController.get()).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.75, 37.62), 14));
		oController.recreate();
		CameraPosition oCamera = map(oController.get()).getCameraPosition();
		assertEquals("55.75,37.62 14.0", at(oCamera.target) + " " + oCamera.zoom);
		// With a single place, both pins sit on it and the line holds one point.
		assertEquals("[A@59.9,30.3, B@59.9,30.3] [59.9,30.3]", route(map(oController.get())));
	}
}
