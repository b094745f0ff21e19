package com.ixmeno.lib.gui.common;

import com.ixmeno.lib.files.ImageCollection;

/**
 * Базовое окно со списком, получающее изображения (Imaginerium.requestImages)
 */
public abstract class GrandActivity3ListView extends GrandActivityBase
{
	/**
	 * Изображения, найденные в кэше
	 */
	public abstract void onImagesReceived(ImageCollection oImages);
}
