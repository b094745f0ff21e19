/*
 * Stand-in for Google Maps (CameraUpdateFactory), which cannot be had here, for runs here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory
{
	public static CameraUpdate newLatLngZoom(LatLng oLatLng, float nZoom)
	{
		return new CameraUpdate(oLatLng, nZoom);
	}
}
