package kd.scmc.pm.utils;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {
	/** The last millisecond of the same day (23:59:59.999). */
	public static Date getEndOfDay(Date date) {
		ZoneId zone = ZoneId.systemDefault();
		return Date.from(date.toInstant().atZone(zone).toLocalDate().atTime(LocalTime.MAX).atZone(zone).toInstant());
	}
}
