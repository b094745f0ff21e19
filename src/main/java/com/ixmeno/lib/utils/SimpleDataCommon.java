/*
 * Keeps a fixed set of app-wide values in one preferences file under fixed keys. Each getter reads
 * its key with a default of 0 or an empty string. Each setter writes through the base-class
 * setters, which commit one key per call.
 */
package com.ixmeno.lib.utils;

import android.content.Context;

public class SimpleDataCommon extends SimpleDataBase
{
	private static SimpleDataCommon oThis = null;
	
	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private SimpleDataCommon(Context oContext)
	{
		super(oContext, "ixmeno_simple_data_common");
	}

	public static SimpleDataCommon getInstance(Context oContext)
	{
		// The first call's Context builds the one instance that every later call returns. Contexts
		// passed in later calls are ignored.
		if (oThis==null)
		{
			oThis = new SimpleDataCommon(oContext);
		}
		return oThis;
	}

	public long getUid()
	{
		// A key that was never set reads as 0, the same as a stored 0.
		return oData.getLong("nUid", 0);
	}

	public void setUid(long nUid)
	{
		setLong("nUid", nUid);
	}
	
	public String getHid()
	{
		return oData.getString("sHid", "");
	}
	
	public void setHid(String sHid)
	{
		setString("sHid", sHid);
	}

	public long getDisclaimer()
	{
		return oData.getLong("nDisclaimer", 0);
	}

	public void setDisclaimer(long nDisclaimer)
	{
		setLong("nDisclaimer", nDisclaimer);
	}

	public long getFirstSettings()
	{
		return oData.getLong("nFirstSettings", 0);
	}

	public void setFirstSettings(long nFirstSettings)
	{
		setLong("nFirstSettings", nFirstSettings);
	}

	public String getStat()
	{
		return oData.getString("sStat", "");
	}
	
	public void setStat(String sStat)
	{
		setString("sStat", sStat);
	}
	
	public long getUpVersion()
	{
		return oData.getLong("nUpVersion", 0);
	}
	
	public void setUpVersion(long nUpVersion)
	{
		setLong("nUpVersion", nUpVersion);
	}
	
	public String getUpPacket()
	{
		return oData.getString("sUpPacket", "");
	}
	
	public void setUpPacket(String sUpPacket)
	{
		setString("sUpPacket", sUpPacket);
	}
	
	public String getLastCrash()
	{
		return oData.getString("sLastCrash", "");
	}
	
	public void setLastCrash(String sLastCrash)
	{
		setString("sLastCrash", sLastCrash);
	}

	
	/**
	 * Goes through the getters, so keys that were never set are logged with their defaults.
	 */
	public void printContents()
	{
		Log.d("nUid: "+getUid());
		Log.d("sHid: "+getHid());
		Log.d("nDisclaimer: "+getDisclaimer());
		Log.d("nFirstSettings: "+getFirstSettings());
		Log.d("sStat: "+getStat());
		Log.d("nUpVersion: "+getUpVersion());
		Log.d("sUpPacket: "+getUpPacket());
		Log.d("sLastCrash: "+getLastCrash());
	}
}
