package com.ixmeno.diary.items;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.ixmeno.diary.utils.ContactPhoto;
import com.ixmeno.diary.utils.ContactPhotoCache;

//элемент дневника, связанный с контактом (звонок, смс)
public abstract class ItemWithContact extends ItemCommon
{
	/** номер телефона */
	protected String sContact;
	/** имя контакта, если номер есть в контактах */
	protected String sContactName;
	/** id контакта, -1 - неизвестен */
	protected int nContId = -1;

	public ItemWithContact(long nId, EItemTypes eType, long nTimeStamp)
	{
		super(nId, eType, nTimeStamp);
	}

	public String getContact()
	{
		return sContact;
	}

	//имя контакта или номер, если имени нет
	public String getContactName()
	{
		return !TextUtils.isEmpty(sContactName) ? sContactName : getFormattedNumber();
	}

	public String getFormattedNumber()
	{
		String sRes = sContact != null ? PhoneNumberUtils.formatNumber(sContact) : null;
		return sRes != null ? sRes : sContact;
	}

	public boolean hasContact()
	{
		return nContId > 0;
	}

	//ищем номер в контактах
	public void restoreContact(Context oContext)
	{
		if (TextUtils.isEmpty(sContact)) return;
		Cursor oCursor = oContext.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sContact)),
				new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (oCursor == null) return;
		if (oCursor.moveToFirst())
		{
			nContId = oCursor.getInt(0);
			sContactName = oCursor.getString(1);
			bUpdated = true;
		}
		oCursor.close();
	}

	//фото контакта из кэша
	public void updateContactPhoto(ContactPhotoCache oCache)
	{
		if (!hasContact()) return;
		ContactPhoto oPhoto = oCache.getPhoto(nContId);
		if (oPhoto != null) setImage(oPhoto);
	}

	@Override
	public boolean isItemWithContact()
	{
		return true;
	}
}
