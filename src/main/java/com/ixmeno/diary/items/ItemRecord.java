/*
 * Diary item for an audio recording file, keeping its path, file name, caller name and length in
 * seconds, all stored as JSON. The main list row is built by its own getView from the record
 * layout and shows the length, the file name and an error marker when the file was missing at
 * creation. The timeline row goes through the base class, which uses the record holder from
 * getViewHolder. ViewRecordHolder adds a play button, a seek bar, a position label and the error
 * marker, which are only looked up here.
 */
package com.ixmeno.diary.items;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmeno.diary.R;
import com.ixmeno.lib.utils.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

//элемент типа "запись" для дневника
public class ItemRecord extends ItemCommon
{
	private String sCallerName;
	private String sPath,
			sFileName;
	private int nLen;
	/**
	 * Set only by the first constructor; records loaded from JSON keep false without checking the
	 * file.
	 */
	private boolean bError = false; //file error


	public ItemRecord(long nTimeReceived, String sPath, String sCallerName, int nLen)
	{
		super(-1, EItemTypes.IT_REC, nTimeReceived);

		this.sCallerName = sCallerName;
		this.sPath = sPath;
		this.nLen = nLen;

		try
		{
			// A null path makes new File throw, which is caught and marked as an error just like a
			// missing file.
			File oFil = new File(sPath);
			sFileName = oFil.getName();
			bError = !oFil.exists();
		} catch (Exception e)
		{
			bError = true;
		}
	}

	/**
	 * Absent keys leave the strings null and the length 0.
	 */
	public ItemRecord(long nId, String sJsonString, long nTimeReceived)
	{
		super(nId, EItemTypes.IT_REC, nTimeReceived);

		try
		{
			JSONObject oItem = new JSONObject(sJsonString);
			if (oItem != null)
			{
				if (oItem.has("path"))
				{
					this.sPath = oItem.getString("path");
				}

				if (oItem.has("callername"))
				{
					this.sCallerName = oItem.getString("callername");
				}

				if (oItem.has("filename"))
				{
					this.sFileName = oItem.getString("filename");
				}

				if (oItem.has("len"))
				{
					this.nLen = oItem.getInt("len");
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String toDBString()
	{
		String sRes = "";
		try
		{
			JSONObject oItem = new JSONObject();
			oItem.put("path", sPath);
			oItem.put("callername", sCallerName);
			oItem.put("filename", sFileName);
			oItem.put("len", nLen);
			sRes = oItem.toString();
		} catch (JSONException e)
		{
			Log.e("Не получил текст для хранения " + eType + ": " + this.toString());
			e.printStackTrace();
		}
		return sRes;
	}

	public String getTitle()
	{
		return "RECORD";
	}

	public String getComments()
	{
		// Prefers the stored file name and falls back to the full path when the name is null or
		// empty.
		return !TextUtils.isEmpty(sFileName) ? sFileName : sPath;
	}

	public String getFilePath()
	{
		return sPath;
	}

	@Override
	public View getView(LayoutInflater oInflater, View convertView, ViewGroup parent)
	{
		ViewRecordHolder oViewHolder;
		// Only freshly inflated views get a new holder; recycled ones reuse the holder set as
		// their tag, so any view passed in must have been built by this method or the cast fails.
		if (convertView == null)
		{
			convertView = oInflater.inflate(R.layout.item_record, null);
			oViewHolder = new ViewRecordHolder();
			oViewHolder.iTVTime = (TextView) convertView.findViewById(R.id.tv_time);
			oViewHolder.iTVComments = (TextView) convertView.findViewById(R.id.tv_comments);
			oViewHolder.iBtnPlay = (ImageButton) convertView.findViewById(R.id.btn_play);
			oViewHolder.iBar = (SeekBar) convertView.findViewById(R.id.prbPlay);
			oViewHolder.iTVPosTime = (TextView) convertView.findViewById(R.id.tv_start);
			oViewHolder.iError = convertView.findViewById(R.id.im_error);
			oViewHolder.iImage = (ImageView) convertView.findViewById(R.id.im_image);
		}
		else
		{
			oViewHolder = (ViewRecordHolder) convertView.getTag();
		}

		// nLen is taken as seconds, so 75 shows as 01:15.
		oViewHolder.iTVTime.setText(DateUtils.formatElapsedTime(nLen));
		oViewHolder.iTVComments.setText(getComments());
		oViewHolder.iError.setVisibility(bError ? View.VISIBLE : View.GONE);

		Bitmap oImage = getImage();
		// No fallback picture is set when getImage returns null.
		if (oImage != null && oViewHolder.iImage != null)
		{
			oViewHolder.iImage.setImageBitmap(oImage);
		}
		oViewHolder.oOwner = this;
		convertView.setTag(oViewHolder);
		return convertView;
	}


	/**
	 * Returns the wider holder type so getViewTimeline in the base class fills the extra fields
	 * too; oOwner is assigned by that caller afterwards.
	 */
	@Override
	protected ViewRecordHolder getViewHolder(View convertView)
	{
		ViewRecordHolder oRes = new ViewRecordHolder();
		oRes.iTVTime = (TextView) convertView.findViewById(R.id.tv_time);
		oRes.iTVDate = (TextView) convertView.findViewById(R.id.tv_date);
		oRes.iTVMain = (TextView) convertView.findViewById(R.id.tv_title);
		oRes.iTVComments = (TextView) convertView.findViewById(R.id.tv_comments);
		oRes.iImage = (ImageView) convertView.findViewById(R.id.im_image);

		oRes.iBtnPlay = (ImageButton) convertView.findViewById(R.id.btn_play);
		oRes.iBar = (SeekBar) convertView.findViewById(R.id.prbPlay);
		oRes.iTVPosTime = (TextView) convertView.findViewById(R.id.tv_start);
		oRes.iError = convertView.findViewById(R.id.im_error);
		return oRes;
	}

	@Override
	protected void getAdditionalViewTl(View convertView, ViewHolder oViewHolder)
	{
	}

	public class ViewRecordHolder extends ViewHolder
	{
		public SeekBar iBar;
		public TextView iTVPosTime;
		public ImageButton iBtnPlay;
		public View iError;
	}

	@Override
	protected int getLayoutResTimeline()
	{
		return R.layout.item_record_tl;
	}
}
