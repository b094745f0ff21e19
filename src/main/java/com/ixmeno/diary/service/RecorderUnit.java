package com.ixmeno.diary.service;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.items.ItemRecord;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;

import java.io.File;

/**
 * Запись голосовой заметки с микрофона: начинается сразу при создании, кончается по stopRecord()
 * или по лимиту времени, после чего в базу кладётся ItemRecord
 */
public class RecorderUnit
{
	/** события записи: onStart/onStop на главном потоке, onLevel на рабочем */
	public interface OnRecordEventListener
	{
		void onStart();
		void onStop(String sFilePath);
		void onLevel(int nLevel);
	}

	/** период опроса уровня, мс */
	private static final int LEVEL_INTERVAL = 100;

	private Context oContext;
	private String sCallerName;
	private OnRecordEventListener oListener;
	private MediaRecorder oRecorder;
	private String sFilePath;
	/** время начала для записи в базу */
	private long nStartTime;
	/** время начала для длины записи */
	private long nStartElapsed;
	private volatile boolean bRecording = false;
	private Handler oHandler = new Handler(Looper.getMainLooper());

	/** останавливает запись по лимиту времени */
	private Runnable onTimeLimit = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("RecorderUnit: time limit");
			stopRecord();
		}
	};

	public RecorderUnit(Context oContext, String sCallerName, int nMaxSeconds, OnRecordEventListener oListener)
	{
		this.oContext = oContext;
		this.sCallerName = sCallerName;
		this.oListener = oListener;

		nStartTime = Dates.getTimeNow();
		File oDir = oContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		if (oDir == null) oDir = oContext.getFilesDir(); // нет внешней памяти
		sFilePath = new File(oDir, "record_" + nStartTime + ".3gp").getAbsolutePath();

		oRecorder = new MediaRecorder();
		try
		{
			oRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			oRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			oRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			oRecorder.setOutputFile(sFilePath);
			oRecorder.prepare();
			oRecorder.start();
		}
		catch (Exception e)
		{
			Log.e("RecorderUnit: can't record " + e.getMessage());
			oRecorder.release();
			oRecorder = null;
			return;
		}
		bRecording = true;
		nStartElapsed = SystemClock.elapsedRealtime();
		Log.d("RecorderUnit: recording to " + sFilePath);

		// onStart приходит позже, уже на главном потоке; уровень опрашиваем только после него
		oHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!bRecording) return;
				RecorderUnit.this.oListener.onStart();
				startLevelThread();
			}
		});
		oHandler.postDelayed(onTimeLimit, nMaxSeconds * Dates.MILLIS_IN_SECOND);
	}

	/** рабочий поток: getMaxAmplitude каждые LEVEL_INTERVAL мс, пока идёт запись */
	private void startLevelThread()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					int nLevel;
					synchronized (RecorderUnit.this)
					{
						if (!bRecording) break;
						nLevel = oRecorder.getMaxAmplitude();
					}
					oListener.onLevel(nLevel);
					try
					{
						Thread.sleep(LEVEL_INTERVAL);
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
		}, "RecorderUnit level").start();
	}

	/**
	 * Останавливает запись (главный поток: нажатие или лимит), кладёт ItemRecord с длиной в
	 * секундах и зовёт onStop
	 */
	public void stopRecord()
	{
		synchronized (this)
		{
			if (!bRecording) return;
			bRecording = false;
			oHandler.removeCallbacks(onTimeLimit);
			try
			{
				oRecorder.stop();
			}
			catch (RuntimeException e)
			{
				// так бывает, если звук ещё не пришёл: файл тогда негодный
				Log.e("RecorderUnit: stop " + e.getMessage());
			}
			oRecorder.release();
			oRecorder = null;
		}
		int nLen = (int) ((SystemClock.elapsedRealtime() - nStartElapsed) / Dates.MILLIS_IN_SECOND);
		Log.d("RecorderUnit: stopped, " + nLen + " s");
		Items_DB.getInstance(oContext).putItem(new ItemRecord(nStartTime, sFilePath, sCallerName, nLen));
		oListener.onStop(sFilePath);
	}
}
