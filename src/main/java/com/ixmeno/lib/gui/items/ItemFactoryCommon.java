package com.ixmeno.lib.gui.items;

/**
 * Фабрика элементов списков библиотеки
 */
public class ItemFactoryCommon
{
	/** фабрика, которая используется сейчас */
	protected static ItemFactoryCommon oFactory = null;

	/**
	 * Сделать этот экземпляр используемой фабрикой
	 */
	public void connect()
	{
		// The field is static, so whichever instance connected last serves all callers.
		oFactory = this;
	}
}
