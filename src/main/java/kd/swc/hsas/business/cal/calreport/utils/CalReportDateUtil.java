/*
 * Formats the time between two dates as a localized hours, minutes and seconds string for
 * calculation reports, leaving out hours and minutes when they lead with zero.
 */
package kd.swc.hsas.business.cal.calreport.utils;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计算报告的时间工具
 */
public class CalReportDateUtil {

    /**
     * 计算耗时：如 1小时2分3秒；缺少开始或结束时间时为空
     */
    public static String getTimeStr(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return "";
        }
        // A negative span becomes 0 and sub-second parts are dropped, so 3723.9 s gives 1小时2分3秒.
        long seconds = Math.max(0L, (endDate.getTime() - startDate.getTime()) / 1000);
        long hour = seconds / 3600;
        long minute = seconds % 3600 / 60;
        long second = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            sb.append(hour).append(ResManager.loadKDString("小时", "CalReportDateUtil_0", "swc-hsas-business"));
        }
        // Minutes are shown whenever hours are, even when zero: 3605 s gives 1小时0分5秒, while 65 s
        // gives 1分5秒.
        if (hour > 0 || minute > 0) {
            sb.append(minute).append(ResManager.loadKDString("分", "CalReportDateUtil_1", "swc-hsas-business"));
        }
        sb.append(second).append(ResManager.loadKDString("秒", "CalReportDateUtil_2", "swc-hsas-business"));
        return sb.toString();
    }
}
