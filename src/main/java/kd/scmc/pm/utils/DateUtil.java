package kd.scmc.pm.utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/** Day bounds of dates. */
public class DateUtil {
	/** 00:00:00.000 of the date's day. */
	public static Date getStartOfDay(Date date) {
		return DateUtils.truncate(date, Calendar.DATE);
	}

	/** The start (00:00:00.000) or, when isEnd, the end (23:59:59.999) of the date's day. */
	public static Date getStartOrEndDate(Date date, boolean isEnd) {
		Date start = getStartOfDay(date);
		return isEnd ? DateUtils.addMilliseconds(DateUtils.addDays(start, 1), -1) : start;
	}

	/** The last millisecond of the same day (23:59:59.999). */
	public static Date getEndOfDay(Date date) {
		return getStartOrEndDate(date, true);
	}
}
