package com.ixmeno.lib.files;

/**
 * изображение приложения
 */
public class ImageApp extends Image
{
	/**
	 * конструктор по ключу и строчному размеру ("s", "m", "l")
	 */
	public ImageApp(String sKey, String sSize)
	{
		super(sKey, sSize);
	}

	@Override
	public String getStringType()
	{
		// Type tag that tells app images apart from other Image kinds.
		return "image_app";
	}
}
