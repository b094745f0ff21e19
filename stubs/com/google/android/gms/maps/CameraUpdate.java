/*
 * Stand-in for Google Maps (CameraUpdate), which cannot be had here, for runs here: the centre and
 * zoom a camera move goes to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
	final LatLng oTarget;
	final float nZoom;

	CameraUpdate(LatLng oTarget, float nZoom)
	{
		this.oTarget = oTarget;
		this.nZoom = nZoom;
	}
}
