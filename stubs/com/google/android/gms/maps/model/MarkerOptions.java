/*
 * Stand-in for Google Maps (MarkerOptions), which cannot be had here, for runs here: where a
 * marker goes and what it looks like.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	private LatLng oPosition;
	private BitmapDescriptor oIcon;

	public MarkerOptions position(LatLng oLatLng)
	{
		oPosition = oLatLng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor oDescriptor)
	{
		oIcon = oDescriptor;
		return this;
	}

	public LatLng getPosition()
	{
		return oPosition;
	}

	public BitmapDescriptor getIcon()
	{
		return oIcon;
	}
}
