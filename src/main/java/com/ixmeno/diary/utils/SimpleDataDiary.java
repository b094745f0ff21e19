package com.ixmeno.diary.utils;

import android.content.Context;

import com.ixmeno.lib.utils.SimpleDataBase;

/**
 * Общие простые данные программы
 */
public class SimpleDataDiary extends SimpleDataBase 
{
	/**
	 * Created lazily on the first request and then kept, so every caller shares this one object.
	 */
	private static SimpleDataDiary oInstance = null; //экземпляр-одиночка

	/**
	 * Получение экземпляра-одиночки
	 * @param oContext
	 * @return экземпляр
	 */
	public static SimpleDataDiary getInstance(Context oContext)
	{
		if(oInstance == null)
			oInstance = new SimpleDataDiary(oContext);
		return oInstance;
	}

	
	/**
	 * конструктор
	 * @param oContext
	 */
	private SimpleDataDiary(Context oContext)
	{
		super(oContext, "ixmeno_simple_data_diary");
	}	
	
	/**
	 * @return время последней загрузки данных о смс
	 */
	public long getLastLoadSMS()
	{
		// Returns 0 when nothing has been saved yet, so the first load has no earlier time to
		// compare against.
		return oData.getLong("nLastLoadSMS", 0);
	}
	/**
	 * @param nLastLoadSMS время последней загрузки данных о смс
	 */
	public void setLastLoadSMS(long nLastLoadSMS)
	{
		// The key must match the one read in getLastLoadSMS.
		setLong("nLastLoadSMS", nLastLoadSMS);
	}
	
	/**
	 * @return время последней загрузки данных о звонках
	 */
	public long getLastLoadCalls()
	{
		return oData.getLong("nLastLoadCalls", 0);
	}
	/**
	 * @param nLastLoadCalls время последней загрузки данных о звонках
	 */
	public void setLastLoadCalls(long nLastLoadCalls)
	{
		setLong("nLastLoadCalls", nLastLoadCalls);
	}
	
}
