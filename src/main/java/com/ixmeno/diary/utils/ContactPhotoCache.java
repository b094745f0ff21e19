package com.ixmeno.diary.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.Contacts;

import com.ixmeno.diary.db.ContactPhoto_DB;
import com.ixmeno.lib.utils.Dates;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Фото контактов по id контакта: из ContactPhoto_DB, иначе из контактов телефона (тогда сохраняется в базу).
 * Вызывается из рабочих потоков.
 */
public class ContactPhotoCache
{
	private Context oContext;
	/** фото по id контакта; null - база ещё не прочитана */
	private HashMap<Integer, ContactPhoto> oPhotos = null;

	public ContactPhotoCache(Context oContext)
	{
		this.oContext = oContext;
	}

	/**
	 * @return фото контакта или null, если у контакта его нет
	 */
	public synchronized ContactPhoto getPhoto(int nContId)
	{
		// The whole table is read once, on the first call; later calls use only the map.
		ContactPhoto_DB oDB = ContactPhoto_DB.getInstance(oContext);
		if (oPhotos == null)
		{
			oPhotos = new HashMap<Integer, ContactPhoto>();
			for (ContactPhoto oPhoto : oDB.getAllRecords())
				if (oPhoto != null) oPhotos.put(oPhoto.getContId(), oPhoto);
		}
		ContactPhoto oRes = oPhotos.get(nContId);
		// Contacts without a photo are not remembered, so each call for them queries the phone
		// contacts again.
		if (oRes == null)
		{
			InputStream oIn = Contacts.openContactPhotoInputStream(oContext.getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, nContId));
			Bitmap oImage = oIn != null ? BitmapFactory.decodeStream(oIn) : null;
			if (oImage == null) return null;
			long nNow = Dates.getTimeNow();
			// The row id returned by putItem replaces the -1 placeholder; database and cache get
			// the same timestamp.
			oRes = new ContactPhoto(oDB.putItem(new ContactPhoto(-1, nContId, oImage, nNow)), nContId, oImage, nNow);
			oPhotos.put(nContId, oRes);
		}
		return oRes;
	}
}
