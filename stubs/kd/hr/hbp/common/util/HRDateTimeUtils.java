// Stand-in for the host platform's class of this name: date helpers (day precision, the system's last date 2999-12-31).
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    public static Date getSysMaxDate() throws ParseException {
        return parseDate("2999-12-31");
    }

    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    /** Whether the first date's day is after the second's. */
    public static boolean dayAfter(Date a, Date b) {
        return format(a).compareTo(format(b)) > 0;
    }

    public static boolean dayEquals(Date a, Date b) {
        return format(a).equals(format(b));
    }
}
