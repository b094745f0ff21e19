/*
 * Diary note with a title and a text, shown through note-specific layouts for the list and the
 * timeline, and stored as JSON under the keys "title" and "text".
 */
package com.ixmeno.diary.items;

import com.ixmeno.diary.R;
import com.ixmeno.lib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

//элемент типа "заметка" для дневника
public class ItemNote extends ItemCommon
{
	private String sTitle, sText;

	public ItemNote(long nTimeReceived, String sTitle, String sText)
	{
		super(-1, EItemTypes.IT_NOTE, nTimeReceived);

		this.sTitle = sTitle;
		this.sText = sText;
	}

	/**
	 * A key absent from the JSON, or text that fails to parse, leaves its field null, so getTitle
	 * or getComments then return null.
	 */
	public ItemNote(long nId, String sJsonString, long nTimeReceived)
	{
		super(nId, EItemTypes.IT_NOTE, nTimeReceived);

		try
		{
			JSONObject oItem = new JSONObject(sJsonString);
			if (oItem != null)
			{
				if (oItem.has("title"))
				{
					this.sTitle = oItem.getString("title");
				}

				if (oItem.has("text"))
				{
					this.sText = oItem.getString("text");
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getTitle()
	{
		return sTitle;
	}

	public String getComments()
	{
		return sText;
	}

	public void setText(String sText)
	{
		this.sText = sText;
	}

	public void setTitle(String sTitle)
	{
		this.sTitle = sTitle;
	}

	/**
	 * Putting a null value removes the key in org.json, so a null title or text is left out of the
	 * stored string and is null again after reloading.
	 */
	public String toDBString()
	{
		String sRes = "";
		try
		{
			JSONObject oItem = new JSONObject();
			oItem.put("title", sTitle);
			oItem.put("text", sText);
			sRes = oItem.toString();
		} catch (JSONException e)
		{
			Log.e("Не получил текст для хранения " + eType + ": " + this.toString());
			e.printStackTrace();
		}
		return sRes;
	}


	@Override
	protected int getLayoutRes()
	{
		return R.layout.item_note;
	}

	@Override
	protected int getLayoutResTimeline()
	{
		return R.layout.item_note_tl;
	}
}
