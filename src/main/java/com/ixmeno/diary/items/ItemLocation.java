/*
 * Diary item holding one location fix, built either from a live Location or from the JSON stored
 * in the database; toDBString writes the same five keys that the JSON constructor reads back.
 */
package com.ixmeno.diary.items;

import android.location.Location;

import com.ixmeno.lib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemLocation extends ItemCommon
{
	private double nLat, nLon, nAcc; //latitude and longitude of last saved coordinages
	private float nSpeed;

	private String sProvider; //name of provider where coordinates received

	public ItemLocation(long nTimeReceived, Location oLocation)
	{
		super(-1, EItemTypes.IT_LOC, nTimeReceived);

		eType = EItemTypes.IT_LOC;
		nTimeStamp = nTimeReceived;
		nLat = oLocation.getLatitude();
		nLon = oLocation.getLongitude();
		nAcc = oLocation.getAccuracy();
		nSpeed = oLocation.getSpeed();
		sProvider = oLocation.getProvider();
	}

	/**
	 * Keys missing from the JSON leave their fields at 0 or null, and unparseable text leaves
	 * every field at that default with the error only printed.
	 */
	public ItemLocation(long nId, String sJsonString, long nTimeReceived)
	{
		super(nId, EItemTypes.IT_LOC, nTimeReceived);

		try
		{
			JSONObject oItem = new JSONObject(sJsonString);
			if (oItem != null)
			{
				if (oItem.has("lat"))
				{
					this.nLat = oItem.getDouble("lat");
				}

				if (oItem.has("lon"))
				{
					this.nLon = oItem.getDouble("lon");
				}

				if (oItem.has("acc"))
				{
					this.nAcc = oItem.getDouble("acc");
				}

				if (oItem.has("speed"))
				{
					// Speed is read as a double and narrowed to float to match the field.
					this.nSpeed = (float) oItem.getDouble("speed");
				}

				if (oItem.has("provider"))
				{
					this.sProvider = oItem.getString("provider");
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public double getLat()
	{
		return nLat;
	}

	public double getLon()
	{
		return nLon;
	}

	/**
	 * JSONObject.put rejects NaN or infinite doubles with a JSONException, and in that case an
	 * empty string is returned for storage.
	 */
	public String toDBString()
	{
		String sRes = "";
		try
		{
			JSONObject oItem = new JSONObject();
			oItem.put("lat", nLat);
			oItem.put("lon", nLon);
			oItem.put("acc", nAcc);
			oItem.put("speed", nSpeed);
			oItem.put("provider", sProvider);
			sRes = oItem.toString();
		} catch (JSONException e)
		{
			Log.e("Не получил текст для хранения " + eType + ": " + this.toString());
			e.printStackTrace();
		}
		return sRes;
	}
}
