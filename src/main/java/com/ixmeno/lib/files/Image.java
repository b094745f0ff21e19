package com.ixmeno.lib.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ixmeno.lib.utils.Imaginerium;
import com.ixmeno.lib.utils.Log;

import org.json.JSONObject;

/**
 * изображение
 */
public class Image extends FileBase
{
	//размеры изображения
	public static enum EImageSize
	{
		/**
		 * IS_NO marks an unknown size and gives an empty size string. The order matters because
		 * the size is saved by ordinal.
		 */
		IS_BIG, IS_MED, IS_SMALL, IS_NO 
	}
	//размер изображения
	private EImageSize eSize = EImageSize.IS_MED;
	//изображение
	private Bitmap oBitmap = null;
	
	/**
	 * конструктор по сохраненному состоянию
	 * @param oItem
	 */
	public Image(Bundle oItem)
	{
		super(oItem);
		// Relies on getState having stored "eSize" next to the base fields.
		eSize = EImageSize.values()[oItem.getInt("eSize")];
	}
	
	
	/**
	 * получение текущего состояния
	 * @return Bundle - состояние
	 */
	public Bundle getState()
	{
		Bundle oRes = super.getState();
		oRes.putInt("eSize", eSize.ordinal());
		return oRes;
	}	
	
	/**
	 * Копирующий конструктор
	 * @param oImage
	 */
	public Image(Image oImage)
	{
		// Copies only the key and the size. The bitmap and the bytes are not carried over.
		super(oImage.getKey(), EFileType.FT_IMAGE);
		eSize = oImage.eSize;
	}
	
	/**
	 * конструктор по ключу и размеру изображения
	 * @param sKey
	 * @param eSize размер
	 */
	public Image(String sKey, EImageSize eSize)
	{
		super(sKey, EFileType.FT_IMAGE);
		this.eSize = eSize;
	}
	
	/**
	 * конструктор по ключу и строчному размеру ("s", "m", "l")
	 * @param sKey
	 * @param sSize
	 */
	Image(String sKey, String sSize)
	{
		super(sKey, EFileType.FT_IMAGE);
		// Any other string, including an empty one, maps to IS_NO.
		if (sSize.equals("s"))
			eSize = EImageSize.IS_SMALL;
		else
			if (sSize.equals("m"))
				eSize = EImageSize.IS_MED; 
			else
					if (sSize.equals("l"))
						eSize = EImageSize.IS_BIG;
					else
						eSize = EImageSize.IS_NO;		
	}
	
	/**
	 * Получение локального изображения
	 * @return
	 */
	public Bitmap getBitmap()
	{
		return oBitmap;
	}
	/**
	 * Установка изображения для загрузки
	 * @param oBitmap
	 * @return текущий объект
	 */
	public Image setBitmap(Bitmap oBitmap)
	{
		this.oBitmap = oBitmap;
		// Keeps the bytes derived from the bitmap, so getData stays in step with getBitmap.
		vFile = Imaginerium.getBitmapFile(null, oBitmap);
		return this;
	}
	

	@Override
	/**
	 * Установка массива байт файла
	 */
	public FileBase setData(byte[] vFileData)
	{
		// Decodes the bytes so getBitmap matches getData. vFileData must not be null.
		oBitmap = BitmapFactory.decodeByteArray(vFileData, 0, vFileData.length);
		vFile = vFileData;
		return this;
	}
	
	
	/**
	 * Возвращает строку, содержащую размер изображения
	 * @return размер или пустая строка
	 */
	public String getStringSize()
	{
		String sRes = "";
		
		switch (eSize) 
		{
			case IS_BIG:
				sRes = "l";
				break;
	
			case IS_MED:
				sRes = "m";
				break;
	
			case IS_SMALL:
				sRes = "s";
				break;
	
			default:
				break;
		}
		return sRes;
	}
	
	@Override
	public String getFullKey() 
	{
		// For example, key "abc" with IS_MED gives "abc-m". With IS_NO it gives "abc-" with a
		// trailing dash.
		return sKey + "-" + getStringSize();
	}
	
	/**
	 * Возвращает строчный тип файла
	 * @return
	 */
	public String getStringType()
	{
		return "image";
	}
	
	
	/**
	 * поиск и возврат размера
	 * @return
	 */
	public EImageSize getSize()
	{
		return eSize;
	}
	
	
	/**
	 * установка размера картинки
	 * @param eSize - размер, ставший актуальным
	 */
	public Image setSize(EImageSize eSize)
	{
		// Changes only the size. The loaded bitmap and the bytes stay as they were.
		this.eSize = eSize;
		return this;
	}


	/* (non-Javadoc)
	 * @see com.ixmeno.lib.files.FileBase#getJson()
	 */
	@Override
	public JSONObject getJson() 
	{
		JSONObject oRes = super.getJson();
		
		try 
		{
			oRes.put("size", getStringSize());
		} catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
		
		
		
		return oRes;
	}


}
