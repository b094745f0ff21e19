package com.ixmeno.diary.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.items.ItemCommon;

import java.util.ArrayList;

/**
 * Сохраняет в фоне изменённые элементы (например, с найденным контактом или фото)
 */
public class AsyncSaveUpdatedItems extends AsyncTask<Void, Void, Void>
{
	private Context oContext;
	private ArrayList<ItemCommon> oItems;

	public AsyncSaveUpdatedItems(Context oContext, ArrayList<ItemCommon> oItems)
	{
		this.oContext = oContext;
		this.oItems = oItems;
	}

	@Override
	protected Void doInBackground(Void... vParams)
	{
		for (ItemCommon oItem : oItems)
			if (oItem.isUpdated()) Items_DB.getInstance(oContext).putItem(oItem);
		return null;
	}
}
