package com.ixmeno.diary.items;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.diary.R;
import com.ixmeno.diary.utils.ContactPhoto;
import com.ixmeno.lib.utils.Dates;

//класс-родитель элемента для дневника, от него наследуем остальные
public abstract class ItemCommon
{
	public static String TIME_FORMAT = "kk:mm";
	public static String DATE_FORMAT = "d/MM/yyyy";
	public static String FULL_DATE_FORMAT = "d MMMM yyyy";
	public static String DATETIME_FORMAT = "d MMMM yyyy - kk:mm";

	/**
	 * The ordinal of each constant is written to the database "type" column, so reordering or
	 * inserting constants changes the meaning of stored rows; append new ones before IT_UNKNOWN
	 * only if stored values are remapped.
	 */
	public static enum EItemTypes
	{
		IT_SMS,
		IT_LOC,
		IT_REC,
		IT_PHOTO,
		IT_CALL,
		IT_WAIT,
		IT_DATE,
		IT_NOTE,
		IT_UNKNOWN
	};

	public static enum EItemTypeNames
	{
		sms,
		loc,
		rec,
		photo,
		call,
		wait,
		date,
		note,
		unknown
	};

	/**
	 * Constructors pass -1 for items built from live data rather than from a stored row.
	 */
	protected long nId = -1;
	protected EItemTypes eType;
	protected long nTimeStamp;
	/**
	 * Stays -1 until setImage is given a contact photo.
	 */
	protected int nImageId = -1;
	protected Bitmap oImage = null;
	protected boolean bUpdated = false;
	protected boolean bHidden = false;

	//конструктор
	public ItemCommon(long nId, EItemTypes eType, long nTimeStamp)
	{
		this.nId = nId;
		this.eType = eType;
		this.nTimeStamp = nTimeStamp;
	}

	//возвращаем тип сообщения
	public EItemTypes getType()
	{
		return eType;
	}

	//возвращаем время создания
	public long getTimeStamp()
	{
		return nTimeStamp;
	}

	//VIEW OF ELEMENT
	//add view at main diary fragment
	public View getView(LayoutInflater oInflater, View convertView, ViewGroup parent)
	{
		ViewHolder oViewHolder;
		if (convertView == null)
		{
			convertView = oInflater.inflate(getLayoutRes(), null);
			oViewHolder = getViewHolder(convertView);
		}
		else
		{
			oViewHolder = (ViewHolder) convertView.getTag();
		}

		if (oViewHolder.iTVTime != null)
		{
			oViewHolder.iTVTime.setText(DateFormat.format(TIME_FORMAT, getTimeStamp()));
		}
		if (oViewHolder.iTVMain != null)
		{
			oViewHolder.iTVMain.setText(getTitle());
		}
		if (oViewHolder.iTVComments != null)
		{
			oViewHolder.iTVComments.setText(getComments());
		}
		if (oViewHolder.iImage != null)
		{
			Bitmap oImage = getImage();
			if (oImage != null)
			{
				oViewHolder.iImage.setImageBitmap(oImage);
			}
			else
			{
				// a recycled row must not keep the previous item's picture
				oViewHolder.iImage.setImageResource(R.drawable.ava);
			}
		}
		// The holder always points at the item last bound, which getViewTimeline checks before
		// reusing a view.
		oViewHolder.oOwner = this;

		// The subclass hook runs after the common fields are filled and before the holder is
		// stored as the tag.
		getAdditionalView(convertView, oViewHolder);
		convertView.setTag(oViewHolder);
		return convertView;
	}

	//add view at history of changes fragment
	public View getViewTimeline(LayoutInflater oInflater, View convertView, ViewGroup parent, Resources oRes)
	{
		ViewHolder oViewHolder;
		// A recycled view is reused only if it last showed an item of the same type, because types
		// inflate different timeline layouts.
		if (convertView == null || ((ViewHolder) convertView.getTag()).oOwner.eType != eType)
		{
			convertView = oInflater.inflate(getLayoutResTimeline(), null);
			oViewHolder = getViewHolder(convertView);
		}
		else
		{
			oViewHolder = (ViewHolder) convertView.getTag();
		}

		if (oViewHolder.iTVDate != null)
		{
			oViewHolder.iTVDate.setText(getDateString(oRes));
		}
		if (oViewHolder.iTVMain != null)
		{
			oViewHolder.iTVMain.setText(getTitle());
		}
		if (oViewHolder.iTVComments != null)
		{
			oViewHolder.iTVComments.setText(getComments());
		}
		if (oViewHolder.iImage != null)
		{
			Bitmap oImage = getImage();
			if (oImage != null)
			{
				oViewHolder.iImage.setImageBitmap(oImage);
			}
			else
			{
				// Falls back to the default picture so a recycled row never keeps the previous
				// item's bitmap.
				oViewHolder.iImage.setImageResource(R.drawable.ava);
			}
		}
		oViewHolder.oOwner = this;

		getAdditionalViewTl(convertView, oViewHolder);
		convertView.setTag(oViewHolder);
		return convertView;
	}

