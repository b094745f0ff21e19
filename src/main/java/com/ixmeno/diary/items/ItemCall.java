/*
 * Models one phone call as a diary item: direction, whether it connected, the other party,
 * duration, and lists of photo and recording item ids from around the call. One constructor builds
 * a call from live data and queries Items_DB for nearby photos, recordings and an already stored
 * matching call. The other constructor rebuilds a call from the JSON that toDBString produces.
 * getView and getAdditionalViewTl render the list and timeline rows, picking an icon from the
 * direction and status pair.
 */
package com.ixmeno.diary.items;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.diary.R;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCall extends ItemWithContact
{
	/**
	 * Both enums are saved by ordinal in toDBString and read back by index, so reordering or
	 * inserting constants changes the meaning of stored items.
	 */
	public enum ECallTypes
	{
		CALL_IN,
		CALL_OUT
	};
	
	public enum ECallStatus
	{
		CALL_ST_SUCCESS,
		CALL_ST_FAIL,
	};

	/**
	 * Adds the direction icon and the call-time label to the common holder; getView keeps the
	 * holder in the row view's tag for reuse.
	 */
	public class ViewHolderCall extends ItemCommon.ViewHolder
	{
		public ImageView 	iImageDir;
		public TextView 	iTVPosTime;
		
		public ImageButton	iBtnPhotos;
		public ImageButton	iBtnRecords;
	}
	
	/**
	 * These defaults stay when the JSON constructor finds no matching key: an incoming, failed
	 * call with duration -1.
	 */
	private ECallTypes eCallType = ECallTypes.CALL_IN;
	private ECallStatus eCallStatus = ECallStatus.CALL_ST_FAIL;
	private long nDuration = -1;
	private ArrayList<Long> oPhotos;
	private ArrayList<Long> oRecords;

	/**
	 * nDuration is in seconds here, since it is multiplied by Dates.MILLIS_IN_SECOND to reach the
	 * end of the search window. The id starts at -1 and changes only when a matching call is
	 * already stored.
	 */
	public ItemCall(long nTimeReceived, long nCallId, String sCaller, String sCallerName, int nContactId, ECallTypes eCallType, ECallStatus eCallStatus, int nDuration)
	{
		super(-1, EItemTypes.IT_CALL, nTimeReceived);
		this.eCallType = eCallType;
		this.eCallStatus = eCallStatus;
		this.sContact = sCaller;
		this.sContactName = sCallerName;
		this.nDuration = nDuration;
		this.nContId = nContactId;
		
		oPhotos = new ArrayList<Long>();
		oRecords = new ArrayList<Long>();
		// Photos and recordings in the range from 10000 before the call timestamp to the end of
		// the call are linked by id. For a 30-second call the upper bound is nTimeStamp + 30 *
		// Dates.MILLIS_IN_SECOND.
		ItemCommon[] oRecForCall = Items_DB.getInstance(null).getRecords(nTimeStamp - 10000, nTimeStamp + nDuration * Dates.MILLIS_IN_SECOND, EItemTypes.IT_PHOTO);
		for (ItemCommon oItem : oRecForCall)
		{
			oPhotos.add(oItem.nId);
		}
		oRecForCall = Items_DB.getInstance(null).getRecords(nTimeStamp - 10000, nTimeStamp + nDuration * Dates.MILLIS_IN_SECOND, EItemTypes.IT_REC);
		for (ItemCommon oItem : oRecForCall)
		{
			oRecords.add(oItem.nId);
		}
		// Looks for a call already stored within 100 of this timestamp with the same caller and
		// takes its id, so this object refers to that entry. If several match, the last one
		// returned wins; if none match, the id stays -1.
		ItemCommon[] oCalls = Items_DB.getInstance(null).getRecords(nTimeStamp - 100, nTimeStamp + 100, EItemTypes.IT_CALL);
		for (ItemCommon oCall : oCalls)
		{
			if (((ItemCall)oCall).sContact.equals(sCaller))
				nId = oCall.getId();
		}
	}
	
	/**
	 * Rebuilds a call from a string in the form toDBString writes; each key is optional, and an
	 * absent key keeps the field default.
	 */
	public ItemCall(long nId, String sJsonString, long nTimeReceived)
	{
		super(nId, EItemTypes.IT_CALL, nTimeReceived);
		
		oPhotos = new ArrayList<Long>();
		oRecords = new ArrayList<Long>();
		try
		{
			JSONObject oItem = new JSONObject(sJsonString);
			if (oItem != null)
			{
				// Ordinals map back through values(); an index outside the enum's range throws
				// ArrayIndexOutOfBoundsException, which the catch below does not handle.
				if (oItem.has("type"))		eCallType 	= ECallTypes.values()[oItem.getInt("type")];
				if (oItem.has("status"))	eCallStatus = ECallStatus.values()[oItem.getInt("status")];
				if (oItem.has("callername"))sContactName = oItem.getString("callername");
				if (oItem.has("caller"))	sContact	= oItem.getString("caller");
				if (oItem.has("duration"))	nDuration	= oItem.getInt("duration");
				if (oItem.has("photos"))
				{
					JSONArray oArr = oItem.getJSONArray("photos");
					for (int i = 0; i < oArr.length(); i++)
						oPhotos.add(oArr.getLong(i));
				}
				if (oItem.has("records"))
				{
					JSONArray oArr = oItem.getJSONArray("records");
					for (int i = 0; i < oArr.length(); i++)
						oRecords.add(oArr.getLong(i));
				}
				if (oItem.has("contid"))	nContId 	= oItem.getInt("contid");
				if (oItem.has("imageid"))	nImageId 	= oItem.getInt("imageid");
			}
		}
		catch (JSONException e)
		{
			// A JSONException stops parsing at the failing step, leaving fields set before it and
			// defaults after it.
			e.printStackTrace();
		}
	}

	/**
	 * Writes every field under the keys the JSON constructor reads, with enums as ordinals and id
	 * lists as arrays; if a put throws, the result stays empty.
	 */
	@Override
	public String toDBString()
	{
		String sResult = "";
		try
		{
			JSONObject oItem = new JSONObject();
			oItem.put("type", eCallType.ordinal());
			oItem.put("status", eCallStatus.ordinal());
			oItem.put("callername", sContactName);
			oItem.put("caller", sContact);
			oItem.put("duration", nDuration);
			oItem.put("contid", nContId);
			oItem.put("imageid", nImageId);
			oItem.put("photos", new JSONArray(oPhotos));
			oItem.put("records", new JSONArray(oRecords));
			
			sResult = oItem.toString();
		} 
		catch (JSONException e)
		{
			Log.e("Не получил текст для хранения " + eType + ": " + toString());
			e.printStackTrace();
		}
		return sResult;
	}
	
	public String getCaller()
	{
		return sContact;
	}
	
	public ECallStatus getCallStatus()
	{
		return eCallStatus;
	}
	
	public ECallTypes getCallType()
	{
		return eCallType;
	}

	@Override
	public String getTitle()
	{
		// With a contact name the title is "name (formatted number)"; without one it is the
		// formatted number alone.
		return !TextUtils.isEmpty(sContactName) ? sContactName + " (" + getFormattedNumber() + ")" : getFormattedNumber();
	}

	@Override
	public String getComments()
	{
		return "";
	}

	@Override
	public View getView(LayoutInflater oInflater, View oConvertView, ViewGroup oParent)
	{
		ViewHolderCall oViewHolder;
		
		// A new row view gets a fresh holder; a recycled view reuses the holder from its tag,
		// which the end of this method sets each time.
		if (oConvertView == null)
		{
			// inflate the layout
			oConvertView = oInflater.inflate(R.layout.item_call, null);
			oViewHolder = new ViewHolderCall();
			oViewHolder.iImage = (ImageView)oConvertView.findViewById(R.id.im_image);
			oViewHolder.iTVMain = (TextView)oConvertView.findViewById(R.id.tv_title);
			oViewHolder.iTVComments = (TextView)oConvertView.findViewById(R.id.tv_comments);
			oViewHolder.iTVPosTime = (TextView)oConvertView.findViewById(R.id.tv_date);
			oViewHolder.iImageDir = (ImageView)oConvertView.findViewById(R.id.im_direct);
			oViewHolder.iTVTime = (TextView)oConvertView.findViewById(R.id.tv_time);
		}
		else
		{
			oViewHolder = (ViewHolderCall)oConvertView.getTag();
		}
		
		Bitmap oImage = getImage();
		if (oImage != null)
			oViewHolder.iImage.setImageBitmap(oImage);
		else
			oViewHolder.iImage.setImageResource(R.drawable.ava);
		
		oViewHolder.iTVMain.setText(getContactName());
		oViewHolder.iTVComments.setText(getFormattedNumber());
		oViewHolder.iTVPosTime.setText(DateFormat.format(TIME_FORMAT, getTimeStamp()));
		
		// formatElapsedTime takes seconds, so a duration of 75 shows as 01:15.
		oViewHolder.iTVTime.setText(DateUtils.formatElapsedTime(nDuration));
		// Picks one of four icons from direction and status; any status other than success shows
		// the unanswered variant.
		switch (getCallType())
		{
		case CALL_IN:
			if (eCallStatus == ECallStatus.CALL_ST_SUCCESS)
				oViewHolder.iImageDir.setImageResource(R.drawable.icon_incoming_call);
			else
				oViewHolder.iImageDir.setImageResource(R.drawable.icon_incoming_call_unanswered);
			break;
		case CALL_OUT:
			if (eCallStatus == ECallStatus.CALL_ST_SUCCESS)
				oViewHolder.iImageDir.setImageResource(R.drawable.icon_outgoing_call);
			else
				oViewHolder.iImageDir.setImageResource(R.drawable.icon_outgoing_call_unanswered);
			break;
		}
		
		oViewHolder.oOwner = this;
		oConvertView.setTag(oViewHolder);

		return oConvertView;
	}

	/**
	 * Timeline version of the duration and icon logic in getView, using the _tl icon set; the
	 * direction view is looked up on every call instead of being held in the holder.
	 */
	@Override
	protected void getAdditionalViewTl(View oConvertView, ViewHolder oViewHolder)
	{
		oViewHolder.iTVTime.setText(DateUtils.formatElapsedTime(nDuration));
		ImageView oImageDir = (ImageView)oConvertView.findViewById(R.id.im_direct);
		switch (getCallType())
		{
		case CALL_IN:
			if (eCallStatus == ECallStatus.CALL_ST_SUCCESS)
				oImageDir.setImageResource(R.drawable.icon_incoming_call_tl);
			else
				oImageDir.setImageResource(R.drawable.icon_incoming_call_unanswered_tl);
			break;
		case CALL_OUT:
			if (eCallStatus == ECallStatus.CALL_ST_SUCCESS)
				oImageDir.setImageResource(R.drawable.icon_outgoing_call_tl);
			else
				oImageDir.setImageResource(R.drawable.icon_outgoing_call_unanswered_tl);
			break;
		}
	}

	/**
	 * The timeline layout must contain im_direct, which getAdditionalViewTl looks up.
	 */
	@Override
	protected int getLayoutResTimeline()
	{
		return R.layout.item_call_tl;
	}
}
