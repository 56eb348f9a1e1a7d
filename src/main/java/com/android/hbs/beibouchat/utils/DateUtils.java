/*
 * Converts between ms, Date and text in yyyy-MM-dd HH:mm:ss, using the China locale and the
 * device's default time zone. Each call builds its own SimpleDateFormat, so no formatter is shared
 * between threads.
 */
package com.android.hbs.beibouchat.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the app: message times in ms, and dates as text in yyyy-MM-dd HH:mm:ss.
 */
public class DateUtils {

	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** Now, in ms. */
	public static long getDateLong() {
		return System.currentTimeMillis();
	}

	/** Now, as yyyy-MM-dd HH:mm:ss. */
	public static String getDateStr() {
		return org.briverel.utils.DateUtils.getNowDate();
	}

	/** A time in ms, given as text, as yyyy-MM-dd HH:mm:ss. */
	public static String getTimeToStrDate(String time) {
		// time must be decimal ms since the epoch, or Long.parseLong throws NumberFormatException.
		return new SimpleDateFormat(PATTERN, Locale.CHINA).format(new Date(Long.parseLong(time)));
	}

	public static Date getNowSysDate() {
		return new Date();
	}

	public static String getTimeTypeString(Date date) {
		return new SimpleDateFormat(PATTERN, Locale.CHINA).format(date);
	}

	/** yyyy-MM-dd HH:mm:ss (or yyyy-MM-dd) to a date; null when it can't be read. */
	public static Date getDateToString(String date) {
		if (date == null) {
			return null;
		}
		try {
			// The length picks the pattern: a 10-char yyyy-MM-dd text uses the short pattern, and
			// anything longer uses the full one. parse reads from the start and ignores trailing
			// text.
			return new SimpleDateFormat(date.length() > 10 ? PATTERN : "yyyy-MM-dd", Locale.CHINA).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Whether both dates fall on the same day. */
	public static boolean isSameDate(Date date1, Date date2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);
		// Compares the year and the day of year in the default time zone, so 23:59 and 00:01 of
		// the next day count as different dates.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
