/*
 * Stand-in for Google Maps (GoogleMap), which cannot be had here, for runs here: keeps the
 * markers, lines and camera it is given, fires the camera listener on moveCamera and logs what it
 * would draw. getMarkers/getPolylines let a run read back what the map holds.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	static final String LOG_TAG = "GoogleMaps";

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition oPosition);
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker oMarker);
	}

	public interface OnMapLongClickListener
	{
		void onMapLongClick(LatLng oPoint);
	}

	private final Context oContext;
	private final List<Marker> aMarkers = new ArrayList<Marker>();
	private final List<Polyline> aPolylines = new ArrayList<Polyline>();
	// до первого перемещения камера смотрит на весь мир
	private CameraPosition oCamera = new CameraPosition(new LatLng(0, 0), 2);
	private boolean bMyLocation = false;
	private int nMapType = MAP_TYPE_NORMAL;
	private OnCameraChangeListener oCameraListener;
	private OnMarkerClickListener oMarkerListener;
	private OnMapLongClickListener oLongClickListener;

	GoogleMap(Context oContext)
	{
		this.oContext = oContext;
	}

	public void setMyLocationEnabled(boolean bEnabled)
	{
		bMyLocation = bEnabled;
		Log.d(LOG_TAG, "my location " + (bMyLocation ? "on" : "off"));
	}

	public void setMapType(int nType)
	{
		nMapType = nType;
		Log.d(LOG_TAG, "map type " + nMapType);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener oListener)
	{
		oCameraListener = oListener;
	}

	/**
	 * Stored but never called: nothing in this stub clicks a marker.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener oListener)
	{
		oMarkerListener = oListener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener oListener)
	{
		oLongClickListener = oListener;
	}

	/**
	 * Accepts a null position. Maps throws when the position is missing.
	 */
	public Marker addMarker(MarkerOptions oOptions)
	{
		Marker oMarker = new Marker(aMarkers, oOptions);
		aMarkers.add(oMarker);
		// картинка метки берётся из ресурсов приложения, как при настоящей отрисовке
		String sIcon = "no icon";
		if (oOptions.getIcon() != null)
		{
			Bitmap oBmp = BitmapFactory.decodeResource(oContext.getResources(), oOptions.getIcon().getResourceId());
			sIcon = oBmp == null ? "icon not decoded" : "icon " + oBmp.getWidth() + "x" + oBmp.getHeight();
		}
		Log.d(LOG_TAG, "draw marker at " + oMarker.getPosition() + ", " + sIcon);
		return oMarker;
	}

	public Polyline addPolyline(PolylineOptions oOptions)
	{
		Polyline oLine = new Polyline(aPolylines, oOptions);
		aPolylines.add(oLine);
		Log.d(LOG_TAG, "draw line of " + oLine.getPoints().size() + " points, color " + Integer.toHexString(oOptions.getColor()));
		return oLine;
	}

	public void moveCamera(CameraUpdate oUpdate)
	{
		oCamera = new CameraPosition(oUpdate.oTarget, oUpdate.nZoom);
		Log.d(LOG_TAG, "camera at " + oCamera.target + ", zoom " + oCamera.zoom);
		// Calls the listener at once, inside moveCamera. Maps calls it later, after the view has
		// moved.
		if (oCameraListener != null) oCameraListener.onCameraChange(oCamera);
	}

	public CameraPosition getCameraPosition()
	{
		return oCamera;
	}

	/** Метки на карте сейчас */
	public List<Marker> getMarkers()
	{
		return new ArrayList<Marker>(aMarkers);
	}

	/** Линии на карте сейчас */
	public List<Polyline> getPolylines()
	{
		return new ArrayList<Polyline>(aPolylines);
	}
}
