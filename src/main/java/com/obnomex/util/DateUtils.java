package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * All methods work in the default time zone of Calendar.getInstance().
 */
public class DateUtils {

	public static Date addDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Adding to DAY_OF_YEAR rolls over into the next month or year and keeps the time of day
		// across DST changes.
		c.add(Calendar.DAY_OF_YEAR, days);
		return c.getTime();
	}

	/** the date cut down to the last full 10 minutes */
	public static Date getLastRound10minutesDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Integer division truncates, so minute 37 becomes 30.
		c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / 10 * 10);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static boolean isSameDay(Date date1, Date date2) {
		return normalizeToDayStart(date1).equals(normalizeToDayStart(date2));
	}

	/** sets the calendar to 00:00:00.000 of its day */
	public static void normalizeToDayStart(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	public static Date normalizeToDayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		normalizeToDayStart(c);
		return c.getTime();
	}

	/** 23:59:59.999 of the day of the date */
	public static Date normalizeToDayEnd(Date date) {
		// This is the start of the next day minus 1 ms, so days of 23 or 25 hours end correctly.
		return new Date(addDay(normalizeToDayStart(date), 1).getTime() - 1);
	}
}
