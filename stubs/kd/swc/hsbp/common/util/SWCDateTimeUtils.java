// Stand-in for the host platform's class of this name: date helpers.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SWCDateTimeUtils {
    private static final String DATE = "yyyy-MM-dd";

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, DATE);
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, text != null && text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : DATE);
    }

    /** As the host's: a text that does not fit the pattern throws ParseException. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return new SimpleDateFormat(pattern).parse(text);
    }

    private static Date parse(String text, String pattern) {
        try {
            return parseDate(text, pattern);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static Date day(Date date) {
        return parse(formatDate(date), DATE);
    }

    /** Whether the first day is before the second, times of day ignored. */
    public static boolean dayBefore(Date first, Date second) {
        return day(first).before(day(second));
    }

    public static boolean dayAfter(Date first, Date second) {
        return day(first).after(day(second));
    }

    public static boolean dayEquals(Date first, Date second) {
        return day(first).equals(day(second));
    }

    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    public static Date getOffsetDate(Date date, int days) {
        return addDay(date, days);
    }

    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static Date getDateWithoutMinTs(Date date) {
        return day(date);
    }

    public static Date getTodayDateWithoutTime() {
        return day(new Date());
    }

    /** The last date a versioned row can run to: 2999-12-31. */
    public static Date getMaxBsled() {
        return parse("2999-12-31", DATE);
    }

    public static String getUserTimeFormat() {
        return "HH:mm";
    }

    /** The time since the given moment, as HH:mm:ss. */
    public static String getConsumeTime(Date start) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start.getTime());
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /** Whole days ("d") or months ("m") from the first date to the second. */
    public static long dateDiff(String unit, Date first, Date second) {
        if ("m".equalsIgnoreCase(unit)) {
            return (getYear(second) - getYear(first)) * 12L + getMonth(second) - getMonth(first);
        }
        return TimeUnit.MILLISECONDS.toDays(day(second).getTime() - day(first).getTime());
    }

    /** Adds months; a day past the end of the target month falls on its last day. */
    public static Date addMonth(Date date, int months, boolean keepEndOfMonth) {
        return addMonth(date, months);
    }
}
