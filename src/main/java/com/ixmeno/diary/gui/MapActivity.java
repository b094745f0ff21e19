/*
 * Shows on a Google map the location track of one day: a start pin, a stop pin and a black line
 * through the day's IT_LOC records, with the date in the title. The day comes from the "date"
 * intent extra on first creation and from the saved state afterwards, and the arrow buttons move
 * it one day at a time, each time redrawing through showTrace. onResumeFragments gets the map,
 * sets up the camera, marker and long-click listeners, draws the trace, then restores the saved
 * camera or centres on the last passive location. Camera changes go into nSavedZoom and
 * oSavedCenter, which onGetState saves and onCreate reads back.
 */
package com.ixmeno.diary.gui;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixmeno.diary.R;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.gui.common.GrandActivity0Adv;
import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.items.ItemLocation;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;

/**
 * Класс окна отображения маршрута пользователя --------------
 */
public class MapActivity extends GrandActivity0Adv
{
	GoogleMap oMap;	

	/**
	 * Null means no camera position is known, so onResumeFragments falls back to the last known
	 * location; an Integer is used so that null is possible.
	 */
	Integer nSavedZoom = null;
	LatLng oSavedCenter = null;
	static public String DATE_FORMAT = "d/MM/yyyy";
	
	/**
	 * Milliseconds of the shown day, used as the start of the range in showTrace and formatted for
	 * the title; after any arrow click it holds a day start.
	 */
	long nViewDate = 0;
	/**
	 * The overlays drawn last are kept so that showTrace can remove them before drawing another
	 * day.
	 */
	private Marker oStartMarker = null;
	private Marker oStopMarker = null;
	private Polyline oLine = null;
	
	private TextView oNameView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    
	    if (savedInstanceState != null)
	    {
	    	nViewDate = savedInstanceState.getLong("date", 0);
	    	// If the bundle has no lat, lon or zoom, as onGetState leaves it when no camera
	    	// position was recorded, getDouble gives 0 and getInt gives 10, so the camera is
	    	// restored to (0, 0) at zoom 10.
	    	try
	    	{
	    		nSavedZoom = savedInstanceState.getInt("zoom", 10);
	    		oSavedCenter = new LatLng(savedInstanceState.getDouble("lat"), savedInstanceState.getDouble("lon"));
	    	}
	    	catch (Exception oExp)
	    	{
	    		nSavedZoom = null;
	    		oSavedCenter = null;
	    	}
	    }
	    else
	    {
	    	//новое создание
	    	nViewDate = getIntent().getLongExtra("date", 0);
	    }
	    
	    setContentView(R.layout.activity_map);
	    oNameView = (TextView) findViewById(R.id.tv_name);
	    