	/**
	 * findViewById returns null for ids missing from the layout, so every binding step tests its
	 * field first.
	 */
	protected ViewHolder getViewHolder(View convertView)
	{
		ViewHolder oRes = new ViewHolder();
		oRes.iTVTime = (TextView) convertView.findViewById(R.id.tv_time);
		oRes.iTVDate = (TextView) convertView.findViewById(R.id.tv_date);
		oRes.iTVMain = (TextView) convertView.findViewById(R.id.tv_title);
		oRes.iTVComments = (TextView) convertView.findViewById(R.id.tv_comments);
		oRes.iImage = (ImageView) convertView.findViewById(R.id.im_image);
		oRes.oOwner = this;
		return oRes;
	}

	/**
	 * Inner, not static, class: each holder keeps a reference to the item that created it.
	 */
	public class ViewHolder
	{
		public TextView iTVTime;
		public TextView iTVDate;
		public TextView iTVMain;
		public TextView iTVComments;
		public ImageView iImage;
		public ItemCommon oOwner;
	}

	protected void getAdditionalView(View convertView, ViewHolder oViewHolder)
	{
	}

	protected void getAdditionalViewTl(View convertView, ViewHolder oViewHolder)
	{
	}

	//return resource for item
	protected int getLayoutRes()
	{
		return R.layout.item;
	}

	protected int getLayoutResTimeline()
	{
		return R.layout.item;
	}

	public String getTitle()
	{
		return "";
	}

	public String getComments()
	{
		return "";
	}

	public Intent getIntentToProcess()
	{
		return null;
	}

	//COMMON PUBLIC METHODS
	//is item realated with contact. Needs for drawing contact picture
	public boolean isItemWithContact()
	{
		return false;
	}

	//return id of item in database
	public long getId()
	{
		return nId;
	}

	//return id of image - contact-owner, needs for loading its picture
	public int getImageId()
	{
		return nImageId;
	}

	//return picture of contact
	public Bitmap getImage()
	{
		return oImage;
	}

	//set picture of contact
	public void setImage(ContactPhoto img)
	{
		// bUpdated is raised only when the photo id changes; a new bitmap with the same id leaves
		// it unchanged.
		oImage = img.getImage();
		if (nImageId != img.getId())
		{
			nImageId = img.getId();
			bUpdated = true;
		}
	}

	//string with time and date or "how long"-string (for timeline)
	public String getDateString(Resources oRes)
	{
		// With Resources the result is the "how long" text, " - ", then the full date and time;
		// with null it is only the date and time.
		return oRes != null ?
				(Dates.getHowLong(oRes, getTimeStamp(), System.currentTimeMillis()) + " - " + DateFormat.format(DATETIME_FORMAT, getTimeStamp())) :
				(String) DateFormat.format(DATETIME_FORMAT, getTimeStamp());
	}

	//some parameters was changed
	public boolean isUpdated()
	{
		return bUpdated;
	}

	//element was processed
	public ItemCommon hide()
	{
		// Returns this so a call can be chained.
		bHidden = true;
		return this;
	}

	//element was processed
	public boolean isHidden()
	{
		return bHidden;
	}

	//string represenation of the object
	public String toString()
	{
		return "Item \"" + eType + "\" at " + DateFormat.format(DATE_FORMAT, getTimeStamp()) + " id:" + nId + " = " + toDBString();
	}

	//return object as ContentValues to store in database
	public ContentValues getContentValues()
	{
		ContentValues oCV = new ContentValues(3);
		// Hidden items add 20 to the ordinal, e.g. a hidden IT_NOTE (ordinal 7) is stored as 27,
		// so 0-8 are visible types and 20-28 hidden ones.
		//hidden items are stored with the type shifted by 20
		oCV.put("type", (bHidden ? 20 : 0) + eType.ordinal());
		oCV.put("data", toDBString());
		oCV.put("timestamp", nTimeStamp);
		return oCV;
	}

	//data to store in database
	public String toDBString()
	{
		// Subclasses return their own fields as a JSON string; the base item has no data.
		return "";
	}
}
