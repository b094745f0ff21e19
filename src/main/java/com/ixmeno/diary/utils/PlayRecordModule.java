package com.ixmeno.diary.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.ixmeno.diary.R;
import com.ixmeno.diary.items.ItemRecord;
import com.ixmeno.diary.items.ItemRecord.ViewRecordHolder;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;

/**
 * Проигрывание голосовых заметок из строк списков: одна запись за раз,
 * кнопка play/pause, полоса и время позиции в строке играющей записи
 */
public class PlayRecordModule
{
	/** период обновления позиции, мс */
	private static final int POS_INTERVAL = 200;

	private static PlayRecordModule oInstance = null;

	private MediaPlayer oPlayer = null;
	/** строка играющей записи и её файл */
	private ViewRecordHolder oHolder = null;
	private String sPath = null;
	private Handler oHandler = new Handler(Looper.getMainLooper());

	/** двигает полосу и время, пока играет */
	private Runnable onPosTick = new Runnable()
	{
		@Override
		public void run()
		{
			showPosition();
			// Reschedules itself every POS_INTERVAL; only pause and stop remove it.
			oHandler.postDelayed(this, POS_INTERVAL);
		}
	};

	/** контекст не нужен: плеер читает файл по пути */
	public static synchronized PlayRecordModule getInstance(Context oContext)
	{
		if (oInstance == null) oInstance = new PlayRecordModule();
		return oInstance;
	}

	/**
	 * Нажатие play в строке: та же строка с тем же файлом - пауза/продолжение,
	 * иначе играющая останавливается и эта запись играет с начала
	 */
	public void onPlayClick(ViewRecordHolder oClicked)
	{
		String sClickedPath = ((ItemRecord) oClicked.oOwner).getFilePath();
		// List rows are recycled, so the same holder may now show another record; that is why the
		// path is compared too.
		if (oPlayer != null && oClicked == oHolder && sClickedPath.equals(sPath))
		{
			if (oPlayer.isPlaying()) pause();
			else resume();
			return;
		}

		// Resets the previously playing row first. If prepare then fails, nothing plays and no row
		// is marked.
		stop();
		oPlayer = new MediaPlayer();
		try
		{
			oPlayer.setDataSource(sClickedPath);
			oPlayer.prepare();
		}
		catch (Exception e)
		{
			Log.e("PlayRecordModule: can't play " + sClickedPath + ": " + e.getMessage());
			oPlayer.release();
			oPlayer = null;
			return;
		}
		oPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer oMp)
			{
				// At the end of the record the row goes back to the play icon and zero position.
				stop();
			}
		});
		oHolder = oClicked;
		sPath = sClickedPath;
		// The bar range and its progress are both MediaPlayer milliseconds.
		oHolder.iBar.setMax(oPlayer.getDuration());
		resume();
	}

	/** останавливает проигрывание и возвращает строку в исходный вид */
	public void stop()
	{
		if (oPlayer == null) return;
		// The tick is removed before release, so it never queries a released player.
		oHandler.removeCallbacks(onPosTick);
		oPlayer.release();
		oPlayer = null;
		oHolder.iBtnPlay.setImageResource(R.drawable.icon_play);
		oHolder.iBar.setProgress(0);
		oHolder.iTVPosTime.setText(DateUtils.formatElapsedTime(0));
		oHolder = null;
		sPath = null;
	}

	private void pause()
	{
		oPlayer.pause();
		oHandler.removeCallbacks(onPosTick);
		showPosition();
		oHolder.iBtnPlay.setImageResource(R.drawable.icon_play);
	}

	private void resume()
	{
		oPlayer.start();
		oHolder.iBtnPlay.setImageResource(R.drawable.icon_pause);
		oHandler.post(onPosTick);
	}

	private void showPosition()
	{
		int nPos = oPlayer.getCurrentPosition();
		oHolder.iBar.setProgress(nPos);
		// formatElapsedTime takes whole seconds, so the millisecond position is divided down
		// first.
		oHolder.iTVPosTime.setText(DateUtils.formatElapsedTime(nPos / Dates.MILLIS_IN_SECOND));
	}
}
