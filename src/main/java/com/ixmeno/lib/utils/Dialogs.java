package com.ixmeno.lib.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Стандартные диалоги
 */
public class Dialogs
{
	/**
	 * Показать сообщение с кнопкой OK
	 */
	public static void showDialog(Context oContext, String sTitle, String sMessage)
	{
		// Needs a context that can show windows, such as an Activity. OK has no listener and only
		// closes the dialog.
		new AlertDialog.Builder(oContext)
			.setTitle(sTitle)
			.setMessage(sMessage)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
