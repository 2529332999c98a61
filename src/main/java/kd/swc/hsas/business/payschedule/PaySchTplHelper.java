/*
 * Builds payroll schedule data from schedule templates. It queries templates, calculation periods
 * and existing schedules, works out each business action's start and end dates from an anchor
 * date, and opens the related pages. getPaySchDate takes the anchor date that getSelPayTaskDate
 * produces and the predecessor map that getEntryPreMap returns. It builds a workday map from the
 * supplied calendar and passes it to shift and isWorkDay for counting working days. Every method
 * is static, and nothing is kept between calls.
 */
package kd.swc.hsas.business.payschedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 薪资日程模板帮助类：查询模板和期间、按模板推算日程日期、打开模板相关页面
 */
public class PaySchTplHelper {

    /** 预置的开始、结束业务活动 */
    private static final long START_ACTION = 1139088596750377984L;
    /**
     * Both preset actions are skipped while dates spread out from the anchor. Afterwards they get
     * one-day slots, just before the earliest start and just after the latest end.
     */
    private static final long END_ACTION = 1139088905400819712L;

    /**
     * 按日期分组的薪资日程：每个日程落在其开始到结束日期的每一天
     *
     * @param orgIds 组织，null 为全部
     * @param scheme "all" 全部日程，否则只看当前用户为协作人的日程
     * @return yyyy-MM-dd -> 日程
     */
    public static Map<String, List<DynamicObject>> groupPaySchByDate(List<Long> orgIds, Long payRollGrpId, Long payrollSceneId,
        List<Long> calPeriodIds, String scheme, long userId) {
        // The always-true 1 = 1 condition gives the optional conditions below something to chain
        // onto, so with no arguments every schedule is returned.
        QFilter filter = new QFilter("1", "=", 1);
        if (orgIds != null) {
            filter.and("org.id", "in", orgIds);
        }
        // Null and 0 both mean there is no payroll group restriction; the same holds for the scene
        // id below.
        if (payRollGrpId != null && payRollGrpId != 0L) {
            filter.and("payrollgrp.id", "=", payRollGrpId);
        }
        if (payrollSceneId != null && payrollSceneId != 0L) {
            filter.and("payrollscene.id", "=", payrollSceneId);
        }
        if (calPeriodIds != null && !calPeriodIds.isEmpty()) {
            filter.and("calperiod.id", "in", calPeriodIds);
        }
        // A null scheme is treated like "all". Any other value keeps only the schedules whose
        // tracker multi-select contains userId.
        if (scheme != null && !"all".equals(scheme)) {
            filter.and("tracker.fbasedataid.id", "=", userId);
        }
        Map<String, List<DynamicObject>> groups = new HashMap<>(16);
        // Results are ordered by start date, so each day's list holds schedules in start-date
        // order. The day keys sit in a HashMap, so their order carries no meaning.
        for (DynamicObject paySchedule : new SWCDataServiceHelper("hsas_payschedule").query("", filter.toArray(), "startdate")) {
            Date start = paySchedule.getDate("startdate");
            Date end = paySchedule.getDate("enddate");
            // Schedules missing either date are left out of every day.
            if (start == null || end == null) {
                continue;
            }
            // The loop advances one day at a time and stops once SWCDateTimeUtils.dayAfter(day,
            // end) is true, so the same schedule object is added to the list of every day visited.
            for (Date day = start; !SWCDateTimeUtils.dayAfter(day, end); day = SWCDateTimeUtils.addDay(day, 1)) {
                groups.computeIfAbsent(SWCDateTimeUtils.format(day, "yyyy-MM-dd"), key -> new ArrayList<>()).add(paySchedule);
            }
        }
        return groups;
    }

