/*
 * Stand-in for Google Maps (BitmapDescriptor), which cannot be had here, for runs here: names the
 * drawable a marker is drawn with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	private final int nResId;

	BitmapDescriptor(int nResId)
	{
		this.nResId = nResId;
	}

	/** Ресурс картинки; карта декодирует его, когда рисует метку */
	public int getResourceId()
	{
		return nResId;
	}
}
