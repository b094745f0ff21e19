package com.ixmeno.diary.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeno.diary.R;
import com.ixmeno.lib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

//элемент типа "смс" для дневника
public class ItemSMS extends ItemWithContact
{
	public enum ESMSTypes
	{
		SMS_IN,
		SMS_OUT
	}

	private ESMSTypes eSMSType = ESMSTypes.SMS_IN;
	private String sText;

	public ItemSMS(long nTimeReceived, String sContact, String sContactName, int nContId, ESMSTypes eSMSType, String sText)
	{
		super(-1, EItemTypes.IT_SMS, nTimeReceived);
		this.sContact = sContact;
		this.sContactName = sContactName;
		this.nContId = nContId;
		this.eSMSType = eSMSType;
		this.sText = sText;
	}

	public ItemSMS(long nId, String sJsonString, long nTimeReceived)
	{
		super(nId, EItemTypes.IT_SMS, nTimeReceived);
		try
		{
			JSONObject oItem = new JSONObject(sJsonString);
			if (oItem.has("type"))			eSMSType 		= ESMSTypes.values()[oItem.getInt("type")];
			if (oItem.has("contact"))		sContact 		= oItem.getString("contact");
			if (oItem.has("contactname"))	sContactName 	= oItem.getString("contactname");
			if (oItem.has("contid"))		nContId 		= oItem.getInt("contid");
			if (oItem.has("imageid"))		nImageId 		= oItem.getInt("imageid");
			if (oItem.has("text"))			sText 			= oItem.getString("text");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String toDBString()
	{
		String sRes = "";
		try
		{
			JSONObject oItem = new JSONObject();
			oItem.put("type", eSMSType.ordinal());
			oItem.put("contact", sContact);
			oItem.put("contactname", sContactName);
			oItem.put("contid", nContId);
			oItem.put("imageid", nImageId);
			oItem.put("text", sText);
			sRes = oItem.toString();
		}
		catch (JSONException e)
		{
			Log.e("Не получил текст для хранения " + eType + ": " + toString());
			e.printStackTrace();
		}
		return sRes;
	}

	@Override
	public String getTitle()
	{
		return getContactName();
	}

	@Override
	public String getComments()
	{
		return sText;
	}

	@Override
	public View getView(LayoutInflater oInflater, View oConvertView, ViewGroup oParent)
	{
		// входящие и исходящие - разные разметки
		if (oConvertView != null && ((ItemSMS) ((ViewHolder) oConvertView.getTag()).oOwner).eSMSType != eSMSType) oConvertView = null;
		return super.getView(oInflater, oConvertView, oParent);
	}

	@Override
	protected void getAdditionalView(View oConvertView, ViewHolder oViewHolder)
	{
		if (getImage() == null) oViewHolder.iImage.setImageResource(R.drawable.ava);
	}

	@Override
	protected void getAdditionalViewTl(View oConvertView, ViewHolder oViewHolder)
	{
		if (eSMSType == ESMSTypes.SMS_OUT)
			oViewHolder.iTVComments.setText(oConvertView.getContext().getString(R.string.sms_i_wrote) + ": " + sText);
	}

	@Override
	protected int getLayoutRes()
	{
		return eSMSType == ESMSTypes.SMS_OUT ? R.layout.item_sms_out : R.layout.item_sms_in;
	}

	@Override
	protected int getLayoutResTimeline()
	{
		return R.layout.item_sms_tl;
	}
}
