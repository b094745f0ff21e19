/*
 * Stand-in for Google Maps (LatLng), which cannot be had here, for runs here: a point in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng
{
	public final double latitude;
	public final double longitude;

	/**
	 * Kept as given. Maps clamps latitude to ±90 and wraps longitude.
	 */
	public LatLng(double nLatitude, double nLongitude)
	{
		latitude = nLatitude;
		longitude = nLongitude;
	}

	@Override
	public String toString()
	{
		return "(" + latitude + ", " + longitude + ")";
	}
}
