package com.ixmeno.lib.utils.cache;

import android.content.Context;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;

import java.io.File;
import java.io.FileInputStream;

/**
 * Файловый кэш в папке кэша приложения: файл на ключ, записи старше
 * SettingsCommon.CACHE_EXPIRE_TIME секунд удаляются
 */
public class Cache
{
	private File oDir;

	private Cache(File oDir)
	{
		this.oDir = oDir;
	}

	/**
	 * Создание кэша в папке кэша приложения
	 */
	public static Cache createCacheFiles(Context oContext)
	{
		return new Cache(oContext.getCacheDir());
	}

	/**
	 * @param sKey ключ записи
	 * @return содержимое или null, если записи нет или она устарела
	 */
	public byte[] get(String sKey)
	{
		File oFile = new File(oDir, sKey);
		if (!oFile.isFile()) return null;
		// The expiry is in seconds and lastModified is in milliseconds. For example, 3600 becomes
		// 3600000.
		if (Dates.getTimeNow() - oFile.lastModified() > SettingsCommon.CACHE_EXPIRE_TIME * Dates.MILLIS_IN_SECOND)
		{
			oFile.delete();
			return null;
		}
		// The buffer is sized from the file length at this moment, cast to int.
		byte[] vRes = new byte[(int) oFile.length()];
		try
		{
			FileInputStream oIn = new FileInputStream(oFile);
			try
			{
				int nRead = 0;
				// A single read may return fewer bytes than asked, so this loops until the buffer
				// is full or the stream ends.
				while (nRead < vRes.length)
				{
					int n = oIn.read(vRes, nRead, vRes.length - nRead);
					if (n < 0) break;
					nRead += n;
				}
			}
			finally
			{
				oIn.close();
			}
		}
		catch (Exception e)
		{
			Log.e(e.getMessage());
			// A failed read returns null, the same as a missing or expired entry.
			vRes = null;
		}
		return vRes;
	}
}
