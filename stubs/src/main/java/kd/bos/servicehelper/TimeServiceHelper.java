// Stand-in for the platform's kd.bos.servicehelper.TimeServiceHelper: the server's date.
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class TimeServiceHelper {
    /** Today, at 00:00. */
    public static Date today() {
        return DateUtils.truncate(new Date(), Calendar.DATE);
    }
}
