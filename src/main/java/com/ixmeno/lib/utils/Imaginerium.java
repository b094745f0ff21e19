/*
 * Loads, resizes, rotates, encodes and saves bitmaps, and reads an image's orientation and GPS
 * position. readImageFromFile measures the file first and decodes it with a coarse sample size,
 * raising the size after an OutOfMemoryError. It then passes the bitmap to scaleDownImage for
 * exact fitting and rotation, typically using the angle from getImageRotation. getImageRotation
 * asks MediaStore for the orientation and falls back to EXIF. requestImages starts a background
 * task that serves images from the application's byte cache, sends the misses to the server in one
 * request, and hands the cached hits to the activity on the UI thread.
 */
package com.ixmeno.lib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixmeno.lib.R;
import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.gui.common.GrandActivity3ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Imaginerium
{
	/**
	 * Box that readImageFromFile fits decoded images into, used both for the coarse sample size
	 * and for the final scaleDownImage call.
	 */
	static final int 						MAX_X = SettingsCommon.IMAGE_MAXIMUM_X;
	static final int 						MAX_Y = SettingsCommon.IMAGE_MAXIMUM_Y;

	public static Bitmap readImageFromFile(String sPath, int iRotation)
    {
    	// Read in the dimensions of the image on disk
	    BitmapFactory.Options		oBFO = new BitmapFactory.Options();
	    
	    // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
	    // outHeight, so even a very large file can be measured cheaply.
	    oBFO.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(sPath, oBFO);

	    int nOldX		= oBFO.outWidth;
	    int nOldY		= oBFO.outHeight;

	    int nScale;
	    float fScaleX	= (float)nOldX / (float)MAX_X;
	    float fScaleY	= (float)nOldY / (float)MAX_Y;
	    float fScale;

	    // The axis that overshoots its limit most decides the scale: an image four times wider
	    // than MAX_X and three times taller than MAX_Y gives fScale 4.0.
	    if (fScaleX > fScaleY)
	    {
	    	fScale = fScaleX;
	    }
	    else
	    {
	    	fScale = fScaleY;
	    }

	    // Compute the largest nScale value (smallest image) which we'll
	    // allow based on the desired image dimensions
	    nScale = (int)Math.floor(fScale);

	    Bitmap bmpTemp;

	    // Each OutOfMemoryError retries with the next larger sample size, up to 16; if nScale
	    // already exceeds 16 the loop never runs and null is returned.
	    for (int i = nScale; i <= 16; i++)
	    {
	        oBFO = new BitmapFactory.Options();
	        oBFO.inSampleSize = i;

	    	try
	    	{
		        bmpTemp = BitmapFactory.decodeFile(sPath, oBFO);
		        // Returns on the first decode that doesn't run out of memory; a null decode result
		        // is not retried but comes back as null through scaleDownImage.
		        return scaleDownImage(bmpTemp, MAX_X, MAX_Y, iRotation);
	    	}
	    	catch (OutOfMemoryError e)
	    	{
	    		Log.e(e.getMessage());
	    	}
	    }

	    return null;
    }

    public static byte[] getBitmapFile(Context oContext, Bitmap bmp)
    {
    	byte[] 			oData = null;
    	
    	try{
    		// The 1 MiB buffer is only an initial capacity and grows as needed; null is returned
    		// when compress reports failure or memory runs out.
    		ByteArrayOutputStream 		oBAOS = new ByteArrayOutputStream(1048576);

	    	if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, oBAOS))
	    	{
	    		 oData = oBAOS.toByteArray(); 
	    	}
    	}
    	catch(OutOfMemoryError e)
    	{
    		Log.e(e.getMessage()); 
    	}				

    	return oData;
    }
    /**
     * Scales down the image and accounting its rotation
     * 
     * @param bmpSource Image to resize
     * @param nNewX maximum image's width
     * @param nNewY maximum image's height
     * @param nRotation rotation in degrees
     * 
     * @return resized image
     */
    public static Bitmap scaleDownImage(Bitmap bmpSource, int nNewX, int nNewY, int nRotation)
    {
        Bitmap bmpResult;

        if (bmpSource == null)
        {
            return null;
        }

        try
        {
            Matrix m = new Matrix();

            int nOldX = bmpSource.getWidth();
            int nOldY = bmpSource.getHeight();
            int nX, nY;

            // nX always holds the longer side and nY the shorter, so the source is compared with
            // the box as if it were landscape whatever its orientation.
            if (nOldY <= nOldX)
            {
                nY = nOldY;
                nX = nOldX;
            }
            else
            {
                nY = nOldX;
                nX = nOldY;
            }

            float fScaleX	= (float)nX / (float)nNewX;
            float fScaleY	= (float)nY / (float)nNewY;
            float fScale;

            // Uses the factor of the more overshooting axis so both sides fit: a 3000x2000 source
            // into 1500x1200 gives ratios 2.0 and 1.67, so fScale is 1500/3000 = 0.5 and the
            // result is 1500x1000.
            if (fScaleX > fScaleY)
            {
                fScale = (float)nNewX / (float)nX;
            }
            else
            {
                fScale = (float)nNewY / (float)nY;
            }

            // Only shrinks; a source already inside the box keeps its size, though rotation still
            // applies.
            if (fScale < 1.0f)
            {
                m.setScale(fScale, fScale);
            }
            if (nRotation != 0)
            {
                // Rotation is posted after scaling, and createBitmap sizes the result to the
                // rotated bounds, so 90 or 270 degrees swaps the output width and height.
                m.postRotate(nRotation);
            }

            bmpResult = Bitmap.createBitmap(bmpSource, 0, 0, nOldX, nOldY, m, true);
            
            Log.d("resize: newX: " + bmpResult.getWidth() + " newY: " + bmpResult.getHeight());

        }
        catch (Exception e)
        {
            bmpResult = null;
            Log.e(e.getMessage());
        }
        return bmpResult;
    }

    /**
     * Receives Image rotation
     * 
     * @param oContext contains Activity
     * @param sPath is the image's path
     * @param captureTime is the time of image capture
     * 
     * @return found rotation or -1 if failed
     */
    public static int getImageRotation(Context oContext, String sPath, long captureTime)
    {
    	int iRotation = -1;
    	// File.length gives 0 for a missing file, so size matching can then only hit media rows
    	// recorded with size 0.
    	long fileSize = new File(sPath).length();
    	String sFileName = sPath.substring(sPath.lastIndexOf("/") + 1);
    	Log.d("sFileName:" + sFileName);

    	ContentResolver content = oContext.getContentResolver();
    	//With a capture time, media added since about that time is matched by file size;
    	//otherwise media is matched by file name. EXIF orientation is the fallback.
    	Cursor mediaCursor;
    	// A capture time above 2000 is taken as epoch milliseconds; DATE_ADDED is in seconds, so
    	// it is divided and lowered by one second to still match media added in the same second.
    	if (captureTime > 2000)
    	{
    		mediaCursor = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
        		new String[]{MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME}, 
        		MediaStore.Images.ImageColumns.DATE_ADDED + ">=?", new String[]{String.valueOf(captureTime/Dates.MILLIS_IN_SECOND - 1)}, 
        		MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
    	}
    	else
    		mediaCursor = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
    	        	new String[]{MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME}, 
    	        	MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?", new String[]{sFileName}, 
    	        	MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
    	
    	// A capture time of exactly 0 skips matching even though the name query ran, going
    	// straight to EXIF; values from 1 to 2000 use name matching.
    	if (mediaCursor != null && captureTime != 0 && mediaCursor.getCount() != 0)
    	{
    		while(mediaCursor.moveToNext())
    		{
    			if (captureTime > 2000)
    			{
	    			// Column indices follow the projection order: 0 orientation, 1 size, 2 display
	    			// name; rows come newest first, so the first matching row wins.
	    			long size = mediaCursor.getLong(1);
	    			Log.d("Media found by size:" + mediaCursor.getString(2));
    				if (size == fileSize)
    				{
	        			iRotation = mediaCursor.getInt(0);
	        			break;
        			}
    			}
    			else
    			{
	    			String sName = mediaCursor.getString(2);
	    			Log.d("Media found by name:" + mediaCursor.getString(2));
    				if (sFileName.equals(sName))
    				{
	        			iRotation = mediaCursor.getInt(0);
	        			break;
        			}
    			}
    		}
    	}
    	if (mediaCursor != null) mediaCursor.close();
    	
    	// EXIF fallback; when the orientation tag is absent getAttribute yields null,
    	// Integer.valueOf throws, and -1 is returned.
    	if (iRotation == -1)
		{
			try
			{
				ExifInterface oExif = new ExifInterface(sPath);

				String sOrient = oExif.getAttribute(ExifInterface.TAG_ORIENTATION);
				int nOrient = Integer.valueOf(sOrient);

				switch (nOrient)
				{
				case ExifInterface.ORIENTATION_ROTATE_90:
					iRotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					iRotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					iRotation = 270;
					break;
				case ExifInterface.ORIENTATION_NORMAL:
				// Flipped and transposed EXIF orientations fall here and count as no rotation.
				default:
					iRotation = 0;
					break;
				}
				Log.d("EXIF: " + iRotation);
			}
			catch(Exception e)
			{
				Log.e(e.getMessage());
			}
		}
    	
    	Log.d("rotation:" + iRotation);
    	
    	return iRotation;
    }
    
    /**
     * Extracts geocoordinates (latitude and longitude)
     * from the image
     * @return geoDegree class contains latitude and longitude in degrees
     */
    public static geoDegree getGeoFromImage(String sPath)
    {
    	// Null comes back only when reading EXIF or parsing coordinates throws; a non-null result
    	// may still be invalid, so callers check isValid.
    	geoDegree oDegree = null;
    	
		try {
			ExifInterface exif = new ExifInterface(sPath);
			
			oDegree = new geoDegree(exif);
		} catch (Exception e) {
			Log.e(e.getMessage());
			e.printStackTrace();
		}
		
    	return oDegree;
    }
    
    /**
     * returns image from cache by its fullkey
     * @param oImage
     * @return image if found, null otherwise
     */
    public static Bitmap getCachedImage(Image oImage)
    {
    	Bitmap 				oDecodedBitmap	= null;

    	// The cache holds encoded bytes under the image's full key, so each hit is decoded anew.
    	byte[] 				oData = IxmenoApplication.oCache.get(oImage.getFullKey());
    	if (oData != null)
    	{
			try
    		{
				BitmapFactory.Options oOptions	= new BitmapFactory.Options(); 
				// On older Android releases these flags let the decoder reference oData and drop
				// pixels under memory pressure; newer releases ignore them.
				oOptions.inPurgeable= true; 
				oOptions.inInputShareable = true;
				oDecodedBitmap 		= BitmapFactory.decodeByteArray(oData, 0, oData.length, oOptions);
   			}
    		catch(Exception e)
    		{
    			Log.d(e.getMessage());
    		}
    	}
    	
    	return oDecodedBitmap;
    }
   //requests new images
    public static void requestImages(GrandActivity3ListView oMainActivity, ImageCollection oRequest)
    {
    	// ReturnFilesTask is an inner class, so a throwaway Imaginerium instance is needed to
    	// construct it; AsyncTask requires execute to be called on the UI thread.
    	ReturnFilesTask oTask = (new Imaginerium()).new ReturnFilesTask(oMainActivity);
    	oTask.execute(oRequest);	
    }
    
	/** 
	 *  Async Task used to get requested image from cache or ask from server if fail 
	 */
	private class ReturnFilesTask extends AsyncTask<ImageCollection, Integer, ImageCollection> 
	{
		GrandActivity3ListView			oMainActivity;
		
	    public ReturnFilesTask(GrandActivity3ListView oMainActivity)
	    {
	        this.oMainActivity = oMainActivity;
	    }

	    protected ImageCollection doInBackground(ImageCollection... oLists) 
	    {
	    	// Only the first collection passed to execute is processed.
	    	ImageCollection oRequest = oLists[0];
	    	ImageCollection oRes = new ImageCollection();
	    	ImageCollection oRequestToServer = new ImageCollection();

	    	//пройтись по запросу и проверить, есть ли изображение в кэше
	    	for (int i = 0; i < oRequest.size(); i ++)
	    	{
	    		Image oReqImage = oRequest.get(i);
	    		Bitmap bmp = Imaginerium.getCachedImage(oReqImage);
	    		// A hit is added with its bitmap attached; a miss is queued for the server
	    		// request.
	    		if (bmp != null)
	    			oRes.add(oReqImage.setBitmap(bmp));
	    		else
	    			oRequestToServer.add(oReqImage);
	    	}
	    	
	    	if (oRequestToServer.size() > 0)
	    		PacketsCommon.sendFileGetImages(oMainActivity.ga_Service, oRequestToServer);
	    	
	    	// Only cache hits reach onPostExecute.
	    	return oRes; 
	    }

	    protected void onPostExecute(ImageCollection oRes) 
	    {
	    	try
			{
				// Runs on the UI thread; exceptions from the activity are logged rather than
				// propagated.
				oMainActivity.onImagesReceived(oRes);
			}
			catch (Exception e)
			{
				Log.e(e.getMessage()); 
			}
	    }
	}

	
	public static void saveImage(Context oContext, Bitmap oBmp, String sFileName)
	{
		 String 		sDirPath = null;
		 
		 String state = Environment.getExternalStorageState();

		 if (Environment.MEDIA_MOUNTED.equals(state))
		 {
		    // We can read and write the media
			 try 
			 {
				 sDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			 }
			 catch (Exception | Error e)
			 {
				 // Fallback directory used when the public Downloads lookup throws; the slash
				 // check below normalizes both forms.
				 sDirPath = Environment.getExternalStorageDirectory() + "/download/";
			 }
			 if (!sDirPath.endsWith("/"))
			 {
				 sDirPath += "/"; 
			 }
			 
			 try
			 {
				 File oDirectory = new File(sDirPath);
				 // The mkdirs result is not checked; an existing directory is fine, and a missing
				 // one surfaces as a FileOutputStream exception.
				 oDirectory.mkdirs();
				 FileOutputStream 	fos = new FileOutputStream(sDirPath + sFileName);
				 boolean bSaved = oBmp.compress(Bitmap.CompressFormat.JPEG, 97, fos);
				 fos.close();
				 // Turning a failed compress into an exception routes it to the same error dialog
				 // as I/O failures.
				 if (!bSaved) throw new IOException("JPEG not written: " + sDirPath + sFileName);
				 // The saved message is formatted with the file name first, then the directory.
				 Dialogs.showDialog(oContext, oContext.getResources().getString(android.R.string.dialog_alert_title),
						 String.format(oContext.getResources().getString(R.string.warning_file_saved), sFileName, sDirPath));
			 }catch (Exception e) {
				 e.printStackTrace();
				 Dialogs.showDialog(oContext, oContext.getResources().getString(R.string.warning_sd_error_title), e.getMessage());
			 }
		 }
		 else
		 {
			 Dialogs.showDialog(oContext, oContext.getResources().getString(android.R.string.dialog_alert_title),
					 oContext.getResources().getString(R.string.warning_sd_not_mounted));
		 }
	}
	
	/**
	 * Latitude and Longitude stay null unless all four GPS tags exist, so getLatitude and
	 * getLongitude throw on unboxing unless isValid is true.
	 */
	public static class geoDegree
	{
		Double Latitude;
		Double Longitude;
		private boolean valid = false;
		
		geoDegree(ExifInterface exif)
		{
			String attrLATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String attrLATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String attrLONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String attrLONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

            if((attrLATITUDE !=null) 
               && (attrLATITUDE_REF !=null)
               && (attrLONGITUDE != null)
               && (attrLONGITUDE_REF !=null))
            {
            	valid = true;

                // Any reference other than N, or E below, is treated as south or west and negated.
                if(attrLATITUDE_REF.equals("N")){
                	Latitude = convertToDegree(attrLATITUDE);
                }
                else{
                	Latitude = 0 - convertToDegree(attrLATITUDE);
                }

                if(attrLONGITUDE_REF.equals("E")){
                	Longitude = convertToDegree(attrLONGITUDE);
                }
                else{
                	Longitude = 0 - convertToDegree(attrLONGITUDE);
                }
            }
		}
		
		private Double convertToDegree(String stringDMS)
		{
			Double result = null;
			// Parses EXIF degree, minute, second rationals: "40/1,26/1,4614/100" gives 40 + 26/60
			// + 46.14/3600 ≈ 40.44615. Malformed text throws, and getGeoFromImage then returns
			// null.
			String[] DMS = stringDMS.split(",", 3);

            String[] stringD = DMS[0].split("/", 2);
            Double D0 = Double.valueOf(stringD[0]);
            Double D1 = Double.valueOf(stringD[1]);
            Double FloatD = D0/D1;

            String[] stringM = DMS[1].split("/", 2);
            Double M0 = Double.valueOf(stringM[0]);
            Double M1 = Double.valueOf(stringM[1]);
            Double FloatM = M0/M1;

            String[] stringS = DMS[2].split("/", 2);
            Double S0 = Double.valueOf(stringS[0]);
            Double S1 = Double.valueOf(stringS[1]);
            Double FloatS = S0/S1;

            result = FloatD + (FloatM/60) + (FloatS/3600);
			
			return result;		
		}
		
		public boolean isValid()
		{
		   return valid;
		}
		
		@Override
		public String toString()
		{
            return (String.valueOf(Latitude) + ", " + String.valueOf(Longitude));
		}
		
		public float getLatitude()
		{
			return Latitude.floatValue();
		}
		
		public float getLongitude()
		{
			return Longitude.floatValue();
		}
	} 	
}
