// Stand-in for the host platform's class of this name: date formatting for display (dates, and date-times in the user's time zone).
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SWCInteDateTimeUtil {
    public static String formateDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** yyyy-MM-dd HH:mm:ss in the user's (here the machine's) zone; empty for no time. */
    public static String formatTimeWithUserZone(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
