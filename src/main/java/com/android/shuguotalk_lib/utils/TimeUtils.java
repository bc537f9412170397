/*
 * Formats the current time or a given millisecond value with one shared "yyyy-MM-dd HH:mm:ss"
 * pattern in the default time zone, and also offers a compact form for file names.
 */
package com.android.shuguotalk_lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	/**
	 * 时间格式常量定义
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private final static SimpleDateFormat mDateFormat = new SimpleDateFormat(
			TIME_FORMAT);

	/**
	 * 
	 * @return 用于文件存储
	 */
	public static String getCurrentTimeStringASFileName() {

		// Stripping spaces, colons and dashes turns the pattern into a 14-digit "yyyyMMddHHmmss"
		// string.
		String strTime = mDateFormat.format(new Date(getCurrentTime()));
		strTime = strTime.replaceAll(" ", "");
		strTime = strTime.replaceAll(":", "");
		strTime = strTime.replaceAll("-", "");
		return strTime;
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static String getCurrentTimeString() {
		return mDateFormat.format(new Date(getCurrentTime()));
	}

	public static String formatDate(long time) {
		return mDateFormat.format(new Date(time));
	}

}
