package com.ixmeno.diary.service;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.items.ItemPhoto;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Снимок с камеры без экрана: превью идёт в SurfaceTexture, JPEG пишется в файл,
 * в базу кладётся ItemPhoto
 */
public class PhotoUnit
{
	/** сколько ждать снимка, секунд (зовут с главного потока) */
	private static final int SHOT_TIMEOUT = 4;

	private Context oContext;
	private Camera oCamera = null;

	public PhotoUnit(Context oContext)
	{
		this.oContext = oContext;
	}

	/**
	 * Делает снимок и ждёт, пока он сохранится: DataFragment сразу после вызова перечитывает
	 * счётчики дня. Камера открывается на своём потоке с Looper'ом, туда и приходят её колбэки.
	 */
	public void MakeSnapShot()
	{
		final CountDownLatch oDone = new CountDownLatch(1);
		HandlerThread oThread = new HandlerThread("PhotoUnit");
		oThread.start();
		new Handler(oThread.getLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				takePicture(oDone);
			}
		});

		try
		{
			if (!oDone.await(SHOT_TIMEOUT, TimeUnit.SECONDS))
			{
				Log.e("PhotoUnit: no picture in " + SHOT_TIMEOUT + " s");
			}
		}
		catch (InterruptedException e)
		{
			Log.e("PhotoUnit: " + e.getMessage());
		}
	}

	/** на потоке камеры: открыть, запустить превью в текстуру, снять */
	private void takePicture(final CountDownLatch oDone)
	{
		try
		{
			oCamera = Camera.open();
			// GL-контекста нет, номер текстуры любой: кадры превью никто не рисует
			oCamera.setPreviewTexture(new SurfaceTexture(10));
			oCamera.startPreview();
			oCamera.takePicture(null, null, new Camera.PictureCallback()
			{
				@Override
				public void onPictureTaken(byte[] vData, Camera oCam)
				{
					savePicture(vData);
					finish(oDone);
				}
			});
		}
		catch (Exception e)
		{
			Log.e("PhotoUnit: camera error " + e.getMessage());
			finish(oDone);
		}
	}

	/** пишет JPEG в файл и кладёт ItemPhoto в базу */
	private void savePicture(byte[] vData)
	{
		long nTime = Dates.getTimeNow();
		String sName = "photo_" + nTime + ".jpg";
		File oDir = oContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (oDir == null) oDir = oContext.getFilesDir(); // нет внешней памяти
		File oFile = new File(oDir, sName);
		try
		{
			FileOutputStream oOut = new FileOutputStream(oFile);
			oOut.write(vData);
			oOut.close();
		}
		catch (Exception e)
		{
			Log.e("PhotoUnit: can't write " + oFile + ": " + e.getMessage());
			return;
		}
		Log.d("PhotoUnit: saved " + oFile + " (" + vData.length + " bytes)");
		Items_DB.getInstance(oContext).putItem(new ItemPhoto(nTime, oFile.getAbsolutePath(), sName));
	}

	/** освобождает камеру, будит ждущего и завершает поток камеры */
	private void finish(CountDownLatch oDone)
	{
		if (oCamera != null)
		{
			oCamera.release();
			oCamera = null;
		}
		oDone.countDown();
		Looper.myLooper().quit();
	}
}
