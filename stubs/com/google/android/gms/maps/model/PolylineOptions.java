/*
 * Stand-in for Google Maps (PolylineOptions), which cannot be had here, for runs here: the points
 * and colour of a line.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
	private final List<LatLng> aPoints = new ArrayList<LatLng>();
	private int nColor = 0xff000000;

	public PolylineOptions add(LatLng oPoint)
	{
		aPoints.add(oPoint);
		return this;
	}

	public PolylineOptions color(int nColor)
	{
		this.nColor = nColor;
		return this;
	}

	public List<LatLng> getPoints()
	{
		return aPoints;
	}

	public int getColor()
	{
		return nColor;
	}
}
