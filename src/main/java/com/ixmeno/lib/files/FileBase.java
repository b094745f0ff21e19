package com.ixmeno.lib.files;

import android.os.Bundle;

import com.ixmeno.lib.utils.Log;

import org.json.JSONObject;

/**
 * файл общий
 */
public class FileBase 
{
	/**
	 * тип файла
	 */
	public static enum EFileType
	{
		/**
		 * getState saves these by ordinal, so reordering or inserting values changes how saved
		 * states are read back.
		 */
		FT_FILE, FT_IMAGE
	}
	/**
	 * тип файла
	 */
	protected EFileType eType = null;
	/**
	 * ключ идентификации файла в массиве файлов 
	 */
	protected String sKey = ""; 
	/**
	 * массив данных (файл)
	 */
	protected byte[] vFile = null;	
	/**
	 * конструктор по ключу и типу файла
	 * @param sKey
	 * @param eType
	 */
	FileBase(String sKey, EFileType eType)
	{
		this.sKey = sKey;
		this.eType = eType;
	}
	
	/**
	 * конструктор по сохраненному состоянию
	 * @param oItem
	 */
	public FileBase(Bundle oItem)
	{
		// Expects a Bundle made by getState; the stored ordinal must be within the enum range.
		eType = EFileType.values()[oItem.getInt("eType")];
		sKey = oItem.getString("sKey");
	}
	
	
	/**
	 * получение текущего состояния
	 * @return Bundle - состояние
	 */
	public Bundle getState()
	{
		Bundle oRes = new Bundle();
		oRes.putInt("eType", eType.ordinal());
		oRes.putString("sKey", sKey);
		return oRes;
	}	
	
	
	/**
	 * Возвращает тип файла
	 * @return
	 */
	public EFileType getType()
	{
		return eType;
	}
	/**
	 * Получение ключа идентификации файла
	 * @return ключ идентификации
	 */
	public String getKey()
	{
		return sKey;
	}
	/**
	 * Возвращает полный ключ (включая размер, если есть)
	 * @return
	 */
	public String getFullKey()
	{
		// A plain file has no size, so its full key is the key itself.
		return sKey;
	}
	
	/**
	 * Возвращает бинарный массив файла
	 * @return Массив байт файла (null - нет файла)
	 */
	public byte[] getData()
	{
		return vFile;
	}
	public FileBase setData(byte[] vFileData)
	{
		vFile = vFileData;
		return this;
	}

	/**
	 * Возвращает строчный тип файла
	 * @return
	 */
	public String getStringType()
	{
		return "file";
	}

	/**
	 * возвращает jsonObject файла
	 * @return
	 */
	public JSONObject getJson()
	{
		JSONObject oRes = new JSONObject();
		
		try 
		{
			// Errors from put are only logged, so the result can lack fields instead of failing.
			oRes.put("type", getStringType());
			oRes.put("key", sKey);
		} catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
		
		
		return oRes;
	}
	
	/**
	 * Метод для конструирования элементов FileBase из json
	 * @param oFile
	 * @return
	 */
	public static FileBase constructFile(JSONObject oFile)
	{
		FileBase oRes = null;
		
		try 
		{
			String sType = oFile.getString("type");
			String sKey = oFile.getString("key");
			
			// Any type other than "image" or "image_app" becomes a plain file. A missing "size"
			// gives an empty size string.
			if (sType.equals("image"))
			{
				if (oFile.has("size"))
				{
					oRes = new Image(sKey, oFile.getString("size"));
				}
				else
				{
					oRes = new Image(sKey, "");
				}
			}
			else	
			if (sType.equals("image_app"))
			{
				if (oFile.has("size"))
				{
					oRes = new ImageApp(sKey, oFile.getString("size"));
				}
				else
				{
					oRes = new ImageApp(sKey, "");
				}
			}
			else
			{
				oRes = new FileBase(sKey, EFileType.FT_FILE);
			}
		} 
		catch (Exception e) 
		{
			// A missing "type" or "key" is logged and null is returned, so callers must check for
			// null.
			Log.e(e.getMessage());
		}
		return oRes;
	}
}
