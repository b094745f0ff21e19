/*
 * Diary item for a photo file on disk, described only by its path and an optional display name,
 * both stored as JSON. The thumbnail and the larger preview are decoded from the file on every
 * call with power-of-two downsampling, so the object keeps no bitmap of its own. The rotate
 * methods rewrite the file itself, and the next decode shows the new orientation.
 */
package com.ixmeno.diary.items;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ixmeno.diary.R;
import com.ixmeno.lib.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPhoto extends ItemCommon
{
	private String sPath, sName;

	public ItemPhoto(long nTimeReceived, String sPath, String sName)
	{
		super(-1, EItemTypes.IT_PHOTO, nTimeReceived);

		this.sPath = sPath;
		this.sName = sName;
	}

	/**
	 * Missing keys leave path or name null; text that fails to parse leaves both null.
	 */
	public ItemPhoto(long nId, String sJsonString, long nTimeReceived)
	{
		super(nId, EItemTypes.IT_PHOTO, nTimeReceived);

		try
		{
			JSONObject oItem = new JSONObject(sJsonString);
			if (oItem != null)
			{
				if (oItem.has("path"))
				{
					this.sPath = oItem.getString("path");
				}

				if (oItem.has("name"))
				{
					this.sName = oItem.getString("name");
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
			oItem.put("name", sName);
			sRes = oItem.toString();
		} catch (JSONException e)
		{
			Log.e("Не получил текст для хранения " + eType + ": " + this.toString());
			e.printStackTrace();
		}
		return sRes;
	}

	/**
	 * An empty name is replaced by the last path segment and kept in sName, so a later toDBString
	 * stores it; for "/sdcard/DCIM/a.jpg" the title becomes "a.jpg".
	 */
	public String getTitle()
	{
		if (TextUtils.isEmpty(sName))
		{
			sName = sPath.substring(sPath.lastIndexOf("/") + 1, sPath.length());
		}
		return sName;
	}

	public String getComments()
	{
		return sPath;
	}

	//to prevent low memory exception
	private Bitmap decodeFile(File oFile, int nSize)
	{
		Bitmap oRes = null;
		try
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			// First pass reads only the dimensions into o, without allocating pixel memory.
			o.inJustDecodeBounds = true;
			FileInputStream oIn = new FileInputStream(oFile);
			BitmapFactory.decodeStream(oIn, null, o);
			oIn.close();

			int scale = 1;
			// The scale doubles while both halves of the current size still reach nSize; a
			// 1000x800 photo with nSize 50 goes 2, 4, 8, 16 and stops there because 31x25 is too
			// small, so it decodes at about 62x50.
			while (o.outWidth / scale / 2 >= nSize && o.outHeight / scale / 2 >= nSize)
			{
				scale *= 2;
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			// The first stream was consumed by the bounds pass, so a new one is opened for the
			// real decode.
			oIn = new FileInputStream(oFile);
			oRes = BitmapFactory.decodeStream(oIn, null, o2);
			oIn.close();
		}
		catch (IOException e)
		{
			Log.e("photo not read: " + e.getMessage());
		}
		// Null when the file can't be opened or decoded.
		return oRes;
	}

	//return icon of photo
	public Bitmap getImage()
	{
		// A 50-pixel target for the row icon, used in place of the contact picture the base class
		// returns.
		return decodeFile(new File(sPath), 50);
	}

	//return real photo
	public Bitmap getBigImage()
	{
		return decodeFile(new File(sPath), 600);
	}

	//return data of big image, null when the file is missing or can't be decoded
	public byte[] getBigImageData()
	{
		Bitmap oBmp = getBigImage();
		if (oBmp == null) return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		oBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public Drawable getPicture()
	{
		Drawable oRes = Drawable.createFromPath(sPath);
		// The drawable is drawn at a fixed 50x50 size; null when the file can't be read.
		if (oRes != null) oRes.setBounds(0, 0, 50, 50);
		return oRes;
	}

	public void rotateClockwize()
	{
		try
		{
			FileInputStream oIn = new FileInputStream(new File(sPath));
			// Decodes at full resolution with no sampling, then the rotated copy is written as
			// JPEG over the same path; any failure is only printed.
			Bitmap oBmp = BitmapFactory.decodeStream(oIn, null, null);
			oIn.close();
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			oBmp = Bitmap.createBitmap(oBmp, 0, 0, oBmp.getWidth(), oBmp.getHeight(), matrix, false);

			FileOutputStream fOut = new FileOutputStream(new File(sPath));
			oBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			oBmp.recycle();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void rotateAnticlockwize()
	{
		try
		{
			FileInputStream oIn = new FileInputStream(new File(sPath));
			Bitmap oBmp = BitmapFactory.decodeStream(oIn, null, null);
			oIn.close();
			Matrix matrix = new Matrix();
			// 270 degrees clockwise is a quarter turn anticlockwise.
			matrix.setRotate(270);
			oBmp = Bitmap.createBitmap(oBmp, 0, 0, oBmp.getWidth(), oBmp.getHeight(), matrix, false);

			FileOutputStream fOut = new FileOutputStream(new File(sPath));
			oBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			oBmp.recycle();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Intent getIntentToProcess()
	{
		Intent oRes = new Intent(Intent.ACTION_VIEW);
		oRes.setDataAndType(Uri.parse("file://" + sPath), "image/jpeg");
		return oRes;
	}

	@Override
	protected void getAdditionalView(View convertView, ViewHolder oViewHolder)
	{
		// The item_photo layout must contain im_image_big; the big preview is decoded again on
		// every bind.
		ImageView oImage = (ImageView) convertView.findViewById(R.id.im_image_big);
		oImage.setImageBitmap(getBigImage());
	}

	@Override
	protected int getLayoutRes()
	{
		return R.layout.item_photo;
	}

	@Override
	protected int getLayoutResTimeline()
	{
		return R.layout.item_photo_tl;
	}
}
