package com.ixmeno.lib.files;

import java.util.ArrayList;

/**
 *коллекция изображений
 */
public class ImageCollection extends ArrayList<Image> 
{
	private static final long serialVersionUID = -8624836654220263872L;

	/**
	 * конструктор по умолчанию
	 */
	public ImageCollection()
	{
		super();
	}
	
	/**
	 * создание коллекции из единичной картинки
	 * @param oImage единичная картинка
	 */
	public ImageCollection(Image oImage)
	{
		super();
		// Starts with exactly one element. A null argument is stored as a null entry.
		this.add(oImage);
	}
	
}
