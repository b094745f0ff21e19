/*
 * Stand-in for Google Maps (BitmapDescriptorFactory), which cannot be had here, for runs here.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
	public static BitmapDescriptor fromResource(int nResId)
	{
		return new BitmapDescriptor(nResId);
	}
}
