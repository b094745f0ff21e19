package com.ixmeno.diary.utils;

import android.content.ContentValues;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Фото контакта, хранимое в ContactPhoto_DB
 */
public class ContactPhoto
{
	/** id записи в базе, -1 - ещё не сохранено */
	private int nId;
	private int nContId;
	private Bitmap oImage;
	private long nTime;

	public ContactPhoto(int nId, int nContId, Bitmap oImage, long nTime)
	{
		this.nId = nId;
		this.nContId = nContId;
		this.oImage = oImage;
		this.nTime = nTime;
	}

	public int getId()
	{
		return nId;
	}

	public int getContId()
	{
		return nContId;
	}

	public Bitmap getImage()
	{
		return oImage;
	}

	public ContentValues getContentValues()
	{
		ContentValues oCV = new ContentValues(3);
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		oImage.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		oCV.put("contid", nContId);
		oCV.put("timestamp", nTime);
		oCV.put("data", oOut.toByteArray());
		return oCV;
	}

	public String toString()
	{
		return "ContactPhoto id:" + nId + " contid:" + nContId + " time:" + nTime;
	}
}
