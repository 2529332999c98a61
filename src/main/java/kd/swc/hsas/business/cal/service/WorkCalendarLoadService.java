package kd.swc.hsas.business.cal.service;

import java.util.Date;
import java.util.HashMap;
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
            calendar.put(SWCDateTimeUtils.format(day.getDate("date"), "yyyy-MM-dd"), day.getString("datetype"));
        }
        return calendar;
    }
}
