/*
 * Date and name helpers for grouping sorted file lists. They compare days in the device's default
 * time zone and take an uppercase A–Z index letter from the first pinyin of a name's first
 * character. They also build a group label: a localized "today" or "yesterday" string, or else the
 * date formatted with a resource pattern.
 */
package com.lenovo.FileBrowser.SortMode.Util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.FileBrowser.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileSortUtil {

	public final static int SECONDS_IN_DAY = 60 * 60 * 24;
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	public final static long MILLIS_IN_DAY = 1000L * SECONDS_IN_DAY;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own "yyyy-MM-dd" instance,
	 * which checkDate reuses.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	/**
	 * The range test runs first, so timestamps 24 hours or more apart return false without any
	 * time-zone lookup; only close pairs compare local day numbers.
	 */
	public static boolean isSameDayOfMillis(final long ms1, final long ms2) {
		final long interval = ms1 - ms2;
		return interval < MILLIS_IN_DAY && interval > -1L * MILLIS_IN_DAY
				&& toDay(ms1) == toDay(ms2);
	}

	/**
	 * Shifts UTC milliseconds by the zone offset at that instant, then integer-divides into whole
	 * days; at UTC+8, 16:00 UTC becomes 00:00 local and lands in the next day number.
	 */
	private static long toDay(long millis) {
		return (millis + TimeZone.getDefault().getOffset(millis))
				/ MILLIS_IN_DAY;
	}

	/**
	 * Null or empty text gives "#"; otherwise only the first character is looked up, and a first
	 * pinyin letter outside A–Z after uppercasing also gives "#".
	 */
	public static String getFirstLetter(String text) {
		String letter = "#";
		String currentText = null;
		if (TextUtils.isEmpty(text)) {
			letter = "#";
		} else {
			currentText = text;
			char c = currentText.toCharArray()[0];
			String[] pyArray = HanziToPinyin2.getPinyins(c);
			if (pyArray[0] != null && pyArray[0].length() > 0) {
				letter = pyArray[0].substring(0, 1).toUpperCase();
				if (!letter.matches("[A-Z]")) {
					letter = "#";
				}
			} else {
				letter = "#";
			}
		}
		return letter;
	}

	/**
	 * date format
	 */
	public static String paserTimeToYM(Context mContext, long time) {
		String formatter = mContext.getResources().getString(
				R.string.File_group_item_format);
		// "Today" and "yesterday" take precedence; only when checkDate returns an empty string is
		// the date formatted with the resource pattern, using a new formatter per call.
		String timeStr = checkDate(mContext, time);
		if (TextUtils.isEmpty(timeStr)) {
			Date mdate = new Date(time);
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(formatter);
			timeStr = mSimpleDateFormat.format(mdate);
		}
		return timeStr;
	}

	/**
	 * check whether today or yesterday.
	 */
	public static String checkDate(Context mContext, long time) {

		Date date = new Date(time);
		// Yesterday is now minus 24 hours, and matching compares formatted calendar dates, so any
		// time of day on that date counts.
		Date yesdate = new Date(new Date().getTime() - MILLIS_IN_DAY);
		Date today = new Date();
		String result = "";
		if (date != null) {
			String nowDate = dateFormater.get().format(today);
			String yesDate = dateFormater.get().format(yesdate);
			String timeDate = dateFormater.get().format(time);
			if (nowDate.equals(timeDate)) {
				result = mContext.getResources().getString(
						R.string.File_group_item_today);
			} else if (yesDate.equals(timeDate)) {
				result = mContext.getResources().getString(
						R.string.File_group_item_yesterday);
			}

		}
		return result;
	}

}
