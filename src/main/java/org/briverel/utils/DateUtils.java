/*
 * Formats the current local time from Calendar fields, padding each one-digit part with a leading
 * zero.
 */
package org.briverel.utils;

import java.util.Calendar;

public class DateUtils {
	
	/**
	 * 返回  yyyy-MM-dd HH:mm:ss
	 */
	public static String getNowDate(){
		StringBuilder sBuilder=new StringBuilder();
		Calendar calendar=Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added; a raw value of 2 becomes 3 and is written
		// "03".
		int month=calendar.get(Calendar.MONTH)+1;
		int hour=calendar.get(Calendar.HOUR_OF_DAY);
		int day=calendar.get(Calendar.DATE);
		int minute=calendar.get(Calendar.MINUTE);
		int second=calendar.get(Calendar.SECOND);
		// The year is appended unpadded. Each part is read once from the same Calendar, so all
		// parts describe one instant.
		sBuilder.append(calendar.get(Calendar.YEAR)).append("-");
		sBuilder.append(month<10?"0"+month:month).append("-");
		sBuilder.append((day<10?"0"+day:day)).append(" ");
		sBuilder.append(hour<10?"0"+hour:hour).append(":");
		sBuilder.append(minute<10?"0"+minute:minute).append(":");
		sBuilder.append(second<10?"0"+second:second);
		return sBuilder.toString();
	}
	
	
	/**
	 * 返回  yyyyMMdd
	 */
	public static String getNowDay(){
		StringBuilder sBuilder=new StringBuilder();
		Calendar calendar=Calendar.getInstance();
		int month=calendar.get(Calendar.MONTH)+1;
		int day=calendar.get(Calendar.DATE);
		// No separators here: month 3, day 5 yields the year followed by "0305".
		sBuilder.append(calendar.get(Calendar.YEAR));
		sBuilder.append((month<10?"0"+month:month));
		sBuilder.append((day<10?"0"+day:day));
		return sBuilder.toString();
	}
}
