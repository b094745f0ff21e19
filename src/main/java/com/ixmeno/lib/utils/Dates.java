package com.ixmeno.lib.utils;

import android.content.res.Resources;
import android.os.SystemClock;

import com.ixmeno.lib.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Класс для работы с датой и временем
 *
 */
public class Dates {
	public static final long MILLIS_IN_SECOND = 1000;
	public static final long MILLIS_IN_MINUTE = 60 * MILLIS_IN_SECOND;
	public static final long MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;
	public static final long MILLIS_IN_DAY = 24 * MILLIS_IN_HOUR;
	public static final long MILLIS_IN_WEEK = 7 * MILLIS_IN_DAY;
	public static final long MILLIS_IN_MONTH = 30 * MILLIS_IN_DAY; //не 100% точно, но зато быстро
	public static final long MILLIS_IN_YEAR = 365 * MILLIS_IN_DAY; //невисокосный
	
    /**
     * получить текущее время
     * @return число миллисекунд от начала Эпохи
     */
    public static long getTimeNow() {
    	return new Date().getTime();
    }
    
    /**
     * получить текущее время
     * @return число миллисекунд от начала загрузки системы (работает в спящем режиме)
     */
    public static long getElapsedRealtimeMillis() {
    	return SystemClock.elapsedRealtime();
    }

    /**
     * получить текущее время суток
     * @return true, если сейчас день
     */
    public static boolean isDayTime() {
    	int nHour = new Date().getHours();
    	// Uses the device time zone. Hours 11 through 22 count as day, so 10:59 is night and 22:59
    	// is day.
    	return (nHour > 10) && (nHour < 23);
    }


	/**
	 * время начала данного дня, переданного в милисекундах. Возвращает в милисекундах, указывающих на начало дня (0:00)
	 * @param nTime время в милисекундах для дня, который нужно "закруглить"
	 * @return время в милисекундах, указывающих на начало текущего дня (0:00)
	 */
	public static long dayStart(long nTime) {
		return getTodayTime(nTime,0,0,0);
	}
	
	/**
	 * время начала данного дня, переданного в милисекундах. Возвращает в милисекундах, указывающих на начало дня (0:00)
	 * @param nTime время в милисекундах для дня, который нужно "закруглить"
	 * @return время в милисекундах, указывающих на начало текущего дня (0:00) по UTC
	 */
	public static long dayStartUTC(long nTime) {
		// The epoch is a UTC midnight, so subtracting the remainder gives UTC midnight and ignores
		// the local zone. Before the epoch the remainder is negative, and the result is the
		// following midnight.
		return (nTime - (nTime % MILLIS_IN_DAY));
	}


	/**
	 * конец данного дня, переданного в милисекундах. Возвращает в милисекундах, указывающих на конец дня (23:59:59.999)
	 * @param nTime время в милисекундах для дня, который нужно "закруглить"
	 * @return время в милисекундах, указывающих на конец текущего дня (23:59:59.999)
	 */
	public static long dayEnd(long nTime) {
		// Takes the local start of the next day (rounding its noon, so a 23- or 25-hour day is no
		// matter) and subtracts 1 ms, giving 23:59:59.999 of nTime's local day.
		return getTodayTime(dayStart(nTime) + MILLIS_IN_DAY + MILLIS_IN_DAY / 2, 0,0,0) - 1;
	}

	/**
	 * получение времени в указанный час данного дня в милисекундах с поправкой на часовой пояс
	 * @param nTime данное время в милисекундах. Если нет параметра, то берется текущее
	 * @param nHour час на который нужно получить время
	 * @param nMin минута на которую нужно получить время
	 * @param nSec секунда на которую нужно получить время
	 * @return время дня указанное параметрами в милисекундах
	 */
	public static long getTodayTime(Long nTime, int nHour, int nMin, int nSec) {
		// Uses the default time zone. It keeps the date, replaces the time of day and zeroes the
		// milliseconds. A null nTime means now.
		Calendar oDate = Calendar.getInstance();
		if (nTime != null) oDate.setTimeInMillis(nTime);
	    oDate.set(Calendar.HOUR_OF_DAY, nHour);
	    oDate.set(Calendar.MINUTE, nMin);
	    oDate.set(Calendar.SECOND, nSec);
	    oDate.set(Calendar.MILLISECOND, 0);
		return oDate.getTimeInMillis();
	}
	
	
	public static String getHowLong(Resources oRes, long nDateFrom, long nNow) {
		 long nDelta = nNow - nDateFrom;
		 // Checks run from the largest unit down with a strict >, so exactly one day reports 24
		 // hours. Counts are truncated: 47 hours gives 1 day. Month and year are fixed at 30 and
		 // 365 days. Format strings must accept an integer argument.
		 if (nDelta > Dates.MILLIS_IN_YEAR)
			 return String.format(oRes.getString(R.string.date_years_ago), nDelta/Dates.MILLIS_IN_YEAR);
		 else if (nDelta > Dates.MILLIS_IN_MONTH)
			 return String.format(oRes.getString(R.string.date_month_ago), nDelta/Dates.MILLIS_IN_MONTH);
		 else if (nDelta > Dates.MILLIS_IN_DAY)
			 return String.format(oRes.getString(R.string.date_days_ago), nDelta/Dates.MILLIS_IN_DAY);
		 else if (nDelta > Dates.MILLIS_IN_HOUR)
			 return String.format(oRes.getString(R.string.date_hours_ago), nDelta/Dates.MILLIS_IN_HOUR);
		 else if (nDelta > Dates.MILLIS_IN_MINUTE)
			 return String.format(oRes.getString(R.string.date_minutes_ago), nDelta/Dates.MILLIS_IN_MINUTE);
		 else if (nDelta > Dates.MILLIS_IN_SECOND)
			 return String.format(oRes.getString(R.string.date_seconds_ago), nDelta/Dates.MILLIS_IN_SECOND);
		 // A delta of one second or less, including a negative one where nDateFrom is after nNow,
		 // reports 0 seconds.
		 return String.format(oRes.getString(R.string.date_seconds_ago), 0);
	}
}
