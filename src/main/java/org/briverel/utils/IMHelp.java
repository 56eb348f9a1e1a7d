/*
 * Makes message ids, either a random UUID or a time-based string ending in a process-wide counter.
 * It also stores and looks up message text in IMCacheManage, keyed by id.
 */
package org.briverel.utils;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.briverel.common.IMCacheManage;

public class IMHelp {
	/**
	 * This starts at 1, and incrementAndGet runs before use, so the first id ends in 2. Atomic
	 * increments give concurrent callers distinct suffixes.
	 */
	private static AtomicInteger uniqueId = new AtomicInteger(1);

	/**
	 * 生成messageid
	 */
	public static String msgId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 发送消息的唯一id
	 */
	public static String msgIdByIm() {
		Calendar calendar = Calendar.getInstance();
		StringBuffer sbf = new StringBuffer("IM");
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int millisecond = calendar.get(Calendar.MILLISECOND);
		sbf.append(calendar.get(Calendar.YEAR)).append((month < 10 ? "0" + month : month))
				.append((day < 10 ? "0" + day : day));
		sbf.append((hour < 10 ? "0" + hour : hour))
				.append((minute < 10 ? "0" + minute : minute))
				.append((millisecond < 1000
						? beforeAddZero(millisecond + "", 4) : millisecond));
		// The seconds come after the milliseconds, so the id reads year, month, day, hour, minute,
		// millisecond, second, counter.
		sbf.append(second < 10 ? "0" + second : second);
		// The counter has no fixed width, so ids get longer as it grows past each power of ten.
		sbf.append(uniqueId.incrementAndGet());
		return sbf.toString();
	}

	/**
	 * Left-pads with zeros to length. A string already that long or longer comes back
	 * unchanged.
	 */
	public static String beforeAddZero(String str, int length) {
		// For example, "42" with length 4 gives size 2, and the result is "0042".
		int size = length - str.length();
		if (size > 0) {
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < size; i++) {
				result.append("0");
			}
			result.append(str);
			return result.toString();
		}
		return str;
	}

	/**
	 * 通过msgid获取消息
	 * 
	 * @param msgId
	 */
	public static String getMessage(String msgId) {
		return (String) IMCacheManage.getCache(msgId);
	}

	/**
	 * 存储消息
	 * 
	 * @param msgId
	 * @param content
	 */
	public static void setMessage(String msgId, String content) {
		IMCacheManage.saveCache(msgId, content);
	}
}
