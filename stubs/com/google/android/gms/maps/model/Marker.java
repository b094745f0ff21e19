/*
 * Stand-in for Google Maps (Marker), which cannot be had here, for runs here: a marker the map
 * holds until remove().
 */
package com.google.android.gms.maps.model;

import android.util.Log;

import java.util.List;

public final class Marker
{
	private final List<Marker> aOwner;
	private final MarkerOptions oOptions;

	/** aOwner - список меток карты, из которого remove() убирает эту */
	public Marker(List<Marker> aOwner, MarkerOptions oOptions)
	{
		this.aOwner = aOwner;
		this.oOptions = oOptions;
	}

	/** Заголовка нет: MarkerOptions здесь его не задаёт */
	public String getTitle()
	{
		// Always null here. A real marker gives the title set in its options.
		return null;
	}

	public LatLng getPosition()
	{
		return oOptions.getPosition();
	}

	public BitmapDescriptor getIcon()
	{
		return oOptions.getIcon();
	}

	public void showInfoWindow()
	{
		Log.d("GoogleMaps", "info window of marker at " + getPosition());
	}

	public void remove()
	{
		aOwner.remove(this);
		Log.d("GoogleMaps", "remove marker at " + getPosition());
	}
}
