/*
 * Formats dates as text from the pattern strings kept here, creating a new SimpleDateFormat for
 * each call, and returns an empty string for a null date.
 */
package com.cynenix.micms.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String mDateFormat1 = "yyyy-MM-dd";
	public static String mDateFormat2 = "yyyyMMdd";
	public static String mTimeFormat = "HHmmss";
	public static String mDateTimeFormat1 = "yyyy-MM-dd HH:mm:ss";
	public static String mDateTimeFormat2 = "yyyy/MM/dd HH:mm:ss";

	public static String getDate(Date date) {
		String dateStr = null;
		if (date != null) {
			SimpleDateFormat sf = new SimpleDateFormat(mDateTimeFormat1);
			dateStr = sf.format(date);
		}
		// dateStr is only null when date was null, so callers get "" rather than null.
		return dateStr != null ? dateStr : "";
	}

	public static String formatDate(Date date, String dateFormat) {
		String dateStr = "";
		if (date != null) {
			// Any pattern may be passed; an invalid one makes SimpleDateFormat throw
			// IllegalArgumentException.
			SimpleDateFormat sf = new SimpleDateFormat(dateFormat);
			dateStr = sf.format(date);
		}
		return dateStr;
	}

}