    /**
     * 按操作成功的模板（或当前单据）打开创建日程或预览页面
     */
    public static void showPage(AfterDoOperationEventArgs args, String formId, AbstractFormPlugin plugin) {
        List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
        // When the operation reported no successful primary keys, the form's own record is used
        // instead. When there are several, only the first is used.
        Object paySchTplId = pkIds == null || pkIds.isEmpty() ? plugin.getView().getModel().getDataEntity().getPkValue() : pkIds.get(0);
        DynamicObject paySchTplDy = queryPaySchTplDy(paySchTplId);
        // No page opens if the template cannot be found.
        if (paySchTplDy == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The opened form receives the template id and the template's period type id as custom
        // parameters.
        parameter.setCustomParam("paySchTplId", paySchTplDy.getLong("id"));
        parameter.setCustomParam("periodTypeId", paySchTplDy.getLong("calperiodtype.id"));
        // Closing the page calls back into the plugin with the action id action_create_success.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "action_create_success"));
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开本批次生成的薪资日程列表
     */
    public static void showFilterListPage(String generateBatch, AbstractFormPlugin plugin) {
        // A null batch opens nothing; any other value filters the schedule list on generatebatch.
        if (generateBatch == null) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("hsas_payschedule");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("generatebatch", "=", generateBatch));
        plugin.getView().showForm(parameter);
    }

    /** 期间类型的期间，按开始日期排序 */
    public static DynamicObjectCollection getPeriodDys(Object periodTypeId) {
        // Returns only the listed fields for all periods of the given type.
        return new SWCDataServiceHelper("hsbs_calperiod").queryOriginalCollection("id,number,name,startdate,enddate",
            new QFilter("periodtypeid", "=", periodTypeId).toArray(), "startdate");
    }

    /**
     * Loads a whole payroll schedule template by primary key. showPage returns early when this
     * yields null.
     */
    public static DynamicObject queryPaySchTplDy(Object paySchTplId) {
        return new SWCDataServiceHelper("hsas_payscheduletpl").queryOne(paySchTplId);
    }

    /**
     * Loads one calculation period by id.
     */
    public static DynamicObject queryPeriodDy(Long periodId) {
        return new SWCDataServiceHelper("hsbs_calperiod").queryOne(periodId);
    }

    /**
     * 模板各业务活动的消息配置
     *
     * @return 业务活动ID -> 消息配置（isenable, msgtpl, msgpushstep, msgpushnum, msgpushdaytype, msgpushtime, receiver）
     */
    public static Map<Long, List<Map<String, Object>>> queryTplSubEntryInfoMap(DynamicObject paySchTplDy) {
        Map<Long, List<Map<String, Object>>> subEntryMap = new HashMap<>(16);
        // Each business action row gives one map entry keyed by its paybizaction id. A later row
        // with the same action replaces the earlier one.
        for (DynamicObject row : paySchTplDy.getDynamicObjectCollection("entryentity")) {
            List<Map<String, Object>> infos = new ArrayList<>();
            DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentryentity");
            // A row without sub-entries still gets an entry, holding an empty list.
            if (subEntry != null) {
                for (DynamicObject sub : subEntry) {
                    Map<String, Object> info = new HashMap<>(8);
                    // These five values are copied as stored, without conversion.
                    for (String key : new String[] {"isenable", "msgpushstep", "msgpushnum", "msgpushdaytype", "msgpushtime"}) {
                        info.put(key, sub.get(key));
                    }
                    // The message template is reduced to its id.
                    info.put("msgtpl", sub.getLong("msgtpl.id"));
                    List<Long> receivers = new ArrayList<>();
                    DynamicObjectCollection receiverColl = sub.getDynamicObjectCollection("receiver");
                    if (receiverColl != null) {
                        for (DynamicObject receiver : receiverColl) {
                            // Receivers are stored as ids, in the order of the multi-select rows.
                            receivers.add(receiver.getLong("fbasedataid_id"));
                        }
                    }
                    info.put("receiver", receivers);
                    infos.add(info);
                }
            }
            subEntryMap.put(row.getLong("paybizaction.id"), infos);
        }
        return subEntryMap;
    }

    /**
     * 锚定业务活动（paybizactionpoint）的日期。
     * 工作日历规则（actdatetype 1）：所选期间（selperiod 1 为下一期间）开始日期所在月的第 everymonthday 天；
     * 期间规则：期间开始（perioddateboundary 1）或结束日期之前（operation 1）或之后 oprationdays 天。
     */
    public static Date getSelPayTaskDate(DynamicObject paySchTplDy, DynamicObject period, DynamicObject nextPeriod) {
        if ("1".equals(paySchTplDy.getString("actdatetype"))) {
            // Falls back to the current period when selperiod is 1 but no next period was given.
            DynamicObject basePeriod = "1".equals(paySchTplDy.getString("selperiod")) && nextPeriod != null ? nextPeriod : period;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(basePeriod.getDate("startdate"));
            // Day numbers below 1 are raised to 1, and numbers past the month's end are cut to its
            // last day: everymonthday 31 in a 30-day month gives day 30.
            int day = Math.max(1, paySchTplDy.getInt("everymonthday"));
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            return SWCDateTimeUtils.getDateWithoutMinTs(calendar.getTime());
        }
        // Any perioddateboundary other than 1 uses the period's end date.
        Date base = "1".equals(paySchTplDy.getString("perioddateboundary")) ? period.getDate("startdate") : period.getDate("enddate");
        int days = paySchTplDy.getInt("oprationdays");
        // operation 1 subtracts the days and any other value adds them, so end date plus
        // oprationdays 3 lands three days after the end. These are plain calendar days, not
        // workdays.
        return SWCDateTimeUtils.addDay(base, "1".equals(paySchTplDy.getString("operation")) ? -days : days);
    }

    /** 各业务活动的前序业务活动 */
    public static Map<Long, List<Long>> getEntryPreMap(DynamicObjectCollection payBizProcEntry) {
        // Delegates to PayBizProcHelper. The result maps an action id to the ids of its
        // predecessors and is what getPaySchDate expects as entryPreMap.
        return PayBizProcHelper.getEntryPreMap(payBizProcEntry);
    }

    /**
     * 推算各业务活动的开始、结束日期。锚定业务活动从锚定日期开始（actdateboundary 2 时在锚定日期结束），
     * 后续活动在前序活动都结束的次日开始，前序活动在后续活动开始的前一日结束；每个活动持续 actdaynum 天，
     * actdaytype 2 只计工作日（工作日历 datetype 1，日历里没有的日子周一至周五）。预置开始、结束活动取最早开始的前一天和最晚结束的后一天。
     *
     * @return 业务活动ID -> {startDate, endDate}
     */
    public static Map<Long, Map<String, Date>> getPaySchDate(DynamicObject paySchTplDy, Date anchorDate,
        List<Map<String, String>> workCalendar, Map<Long, List<Long>> entryPreMap) {
        // Maps a date string to a workday flag, and only datetype 1 counts as a workday. Dates
        // missing from the calendar fall back to the weekday rule in isWorkDay.
        Map<String, Boolean> workDays = new HashMap<>();
        if (workCalendar != null) {
            for (Map<String, String> day : workCalendar) {
                workDays.put(day.get("date"), "1".equals(day.get("datetype")));
            }
        }
        // A LinkedHashMap keeps the template's row order. That order decides the fallback anchor
        // and the order in which rows are tried in each pass.
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : paySchTplDy.getDynamicObjectCollection("entryentity")) {
            rows.put(row.getLong("paybizaction.id"), row);
        }
        Map<Long, Map<String, Date>> dates = new LinkedHashMap<>();
        long anchor = paySchTplDy.getLong("paybizactionpoint.id");
        // If the configured anchor is not among the rows, or is a preset start or end action, the
        // first other row becomes the anchor.
        if (!rows.containsKey(anchor) || anchor == START_ACTION || anchor == END_ACTION) {
            anchor = rows.keySet().stream().filter(id -> id != START_ACTION && id != END_ACTION).findFirst().orElse(0L);
        }
        // A template with no rows, or only preset actions, yields an empty map, so the start and
        // end actions get no dates either.
        if (anchor == 0L) {
            return dates;
        }
        DynamicObject anchorRow = rows.get(anchor);
        // actdateboundary 2 makes the anchor action end on anchorDate. A 3-day action then runs
        // from two days before anchorDate up to anchorDate, counted in workdays when actdaytype is
        // 2.
        if ("2".equals(paySchTplDy.getString("actdateboundary"))) {
            putDates(dates, anchor, shift(anchorDate, -(duration(anchorRow) - 1), anchorRow, workDays), anchorDate);
        } else {
            putDates(dates, anchor, anchorDate, shift(anchorDate, duration(anchorRow) - 1, anchorRow, workDays));
        }
        // Full passes repeat until one assigns nothing new. Actions that cannot be reached from
        // the anchor through predecessor links stay without dates.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Map.Entry<Long, DynamicObject> entry : rows.entrySet()) {
                Long task = entry.getKey();
                if (dates.containsKey(task) || task == START_ACTION || task == END_ACTION) {
                    continue;
                }
                Date latestPreEnd = null;
                boolean allPre = true;
                // An action with no predecessor entry has nothing to wait for, and the preset
                // start action is ignored as a predecessor. In both cases latestPreEnd stays null
                // and only the backward rule can date the action.
                for (Long pre : entryPreMap.getOrDefault(task, new ArrayList<>())) {
                    if (pre == START_ACTION) {
                        continue;
                    }
                    Map<String, Date> preDates = dates.get(pre);
                    if (preDates == null) {
                        allPre = false;
                    } else if (latestPreEnd == null || preDates.get("endDate").after(latestPreEnd)) {
                        latestPreEnd = preDates.get("endDate");
                    }
                }
                // Forward rule: once every predecessor other than the preset start has dates, the
                // action starts after the latest predecessor end. For example, predecessors ending
                // on days 5 and 7 with actdaynum 2 give a start on day 8 and an end on day 9.
                if (allPre && latestPreEnd != null) {
                    // With actdaytype 2 the step of one skips non-workdays, so a predecessor
                    // ending on a Friday leads to a Monday start when the calendar lists nothing
                    // else.
                    Date start = shift(latestPreEnd, 1, entry.getValue(), workDays);
                    putDates(dates, task, start, shift(start, duration(entry.getValue()) - 1, entry.getValue(), workDays));
                    changed = true;
                    continue;
                }
                // Backward rule, tried when the forward rule cannot apply: if some dated action
                // lists this one as a predecessor, this action ends one step before the earliest
                // such start, and its start is counted back from there.
                Date earliestNextStart = null;
                for (Map.Entry<Long, List<Long>> next : entryPreMap.entrySet()) {
                    Map<String, Date> nextDates = dates.get(next.getKey());
                    if (next.getValue().contains(task) && nextDates != null
                        && (earliestNextStart == null || nextDates.get("startDate").before(earliestNextStart))) {
                        earliestNextStart = nextDates.get("startDate");
                    }
                }
                if (earliestNextStart != null) {
                    Date end = shift(earliestNextStart, -1, entry.getValue(), workDays);
                    putDates(dates, task, shift(end, -(duration(entry.getValue()) - 1), entry.getValue(), workDays), end);
                    changed = true;
                }
            }
        }
        // first and last span every dated action. This point is only reached with at least the
        // anchor dated, so neither stays null.
        Date first = null;
        Date last = null;
        for (Map<String, Date> taskDates : dates.values()) {
            first = first == null || taskDates.get("startDate").before(first) ? taskDates.get("startDate") : first;
            last = last == null || taskDates.get("endDate").after(last) ? taskDates.get("endDate") : last;
        }
        // The preset actions get plain calendar-day offsets whatever actdaytype says, and they end
        // up last in the map's order.
        putDates(dates, START_ACTION, SWCDateTimeUtils.addDay(first, -1), SWCDateTimeUtils.addDay(first, -1));
        putDates(dates, END_ACTION, SWCDateTimeUtils.addDay(last, 1), SWCDateTimeUtils.addDay(last, 1));
        return dates;
    }

    /**
     * Durations below 1 count as one day, so a forward-counted end is never before its start.
     */
    private static int duration(DynamicObject row) {
        return Math.max(1, row.getInt("actdaynum"));
    }

    /**
     * Replaces any dates already stored for the action.
     */
    private static void putDates(Map<Long, Map<String, Date>> dates, Long task, Date start, Date end) {
        Map<String, Date> taskDates = new HashMap<>(2);
        taskDates.put("startDate", start);
        taskDates.put("endDate", end);
        dates.put(task, taskDates);
    }

    /** 向前或向后移动若干天；actdaytype 2 只计工作日 */
    private static Date shift(Date date, int days, DynamicObject row, Map<String, Boolean> workDays) {
        // Any actdaytype other than 2 moves by plain calendar days.
        if (!"2".equals(row.getString("actdaytype"))) {
            return SWCDateTimeUtils.addDay(date, days);
        }
        // Only days that land on a workday are counted. Moving +1 from a Friday with no calendar
        // entries skips Saturday and Sunday and returns Monday. Zero days returns the date
        // unchanged, even if it is not a workday.
        int step = days < 0 ? -1 : 1;
        Date day = date;
        for (int moved = 0; moved < Math.abs(days);) {
            day = SWCDateTimeUtils.addDay(day, step);
            if (isWorkDay(day, workDays)) {
                moved++;
            }
        }
        return day;
    }

    private static boolean isWorkDay(Date day, Map<String, Boolean> workDays) {
        // Calendar entries win over the weekday rule: a listed Saturday with datetype 1 is a
        // workday, and a listed Monday with another type is not.
        Boolean workDay = workDays.get(SWCDateTimeUtils.format(day, "yyyy-MM-dd"));
        if (workDay != null) {
            return workDay;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        return weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY;
    }
}