	    findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener()
	    {
			
			@Override
			public void onClick(View v)
			{
				// The arrows step the shown day by one: from its start to the next day's noon,
				// rounded to that day's start, so a 23- or 25-hour day still moves one day.
				nViewDate = Dates.dayStart(nViewDate + Dates.MILLIS_IN_DAY + Dates.MILLIS_IN_DAY / 2);
				showTrace();
			}
		});
	    findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener()
	    {
			
			@Override
			public void onClick(View v)
			{
				// Example: with nViewDate at the start of day D, subtracting a day and adding half
				// a day gives noon of day D-1, and dayStart turns that into the start of D-1.
				nViewDate = Dates.dayStart(nViewDate - Dates.MILLIS_IN_DAY + Dates.MILLIS_IN_DAY / 2);
				showTrace();
			}
		});
	}


		
	@Override
	protected void onResumeFragments() 
	{
		super.onResumeFragments();
		// The map is taken from the fragment with id map on every resume, so oMap always refers to
		// the current fragment's map.
		oMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();   
		oMap.setMyLocationEnabled(false);
		oMap.setMyLocationEnabled(true);
		
		oMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		// The trace is drawn before the listeners are set and before the camera is moved.
		showTrace();
		
		//изменение центра и размера карты
	    oMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() 
	    {
			@Override
			public void onCameraChange(CameraPosition pos)
			{
				// The zoom is cut to an int, so for example 12.7 is saved as 12 and comes back one
				// level wider than it was shown.
				nSavedZoom = (int) pos.zoom;
				oSavedCenter = pos.target;
				Log.d("nSavedZoom = " + nSavedZoom);
				Log.d("oSavedCenter = " + oSavedCenter);
			}
       });
	    
	    //клик по метке
	    oMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
	    {			
			@Override
			public boolean onMarkerClick(Marker oMarker)
			{
				// showTrace gives its pins no title, so a click on a pin zooms in one level
				// centred on it, and only titled markers open their info window; returning true
				// stops the map's default marker handling.
				if (TextUtils.isEmpty(oMarker.getTitle()))
				{
					LatLng pos = oMarker.getPosition();
					oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, oMap.getCameraPosition().zoom + 1));
				}
				else oMarker.showInfoWindow();
				return true;
			}
		});
	    
	    //долгий клик по карте
	    oMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() 
	    {
			@Override
			public void onMapLongClick(LatLng pos) 
			{
				// A long press zooms in five levels around the pressed point.
				oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, oMap.getCameraPosition().zoom + 5));
			}
		});
	    
		
		// Any exception here, such as a SecurityException from getLastKnownLocation when location
		// permission is missing, leaves the camera where it was.
		try 
		{
		    //вернуть сохраненное или центрировать в последней известной точке
		    if (oSavedCenter != null && nSavedZoom != null) 
		    {						
		    	oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(oSavedCenter, nSavedZoom));
		    }
		    else 
		    {
		    	LocationManager oLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			    // The passive provider only reports a fix that is already cached and does not ask
			    // for a new one; if it returns null the camera is left unmoved.
			    Location oLoc = oLocManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			    if (oLoc != null) 
			    {
					LatLng oLatLng = new LatLng(oLoc.getLatitude(),oLoc.getLongitude());				
					oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(oLatLng, 10));
			    }
			}
		} catch (Exception oExp) {}
    }

	
	
	private void showTrace()
	{
		// Old overlays are removed first so that only the current day's trace stays on the map,
		// even when the new day has no records.
		if (oStartMarker != null) oStartMarker.remove();
		if (oStopMarker != null) oStopMarker.remove();
		if (oLine != null) oLine.remove();
		
		// Fetches the day from nViewDate to Dates.dayEnd, newest first, so the last record is the
		// start pin and the first the stop pin. Every IT_LOC record must be an ItemLocation.
		ItemCommon[] aItems = Items_DB.getInstance(getApplicationContext()).getRecords(nViewDate, Dates.dayEnd(nViewDate), ItemCommon.EItemTypes.IT_LOC);
		if (aItems != null)
		{
			if (aItems.length > 0)
			{
				Log.d("create marker at (" + ((ItemLocation) aItems[aItems.length-1]).getLat() + ", " + ((ItemLocation) aItems[aItems.length-1]).getLon());
				oStartMarker = oMap.addMarker(new MarkerOptions()
					.position(new LatLng(((ItemLocation) aItems[aItems.length-1]).getLat(), ((ItemLocation) aItems[aItems.length-1]).getLon()))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pina)));
				Log.d("create marker at (" + ((ItemLocation) aItems[0]).getLat() + ", " + ((ItemLocation) aItems[0]).getLon());
				oStopMarker = oMap.addMarker(new MarkerOptions()
					.position(new LatLng(((ItemLocation) aItems[0]).getLat(), ((ItemLocation) aItems[0]).getLon()))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinb)));
			}
			// Points are joined in array order, from newest to oldest; an empty array adds a line
			// with no points.
			PolylineOptions line = new PolylineOptions();
			for (ItemCommon item : aItems)
			{
				ItemLocation item_loc = (ItemLocation) item;
				line.add(new LatLng(item_loc.getLat(), item_loc.getLon()));
			}
			line.color(Color.BLACK);
			oLine = oMap.addPolyline(line);
		}
		
		// DATE_FORMAT prints the day without a leading zero and the month with two digits, as in
		// 5/03 followed by the year.
		oNameView.setText(DateFormat.format(DATE_FORMAT, nViewDate));
	}



	/**
	 * If no camera position was recorded yet, the null access throws before lat, lon and zoom
	 * are written, and the bundle is left without them.
	 */
	@Override
	protected void onGetState(Bundle oState) 
	{			
		super.onGetState(oState);
		oState.putLong("date", nViewDate);
    	try
    	{
    		oState.putDouble("lat", oSavedCenter.latitude);
        	oState.putDouble("lon", oSavedCenter.longitude);
        	oState.putInt("zoom", nSavedZoom);
    	}
    	catch (Exception oExp) {}
	}
	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		EventCollector.createEvent(getApplicationContext(), "act.open", "map");
	}
	

	@Override
	protected void onResume() 
	{
		super.onResume();

	}
	
	/** Show progress bar */
	protected void showPB()
	{
		findViewById(R.id.pb_wait).setVisibility(View.VISIBLE);
	}
	
	/** Hide progress bar */
	protected void hidePB()
	{
		findViewById(R.id.pb_wait).setVisibility(View.GONE);
	}

	
	
}
