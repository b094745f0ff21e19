/*
 * Date-only diary item that never gets a database id from its constructor; its timeline row uses
 * the date layout and its date string is the full date with no elapsed-time prefix.
 */
package com.ixmeno.diary.items;

import android.content.res.Resources;
import android.text.format.DateFormat;

import com.ixmeno.diary.R;

//элемент типа "дата" для дневника
public class ItemDate extends ItemCommon
{
	public ItemDate(long nTimeStamp)
	{
		super(-1, EItemTypes.IT_DATE, nTimeStamp);
	}

	public String getDateString(Resources oRes)
	{
		return (String) DateFormat.format(FULL_DATE_FORMAT, getTimeStamp());
	}

	@Override
	protected int getLayoutResTimeline()
	{
		return R.layout.item_date;
	}
}
