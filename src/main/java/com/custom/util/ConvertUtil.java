package com.custom.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date texts of the map and history screens. */
public class ConvertUtil {

	/** The day of a time in milliseconds, "yyyy-MM-dd" (the history screen's day). */
	public static String convertToHistory(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ms));
	}

	/** A location timestamp in seconds as "yyyy-MM-dd HH:mm". */
	public static String convertToT(long ts) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ts * 1000));
	}
}
