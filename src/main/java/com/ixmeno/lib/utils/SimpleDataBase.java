/*
 * Keeps one named SharedPreferences file, opened in private mode, and gives subclasses setters
 * that each write one key. Reads go straight through the protected oData field.
 */
package com.ixmeno.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SimpleDataBase 
{
	protected SharedPreferences oData;
	
	public SimpleDataBase(Context oContext, String sName)
	{
		oData = oContext.getSharedPreferences(sName, Context.MODE_PRIVATE);
	}
	
	protected void setLong(String sKey, long nLong)
	{
		// commit() writes synchronously, so each setter returns only after its single value is
		// stored.
		SharedPreferences.Editor oEdit = oData.edit();
		oEdit.putLong(sKey, nLong);
		oEdit.commit();
	}
	
	protected void setString(String sKey, String sString)
	{
		SharedPreferences.Editor oEdit = oData.edit();
		oEdit.putString(sKey, sString);
		oEdit.commit();
	}
	
	protected void setBoolean(String sKey, boolean bBool)
	{
		SharedPreferences.Editor oEdit = oData.edit();
		oEdit.putBoolean(sKey, bBool);
		oEdit.commit();
	}
}
