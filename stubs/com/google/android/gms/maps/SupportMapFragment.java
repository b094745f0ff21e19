/*
 * Stand-in for Google Maps (SupportMapFragment), which cannot be had here, for runs here: a
 * support-library fragment with a plain view whose getMap() gives the stand-in map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment
{
	private GoogleMap oMap;

	@Override
	public View onCreateView(LayoutInflater oInflater, ViewGroup oContainer, Bundle oSavedState)
	{
		// карта ничего не рисует, поэтому её вид пустой
		return new View(getActivity());
	}

	/** Карта фрагмента; null, пока фрагмент не привязан к окну */
	public GoogleMap getMap()
	{
		if (oMap == null && getActivity() != null) oMap = new GoogleMap(getActivity().getApplicationContext());
		return oMap;
	}
}
