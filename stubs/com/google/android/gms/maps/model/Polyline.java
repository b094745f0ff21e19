/*
 * Stand-in for Google Maps (Polyline), which cannot be had here, for runs here: a line the map
 * holds until remove().
 */
package com.google.android.gms.maps.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
	private final List<Polyline> aOwner;
	private final List<LatLng> aPoints;

	/** aOwner - список линий карты, из которого remove() убирает эту */
	public Polyline(List<Polyline> aOwner, PolylineOptions oOptions)
	{
		this.aOwner = aOwner;
		this.aPoints = new ArrayList<LatLng>(oOptions.getPoints());
	}

	public List<LatLng> getPoints()
	{
		return new ArrayList<LatLng>(aPoints);
	}

	public void remove()
	{
		aOwner.remove(this);
		Log.d("GoogleMaps", "remove line of " + aPoints.size() + " points");
	}
}
