/*
 * Stand-in for Google Maps (CameraPosition), which cannot be had here, for runs here: the centre
 * and zoom of the map's camera.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	/**
	 * Takes no tilt or bearing, which Maps' CameraPosition also holds.
	 */
	public CameraPosition(LatLng oTarget, float nZoom)
	{
		target = oTarget;
		zoom = nZoom;
	}
}
