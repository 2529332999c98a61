/*
 * Reads work calendar days from hrcs_workcalendardate and counts working days over them. The two
 * loaders give the day type for each yyyy-MM-dd date. getWorkDate takes the list shape that
 * loadThreeYearWorkCalendar returns. Any day whose type is not "2" counts as a working day.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 工作日历加载服务
 */
public class WorkCalendarLoadService {

    /**
     * 工作日历在日期区间内每天的类型（hrcs_workcalendardate 的行：plan, date, datetype）
     *
     * @return yyyy-MM-dd -> 1 工作日 / 2 休息日
     */
    public static Map<String, String> getHrcsCalendarData(Long workCalendarId, Date startDate, Date endDate) {
        QFilter filter = new QFilter("plan", "=", workCalendarId);
        filter.and("date", ">=", SWCDateTimeUtils.getDateWithoutMinTs(startDate));
        filter.and("date", "<=", endDate);
        Map<String, String> calendar = new HashMap<>(64);
        for (DynamicObject day : new SWCDataServiceHelper("hrcs_workcalendardate").query("date,datetype", filter.toArray())) {
            // Days are keyed by their yyyy-MM-dd text, so when two rows fall on the same day the
            // later one is kept.
            calendar.put(SWCDateTimeUtils.format(day.getDate("date"), "yyyy-MM-dd"), day.getString("datetype"));
        }
        return calendar;
    }

    /**
     * 工作计划在该日期的上一年至下一年内每天的类型，按日期排序
     *
     * @return 每天一项：date（yyyy-MM-dd）, datetype（1 工作日 / 2 休息日）
     */
    public static List<Map<String, String>> loadThreeYearWorkCalendar(Date date, long workPlanId) {
        int year = SWCDateTimeUtils.getYear(date);
        QFilter filter = new QFilter("plan", "=", workPlanId);
        Calendar from = Calendar.getInstance();
        // clear() zeroes the time fields, so the window starts at midnight.
        from.clear();
        from.set(year - 1, Calendar.JANUARY, 1);
        Calendar to = (Calendar) from.clone();
        // For a date in year Y, the window runs from January 1 of Y-1 up to but excluding January
        // 1 of Y+2, which is three full years. The capacity of 1100 covers that many days.
        to.add(Calendar.YEAR, 3);
        filter.and("date", ">=", from.getTime());
        filter.and("date", "<", to.getTime());
        List<Map<String, String>> days = new ArrayList<>(1100);
        for (DynamicObject day : new SWCDataServiceHelper("hrcs_workcalendardate").query("date,datetype", filter.toArray(), "date")) {
            Map<String, String> item = new HashMap<>(4);
            item.put("date", SWCDateTimeUtils.format(day.getDate("date"), "yyyy-MM-dd"));
            item.put("datetype", day.getString("datetype"));
            days.add(item);
        }
        return days;
    }

    /**
     * 从日期起按工作日历往后（isBiggerDays）或往前数 days 个工作日；includeSelf 时当天是工作日也计入。
     * 日历里没有的日子按工作日算。时刻保持不变。
     */
    public static Date getWorkDate(Date date, boolean isBiggerDays, int days, List<Map<String, String>> workCalendar,
        boolean includeSelf) {
        if (date == null) {
            return null;
        }
        Map<String, String> dateTypes = new HashMap<>(workCalendar.size());
        for (Map<String, String> day : workCalendar) {
            dateTypes.put(day.get("date"), day.get("datetype"));
        }
        Date result = date;
        int count = 0;
        // With includeSelf, the start day counts when it is a working day, so with days 1 the
        // start day itself can be returned.
        if (includeSelf && !"2".equals(dateTypes.get(SWCDateTimeUtils.format(result, "yyyy-MM-dd")))) {
            count++;
        }
        // Example: start on a Friday, move forward, days 2, with weekends typed "2". Saturday and
        // Sunday are passed over, Monday counts 1 and Tuesday counts 2, so Tuesday is returned.
        // Days of 0 or less return the start date.
        while (count < days) {
            result = SWCDateTimeUtils.addDay(result, isBiggerDays ? 1 : -1);
            if (!"2".equals(dateTypes.get(SWCDateTimeUtils.format(result, "yyyy-MM-dd")))) {
                count++;
            }
        }
        return result;
    }
}
