/*
 * Builds a read-only preview of the pay schedule that a template would produce, in two modes: a
 * month calendar marking every day covered by a business action, and a list of the selected
 * periods with per-action dates. Both modes share one pipeline: period objects feed
 * setPeriodSchDateMap, which asks PaySchTplHelper for a task date per period and the action date
 * ranges keyed by period id. At load the calendar mode covers every period of the period type
 * passed in the custom parameters. Selecting periods fills the list mode, and clicking a day lists
 * the actions active on it. The calendar's day strings are kept in the page cache so month changes
 * can redraw without recomputing.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payschedule.PaySchTplHelper;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Description 新版预览页面公共插件
 *
 */
public class PaySchTplNewPreviewPlugin extends PaySchTplCalendarPlugin implements BeforeF7SelectListener, ListboxClickListener {
    /**
     * Card entry that lists the actions active on the chosen calendar day; fillEntryData clears
     * and refills it on every day change.
     */
    private static final String ENTRY = "entryentitycard";
    private static final String PAYROLLSCENE = "payrollscene";                                                      // 核算场景
    private static final String CAL_PERIOD = "calperiod";                                                          // 核算期间
    private static final String PAY_ROLL_GRP = "payrollgrp";                                                       // 核算组织
    private static final String SELECT_SCHEME = "selectscheme";                                                    // 适用规则
    private static final String PAY_SCHEDULE = "payschedule";                                                      // 薪酬计划方案
    /**
     * Column keys of the card entry, filled in fillEntryData; PAY_SCHEDULE_NAME receives the
     * business action name from the detail row's "name" key.
     */
    private static final String PAY_SCHEDULE_NAME = "payschedulename";
    private static final String CAL_PERIOD_NAME = "calperiodname";
    private static final String PAY_SCHEDULE_STATUS = "payschedulestatus";
    private static final String PAY_SCHEDULE_STATUS_ENUM = "payschedulestatusenum";                                 // 薪酬计划状态
    private static final String ORG_NAME = "orgname";
    private static final String PAY_ROLLGRP_NAME = "payrollgrpname";
    private static final String PAYROLLSCENE_NAME = "payrollscenename";
    /**
     * Range columns of the card entry, separate from KEY_STARTDATE and KEY_ENDDATE, which belong
     * to entryentity and also serve as keys of the detail row maps.
     */
    private static final String START_DATE = "rangestartdate";
    private static final String END_DATE = "rangeenddate";
    private static final String KEY_PERIOD = "period";
    private static final String KEY_LISTBOXAP = "listboxap";
    private static final String KEY_LISTFLEXPANELAP = "listflexpanelap";                                              // list模式全部内容
    private static final String KEY_CALENDARFLEXPANELAP = "calendarflexpanelap";                                      // 日历模式全部内容
    private static final String KEY_PROCSTARTDATE = "procstartdate";                                              // 流程启动日期
    private static final String KEY_PROCENDDATE = "procenddate";                                                  // 流程结束日期
    private static final String KEY_RIGHTFLEXPANELAP = "rightflexpanelap";                                        // list模式右边main内容
    private static final String KEY_PAYBIZACTION = "paybizaction";                                                  // 业务动作
    private static final String KEY_STARTDATE = "startdate";                                                        // 开始日期
    private static final String KEY_ENDDATE = "enddate";                                                            // 结束日期
    private static final String KEY_PREPAYBIZACTION = "prepaybizaction";                                             // 前置动作
    private static final String KEY_CALENDARTABPAGEAP = "calendartabpageap";                                      // 日历tab页签
    private static final String KEY_CALENDARFLEX = "calendarflex";                                              // 日历内容flex
    private static final String KEY_DATELABEL = "datelabel";                                                      // 日期label
    private static final String KEY_DATEFILED = "datefield";                                                      // 日期字段
    private static final String KEY_DETAILFLEXAP = "detailflexap";                                                // 流程信息内容flex
    private static final String KEY_PAYBIZACTIONNAME = "paybizactionname";                                         // 业务动作字段
    private static final String KEY_PERIODNAME = "periodname";                                                     // 核算期间字段
    private static final String KEY_PAYROLLGRPNAME = "payrollgrpname";                                             // 核算组织字段
    private static final String KEY_PAYSCHDATE = "payschdate";                                                      // 流程日期字段
    private static final String NODATAFLEX = "nodataflex";                                                              // 无流程数据flex
    /**
     * Page cache key holding the JSON set of yyyy-MM-dd strings that setCalendar marks with a dot;
     * written once in initCalendarModePage and read on each "date" change.
     */
    private static final String PAY_SCH_DATES_CACHE = "paySchDates_cache";                                          // 薪酬计划的日期信息缓存

    /**
     * Shared pattern for the strings put into the date set by setBetweenDates and looked up in
     * setCalendar; both sides must format alike or no day gets its dot.
     */
    private SimpleDateFormat YearMonthDayFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final Log logger = LogFactory.getLog(PaySchTplNewPreviewPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit periodEdit = this.getControl(KEY_PERIOD);
        periodEdit.addBeforeF7SelectListener(this);
        Listbox listboxap = this.getControl(KEY_LISTBOXAP);
        listboxap.addListboxClickListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        // Both panels start hidden; initCalendarModePage shows the calendar panel again only if at
        // least one period is left to preview.
        this.getView().setVisible(false, KEY_LISTFLEXPANELAP);
        this.getView().setVisible(false, KEY_CALENDARFLEXPANELAP);

        Object periodTypeId = this.getPeriodTypeId();
        DynamicObjectCollection periodTypePeriodDys = PaySchTplHelper.getPeriodDys(periodTypeId);
        // Shape: period id to business action id to a map with "startDate" and "endDate".
        Map<Long, Map<Long, Map<String, Date>>> periodSchDateMap = new HashMap<Long, Map<Long, Map<String, Date>>>(16);
        Object paySchTplId = this.getView().getFormShowParameter().getCustomParam("paySchTplId");
        DynamicObject paySchTplDy = PaySchTplHelper.queryPaySchTplDy(paySchTplId);
        DynamicObjectCollection payBizProcEntry = paySchTplDy.getDynamicObjectCollection("entryentity");
        List<DynamicObject> noNextPeriods = new ArrayList<>();
        // At load, every period of the period type is previewed. The selection is a copy, so the
        // reference list stays intact.
        List<DynamicObject> selPeriodDys = Lists.newArrayList(periodTypePeriodDys);
        // Fills periodSchDateMap and may drop a period that has no next period from selPeriodDys,
        // so the later steps only see periods with computed dates.
        setPeriodSchDateMap(selPeriodDys, periodTypePeriodDys, periodSchDateMap, payBizProcEntry, paySchTplDy, noNextPeriods);

        // Only the calendar mode is built here; list mode is built from propertyChanged once
        // periods are selected.
        this.initCalendarModePage(selPeriodDys, periodTypePeriodDys, periodSchDateMap, paySchTplDy);
        showNoNextPeriodNotify(noNextPeriods);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (KEY_PERIOD.equals(fieldKey)) {
            Object periodTypeId = getPeriodTypeId();
            if (periodTypeId != null) {
                ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                QFilter qFilter = new QFilter("periodtypeid", "=", periodTypeId);
                param.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();

        switch (name) {
            case "period":
                // The period field is multi-select, so its value is a collection of link rows
                // rather than period objects.
                DynamicObjectCollection dyColl = (DynamicObjectCollection) this.getModel().getValue("period");
                if (dyColl != null) {
                    // The link rows are turned into period objects whose id is the period's
                    // masterid, which is what the list box item ids and the map keys use.
                    List<DynamicObject> selPeriodDys = getPeriodDysFromMulDyColl(dyColl);
                    Map<Long, Map<Long, Map<String, Date>>> periodSchDateMap = new HashMap<Long, Map<Long, Map<String, Date>>>(16);
                    Object paySchTplId = this.getView().getFormShowParameter().getCustomParam("paySchTplId");
                    DynamicObject paySchTplDy = PaySchTplHelper.queryPaySchTplDy(paySchTplId);
                    DynamicObjectCollection payBizProcEntry = paySchTplDy.getDynamicObjectCollection("entryentity");
                    Object periodTypeId = this.getPeriodTypeId();
                    DynamicObjectCollection periodTypePeriodDys = PaySchTplHelper.getPeriodDys(periodTypeId);
                    List<DynamicObject> noNextPeriods = new ArrayList<>();
                    setPeriodSchDateMap(selPeriodDys, periodTypePeriodDys, periodSchDateMap, payBizProcEntry, paySchTplDy, noNextPeriods);
                    // The list box shows the selected periods in selection order and activates the
                    // first one.
                    initListModePage(selPeriodDys, periodSchDateMap, payBizProcEntry, paySchTplDy.getString("number"));
                    showNoNextPeriodNotify(noNextPeriods);


                    // These run after initListModePage, so the final visibility of the list panel
                    // depends only on whether the field is empty; the no-data panel shows in the
                    // opposite case.
                    Boolean empty = dyColl.isEmpty();
                    this.getView().setVisible(empty, NODATAFLEX);
                    this.getView().setVisible(!empty, KEY_LISTFLEXPANELAP);
                }
                break;
            case "date":
                Date dateValue = (Date) this.getModel().getValue("date");
                if (dateValue != null) {
                    // The date set was computed once at load; a missing or empty cache entry
                    // leaves the grid as it is.
                    String paySchDates = this.getPageCache().get(PAY_SCH_DATES_CACHE);
                    if (StringUtils.isNotEmpty(paySchDates)) {
                        // The JSON is read back as a HashSet of the same yyyy-MM-dd strings that
                        // setCalendar compares against.
                        setCalendar(dateValue, SerializationUtils.fromJsonString(paySchDates, HashSet.class));
                    }
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // Item ids were set from the period ids in initListModePage, so they parse as longs.
        Long periodId = Long.valueOf(listboxEvent.getItemId());
        DynamicObject periodDy = PaySchTplHelper.queryPeriodDy(periodId);
        Object paySchTplId = this.getView().getFormShowParameter().getCustomParam("paySchTplId");
        DynamicObject paySchTplDy = PaySchTplHelper.queryPaySchTplDy(paySchTplId);
        DynamicObjectCollection payBizProcEntry = paySchTplDy.getDynamicObjectCollection("entryentity");
        Map<Long, List<Long>> entryPreMap = PaySchTplHelper.getEntryPreMap(payBizProcEntry);
        // In point-in-time mode with "next period" preview, the next period in the period-type
        // list is passed, as in setPeriodSchDateMap.
        DynamicObject nextPeriod = null;
        if ("1".equals(paySchTplDy.getString("actdatetype")) && "1".equals(paySchTplDy.getString("selperiod"))) {
            DynamicObjectCollection periodTypePeriodDys = PaySchTplHelper.getPeriodDys(this.getPeriodTypeId());
            // The bound i + 1 < size keeps get(i + 1) in range; if the clicked period is the last
            // one or is not in the list, nextPeriod stays null.
            for (int i = 0; i + 1 < periodTypePeriodDys.size(); i++) {
                if (periodTypePeriodDys.get(i).getLong("id") == periodId) {
                    nextPeriod = periodTypePeriodDys.get(i + 1);
                    break;
                }
            }
        }
        Date selPayTaskDate = PaySchTplHelper.getSelPayTaskDate(paySchTplDy, periodDy, nextPeriod);
        // The work calendar is loaded for the year of the task date, which getPaySchDate then uses
        // for the action dates.
        List<Map<String, String>> workCalendar = PayScheduleHelper.getWorkCalendar(paySchTplDy.getLong("workplan.id"),
                SWCDateTimeUtils.getYear(selPayTaskDate));

        Map<Long, Map<String, Date>> paySchDateMap = PaySchTplHelper.getPaySchDate(paySchTplDy, selPayTaskDate, workCalendar, entryPreMap);
        updateListData(paySchDateMap, payBizProcEntry, paySchTplDy.getString("number"));

    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            String key = ((Control) source).getKey();
            Date currMonth = (Date) this.getModel().getValue("date");
            // Cell containers are keyed "flex_<row>_<column>", matching the 6 by 7 grid drawn in
            // setCalendar.
            if (key.startsWith("flex_")) {
                if (currMonth == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择日期", "PaySchTplNewPreviewPlugin_0", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                // For example "flex_2_5" gives row 2 and column 5; keys that do not split into
                // exactly two parts are ignored.
                String[] region = key.replace("flex_", "").split("_");
                if (region.length == 2) {
                    Date currChooseDay = getDay(Integer.parseInt(region[0]), Integer.parseInt(region[1]));

                    // A day shown from the previous or next month moves the "date" field to it,
                    // and the "date" case of propertyChanged then redraws that month.
                    if (!super.isCurrMonth(currChooseDay)) {
                        this.getModel().setValue("date", currChooseDay);
                    }
                    markItemChosen(currChooseDay);
                    setPaySchDetailInfo(currChooseDay);
                }
            } else if ("btn_left".equals(key)) {
                if (currMonth == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择日期", "PaySchTplNewPreviewPlugin_0", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                // Moving one month back or forward sets "date", which redraws the grid through
                // propertyChanged.
                this.getModel().setValue("date", SWCDateTimeUtils.addMonth(currMonth, -1));
            } else if ("btn_right".equals(key)) {
                if (currMonth == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择日期", "PaySchTplNewPreviewPlugin_0", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                this.getModel().setValue("date", SWCDateTimeUtils.addMonth(currMonth, 1));
            } else if (SWCStringUtils.equals("backtoday", key)) {
                // Today resets both the month being shown and the chosen day field, then refreshes
                // the label and the detail entry for today.
                this.getModel().setValue("date", new Date());
                this.getModel().setValue(KEY_DATEFILED, new Date());
                setWeekDayLabelValue(new Date());
                setPaySchDetailInfo(new Date());
            }

        }
    }

    /**
     * Refreshes the detail entry for a clicked day using every period of the period type, the same
     * set the calendar dots were built from.
     */
    private void setPaySchDetailInfo(Date currChooseDay) {
        Long paySchTplId = (Long) this.getView().getFormShowParameter().getCustomParam("paySchTplId");
        DynamicObject paySchTplDy = PaySchTplHelper.queryPaySchTplDy(paySchTplId);
        Object periodTypeId = this.getPeriodTypeId();
        DynamicObjectCollection periodTypePeriodDys = PaySchTplHelper.getPeriodDys(periodTypeId);
        List<DynamicObject> selPeriodDys = Lists.newArrayList(periodTypePeriodDys);
        // In point-in-time mode with "next period" preview the last period has no next period, so
        // it is dropped, matching what setPeriodSchDateMap does at load.
        if ("1".equals(paySchTplDy.getString("actdatetype")) && "1".equals(paySchTplDy.getString("selperiod"))) {
            // With no periods at all the detail entry and the label are left unchanged.
            if (periodTypePeriodDys.isEmpty()) {
                return;
            }
            selPeriodDys.remove(periodTypePeriodDys.size() - 1);
        }
        updateDetailInfo(currChooseDay, selPeriodDys, periodTypePeriodDys, paySchTplDy);
    }

    /**
     * Only the first period without a next period is named, even if several were collected.
     */
    private void showNoNextPeriodNotify(List<DynamicObject> noNextPeriods) {
        if (!noNextPeriods.isEmpty()) {
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("%s为最后的期间，无下一期间，无法按照规则预览，如仍需预览请先维护该期间的下一期间。",
                    "PaySchTplNewPreviewPlugin_11", "swc-hsas-formplugin", new Object[0]), noNextPeriods.get(0).getString("name"));
            this.getView().showTipNotification(msg);
        }
    }


    /**
     * Computes the action date ranges for each selected period and puts them into periodSchDateMap
     * under the period id. In point-in-time mode with "next period" preview, a period's task date
     * depends on the following period of the period type; a period with none is added to
     * noNextPeriods and skipped. Returns at once on an empty selection.
     */
    private void setPeriodSchDateMap(List<DynamicObject> selPeriodDys, DynamicObjectCollection periodTypePeriodDys,
                                     Map<Long, Map<Long, Map<String, Date>>> periodSchDateMap,
                                     DynamicObjectCollection paySchTplEntry, DynamicObject paySchTplDy,
                                     List<DynamicObject> noNextPeriods) {
        if (selPeriodDys.isEmpty()) {
            return;
        }
        // Map of each action's preceding actions, computed once from the template entry and reused
        // for every period.
        Map<Long, List<Long>> entryPreMap = PaySchTplHelper.getEntryPreMap(paySchTplEntry);
        // Work calendar cache: it is reloaded only when the year of the task date changes, so task
        // dates in years Y, Y, Y+1 load it twice.
        int selPayTaskDateYear = -1;
        // 工作日历
        List<Map<String, String>> workCalendar = null;
        for (DynamicObject periodDy : selPeriodDys) {
            DynamicObject nextPeriod = null;
            // 如果日期类型为时点，并预览期间为“下一期间”时
            if ("1".equals(paySchTplDy.getString("actdatetype")) && "1".equals(paySchTplDy.getString("selperiod"))) {
                // Position of the period in the period-type list, compared by id; a period that is
                // not found ends with periodIndex equal to the list size.
                int periodIndex = 0;
                for (DynamicObject periodTypePeriodDy : periodTypePeriodDys) {
                    if (periodTypePeriodDy.getLong("id") == periodDy.getLong("id")) {
                        break;
                    }
                    periodIndex++;
                }
                // The last period, or a period that is not in the list, has no next period and
                // gets no dates.
                if (periodIndex + 1 >= periodTypePeriodDys.size()) {
                    noNextPeriods.add(periodDy);
                    continue;
                }
                nextPeriod = periodTypePeriodDys.get(periodIndex + 1);
            }
            Date selPayTaskDate = PaySchTplHelper.getSelPayTaskDate(paySchTplDy, periodDy, nextPeriod);
            if (workCalendar == null || selPayTaskDateYear != SWCDateTimeUtils.getYear(selPayTaskDate)) {
                selPayTaskDateYear = SWCDateTimeUtils.getYear(selPayTaskDate);
                workCalendar = PayScheduleHelper.getWorkCalendar(paySchTplDy.getLong("workplan.id"), selPayTaskDateYear);
            }

            Map<Long, Map<String, Date>> paySchDateMap = PaySchTplHelper.getPaySchDate(paySchTplDy, selPayTaskDate, workCalendar, entryPreMap);
            periodSchDateMap.put(periodDy.getLong("id"), paySchDateMap);
        }
        if (!noNextPeriods.isEmpty()) {
            // Only the first entry of noNextPeriods is removed from the selection.
            selPeriodDys.remove(noNextPeriods.get(0));
        }

    }


    /**
     * Flattens every period's action ranges into one set of yyyy-MM-dd strings for the calendar
     * dots; duplicates from overlapping ranges collapse in the set.
     */
    private Set<String> getPaySchDateStrs(Map<Long, Map<Long, Map<String, Date>>> periodSchDateMap) {
        Set<String> paySchDates = new HashSet<String>(10);
        for (Map.Entry<Long, Map<Long, Map<String, Date>>> periodSchDateMapEntry : periodSchDateMap.entrySet()) {
            Map<Long, Map<String, Date>> paySchDateMap = periodSchDateMapEntry.getValue();
            for (Map.Entry<Long, Map<String, Date>> paySchDateMapEntry : paySchDateMap.entrySet()) {
                Long payBizActId = paySchDateMapEntry.getKey();
                // These two action ids are left out of the dots; updateListData treats the same
                // two ids apart from the other actions.
                if (1139088596750377984L == payBizActId || 1139088905400819712L == payBizActId) {
                    continue;
                }
                Map<String, Date> dateMap = paySchDateMapEntry.getValue();
                setPaySchDates(dateMap, paySchDates);
            }

        }
        return paySchDates;
    }

    /**
     * 设置日历
     *
     * @param date          指定的日期
     * @param paySchDates
     */
    private void setCalendar(Date date, Set<String> paySchDates) {

        // A null set means there is nothing to draw, and the grid keeps its previous content.
        if (paySchDates == null) {
            return;
        }

        // 将上一次选中的日期置为空
        resetPrevBgColor();
        // Clears the cached region of the previously chosen cell so the next mark does not reset a
        // cell of another month.
        getPageCache().remove("KEY_PREVREGION");

        Calendar current = Calendar.getInstance();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Field 5 is DAY_OF_MONTH and field 7 is DAY_OF_WEEK (1 for Sunday to 7 for Saturday); the
        // grid is laid out from the first of the month.
        calendar.set(5, 1);

        int weekday = calendar.get(7);
        int maxday = calendar.getActualMaximum(5);

        // Steps back weekday days; since each cell first adds one day, the first cell is the
        // Sunday on or before the 1st. Example: the 1st on a Wednesday (weekday 4) puts three
        // previous-month days in cells 0 to 2.
        calendar.add(5, 0 - weekday);

        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        SimpleDateFormat dfnyr = new SimpleDateFormat("yyyy-MM-dd");

        int index = 0;
        // Six rows of seven cells, 42 days in all, drawn into the Html controls
        // "htmlap_<row>_<column>".
        for (int i = 1; i < 7; i++) {
            for (int j = 1; j < 8; j++) {
                calendar.add(5, 1);

                Html html = (Html) this.getControl("htmlap_" + i + "_" + j);

                StringBuilder sb = new StringBuilder();

                String currDateStr = dfnyr.format(calendar.getTime());
                String currDayStr = String.valueOf(calendar.get(5));

                sb.append("<div  style=\"height: 46px;\">");
                sb.append(" <div style=\"height: 8px;\"></div>");
                sb.append("<div style=\"height: 22px;\">");
                sb.append("<div style=\"text-align:center;position: relative;top: 50%;left: 50%;transform: translate(-50%, -50%)\">");
                sb.append("<span ")
                        .append("style=\"width:22px;")
                        .append("font-size:16px;")
                        .append("height:22px;")
                        .append("color:#333333;")
                        .append("border-radius:50%;")
                        .append("display:inline-block;")
                        .append("line-height:22px;")
                        .append("text-align:center;");
                // Greys days outside the month: cells before index weekday - 1, and cells past
                // index weekday + maxday - 2. With weekday 4 and 30 days, the 1st is at index 3,
                // the 30th at index 32, and index 33 on is grey.
                if (index < weekday - 1 || index - weekday - maxday + 2 > 0) {
                    sb.append("color:#999999;");
                }
                // Today's cell gets a filled blue circle whichever month is shown.
                if (dfnyr.format(current.getTime()).equals(currDateStr)) {
                    sb.append("background:rgba(95,137,243,1);");
                    sb.append("color:#ffffff;");
                }

                sb.append("\">").append(currDayStr).append("</span>");
                sb.append("</div>");
                sb.append("</div>");
                sb.append(" <div style=\"height: 12px;text-align:center;\">");
                // A dot is drawn under each day present in the date set; the string must be
                // formatted exactly as in setBetweenDates.
                if (paySchDates.contains(YearMonthDayFormat.format(calendar.getTime()))) {
                    sb.append("<span ")
                            .append("style=\"width:8px;")
                            .append("font-size:6px;")
                            .append("height:8px;")
                            .append("line-height:12px;")
                            .append("color:#00A9FF;")
                            .append("border-radius:50%;")
                            .append("display:inline-block;")
                            .append("text-align:center;")
                            .append("background:#00A9FF;")
                            .append("\">");
                    sb.append("</span>");
                }

                sb.append("</div>");
                sb.append("</div>");

                html.setConent(sb.toString());

                index++;
            }
        }
        // 并且是本月的话顺便标记一下今天
        if (isSameMonth(date, new Date())) {
            markItemChosen(new Date());
        }

    }

    /**
     * Shows the weekday label for the chosen day and replaces the card entry with the actions
     * whose range covers that day, sorted by ascending start date.
     */
    private void updateDetailInfo(Date chooseDate, List<DynamicObject> selPeriodDys,
                                  DynamicObjectCollection periodTypePeriodDys, DynamicObject paySchTplDy) {
        setWeekDayLabelValue(chooseDate);
        List<Map<String, Object>> paySchInfoMaps = getPreGenPaySchMaps(chooseDate, selPeriodDys, periodTypePeriodDys, paySchTplDy);
        // Sorts by start date only; rows with equal start dates compare as equal and keep their
        // relative order, because List.sort is stable.
        paySchInfoMaps.sort(new Comparator<Map<String, Object>>(){
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                Date startDate1 = (Date) o1.get(KEY_STARTDATE);
                Date startDate2 = (Date) o2.get(KEY_STARTDATE);
                if(startDate1.after(startDate2)){
                    return 1;
                }
                if(startDate1.before(startDate2)){
                    return -1;
                }
                return 0;
            }
        });
        fillEntryData(paySchInfoMaps);
    }

    /**
     * Sets both the label text and the "datefield" value to the chosen day.
     */
    private void setWeekDayLabelValue(Date chooseDate) {
        Label dateLabel = (Label) this.getView().getControl(KEY_DATELABEL);
        dateLabel.setText(getDateString(chooseDate));
        this.getModel().setValue(KEY_DATEFILED, chooseDate);
    }

    /**
     * Builds one row map per period and action whose range covers chooseDate, with the period,
     * payroll group, scene, organisation and action names and the start and end dates. Unlike
     * setPeriodSchDateMap, a next period is looked up in every mode and is null when none exists.
     */
    private List<Map<String, Object>> getPreGenPaySchMaps(Date chooseDate, List<DynamicObject> selPeriodDys,
                                                          DynamicObjectCollection periodTypePeriodDys, DynamicObject paySchTplDy) {
        List<Map<String, Object>> paySchInfoMaps = new ArrayList<Map<String, Object>>(10);
        DynamicObjectCollection paySchTplEntryDyColl = paySchTplDy.getDynamicObjectCollection("entryentity");
        // Action id to action name, used to label each row.
        Map<Long, String> payBizActInfoMap = new HashMap<Long, String>(paySchTplEntryDyColl.size());
        for (DynamicObject paySchTplEntryDy : paySchTplEntryDyColl) {
            payBizActInfoMap.put(paySchTplEntryDy.getLong("paybizaction.id"), paySchTplEntryDy.getString("paybizaction.name"));
        }

        Map<Long, List<Long>> entryPreMap = PaySchTplHelper.getEntryPreMap(paySchTplEntryDyColl);
        int selPayTaskDateYear = -1;
        // 工作日历
        List<Map<String, String>> workCalendar = null;
        for (DynamicObject periodDy : selPeriodDys) {
            DynamicObject nextPeriod = null;
            int index = 0;
            // Finds the period's position with SWCObjectUtils.equals rather than by id; if it is
            // not found, index ends at the list size and nextPeriod stays null.
            for (DynamicObject periodTypePeriodDy : periodTypePeriodDys) {
                if (SWCObjectUtils.equals(periodDy, periodTypePeriodDy)) {
                    break;
                }
                index++;
            }
            if (index + 1 < periodTypePeriodDys.size()) {
                nextPeriod = periodTypePeriodDys.get(index + 1);
            }
            Date selPayTaskDate = PaySchTplHelper.getSelPayTaskDate(paySchTplDy, periodDy, nextPeriod);
            // Same year-based work calendar reuse as in setPeriodSchDateMap.
            if (workCalendar == null || selPayTaskDateYear != SWCDateTimeUtils.getYear(selPayTaskDate)) {
                selPayTaskDateYear = SWCDateTimeUtils.getYear(selPayTaskDate);
                workCalendar = PayScheduleHelper.getWorkCalendar(paySchTplDy.getLong("workplan.id"), selPayTaskDateYear);
            }
            Map<Long, Map<String, Date>> paySchDateMap = PaySchTplHelper.getPaySchDate(paySchTplDy, selPayTaskDate, workCalendar, entryPreMap);
            for (Map.Entry<Long, Map<String, Date>> entry : paySchDateMap.entrySet()) {
                Long payBizActId = entry.getKey();
                // The same two action ids excluded from the calendar dots are left out of the day
                // detail.
                if (1139088905400819712L == payBizActId || 1139088596750377984L == payBizActId) {
                    continue;
                }
                Map<String, Date> dateMap = entry.getValue();

                Date startDate = dateMap.get("startDate");
                Date endDate = dateMap.get("endDate");
                // 判断日期是否超过结束，若超过则不显示
                SimpleDateFormat NYRFormate = new SimpleDateFormat("yyyy-MM-dd");
                String chooseDateStr = NYRFormate.format(chooseDate);
                // A row is kept when chooseDate lies within the range to the millisecond, or falls
                // on the same calendar day as the start or end; for example a chosen time of noon
                // still matches an end date at midnight of that day.
                if (!chooseDate.after(endDate) && !chooseDate.before(startDate)
                        || chooseDateStr.equals(NYRFormate.format(startDate)) || chooseDateStr.equals(NYRFormate.format(endDate))) {
                    Map<String, Object> paySchInfoMap = new HashMap<String, Object>(16);
                    paySchInfoMap.put("calperiod.name", periodDy.getString("name"));
                    paySchInfoMap.put("payrollgrp.name", paySchTplDy.getString("payrollgrp.name"));
                    paySchInfoMap.put("payrollscene.name", paySchTplDy.getString("payrollscene.name"));
                    paySchInfoMap.put("org.name", paySchTplDy.getString("org.name"));
                    paySchInfoMap.put("name", payBizActInfoMap.get(payBizActId));
                    paySchInfoMap.put(KEY_ENDDATE, endDate);
                    paySchInfoMap.put(KEY_STARTDATE, startDate);
                    paySchInfoMaps.add(paySchInfoMap);
                }
            }

        }
        return paySchInfoMaps;

    }
    

    /**
     * Replaces the card entry rows with the given maps; the entry is cleared first, so a null or
     * empty list leaves it empty.
     */
    private void fillEntryData(List<Map<String, Object>> paySchInfoMaps) {
        this.getModel().deleteEntryData(ENTRY);

        if (paySchInfoMaps == null || paySchInfoMaps.isEmpty()) {
            return;
        }
        // Field names are added in the same order as the values in each addRow array below; the
        // two must stay aligned.
        TableValueSetter vs = new TableValueSetter(new String[0]);

        vs.addField(PAY_SCHEDULE_NAME, new Object[0]);
        vs.addField(CAL_PERIOD_NAME, new Object[0]);
        vs.addField(PAY_ROLLGRP_NAME, new Object[0]);
        vs.addField(PAYROLLSCENE_NAME, new Object[0]);
        vs.addField(ORG_NAME, new Object[0]);
        vs.addField(START_DATE, new Object[0]);
        vs.addField(END_DATE, new Object[0]);
        for (Map<String, Object> paySchedule : paySchInfoMaps) {

            vs.addRow(new Object[]{paySchedule.get("name"), paySchedule.get("calperiod.name"),
                    paySchedule.get("payrollgrp.name"), paySchedule.get("payrollscene.name"),
                    paySchedule.get("org.name"), paySchedule.get(KEY_STARTDATE),
                    paySchedule.get(KEY_ENDDATE)});
        }

        AbstractFormDataModel mdl = (AbstractFormDataModel) this.getModel();
        // All rows are created in one batch instead of one setValue call per cell.
        mdl.batchCreateNewEntryRow(ENTRY, vs);
    }


    /**
     * Builds the calendar mode: caches the date set, draws the current month, fills the detail
     * entry for today and shows the panel only when there are periods to preview.
     */
    private void initCalendarModePage(List<DynamicObject> selPeriodDys, DynamicObjectCollection periodTypePeriodDys,
                                      Map<Long, Map<Long, Map<String, Date>>> periodSchDateMap, DynamicObject paySchTplDy) {

        Set<String> paySchDates = getPaySchDateStrs(periodSchDateMap);
        // Stored so that the "date" case of propertyChanged can redraw other months without
        // recomputing any schedule.
        this.getPageCache().put(PAY_SCH_DATES_CACHE, SerializationUtils.toJsonString(paySchDates));
        setCalendar(new Date(), paySchDates);
        updateDetailInfo(new Date(), selPeriodDys, periodTypePeriodDys, paySchTplDy);
        if (selPeriodDys.isEmpty()) {
            this.getView().setVisible(false, KEY_CALENDARFLEXPANELAP);
        } else {
            this.getView().setVisible(true, KEY_CALENDARFLEXPANELAP);
        }
    }

    /**
     * Fills the list box with the selected periods and shows the first period's action dates; the
     * panel is hidden when there are no periods or no computed dates.
     */
    private void initListModePage(List<DynamicObject> selPeriodDys,
                                  Map<Long, Map<Long, Map<String, Date>>> periodSchDateMap, DynamicObjectCollection payBizProcEntry, String paySchTplNumber) {
        Listbox listboxap = this.getControl(KEY_LISTBOXAP);
        listboxap.addItems(null);
        if (selPeriodDys.size() > 0 && periodSchDateMap.size() > 0) {
            List<ListboxItem> listboxItems = new ArrayList<ListboxItem>(selPeriodDys.size());
            for (DynamicObject periodDy : selPeriodDys) {
                ListboxItem listboxItem = new ListboxItem();
                // The item id is the period id, which listboxClick parses back into a long.
                listboxItem.setId(periodDy.getString("id"));
                listboxItem.setContent(periodDy.getString("name"));
                listboxItems.add(listboxItem);
            }
            listboxap.addItems(listboxItems);
            String periodId = selPeriodDys.get(0).getString("id");
            listboxap.activeItem(periodId);
            // The first period's entry must be in periodSchDateMap, since updateListData reads
            // from the map it is given.
            updateListData(periodSchDateMap.get(Long.valueOf(periodId)), payBizProcEntry, paySchTplNumber);
            this.getView().setVisible(true, KEY_LISTFLEXPANELAP);
        } else {
            this.getView().setVisible(false, KEY_LISTFLEXPANELAP);
        }

    }


    /**
     * Writes the flow start and end dates and rebuilds entryentity with one row per template
     * entry, in template order. The map must hold the two special action ids and every action id
     * in payBizProcEntry, because their values are read without a null check. The paySchNumber
     * argument is not read here.
     */
    private void updateListData(Map<Long, Map<String, Date>> paySchDateMap, DynamicObjectCollection payBizProcEntry, String paySchNumber) {
        Map<String, Date> endInfoMap = paySchDateMap.get(1139088905400819712L);
        Map<String, Date> startInfoMap = paySchDateMap.get(1139088596750377984L);
        // The flow end is the start date of action 1139088905400819712L minus one day, and the
        // flow start is the start date of action 1139088596750377984L plus one day. For example a
        // start date on the 10th gives a flow start on the 11th.
        Date procEndTime = SWCDateTimeUtils.addDay(endInfoMap.get("startDate"), -1);
        Date procStartTime = SWCDateTimeUtils.addDay(startInfoMap.get("startDate"), 1);

        this.getView().getModel().setValue(KEY_PROCSTARTDATE, procStartTime);
        this.getView().getModel().setValue(KEY_PROCENDDATE, procEndTime);

        // Old rows are removed so that switching periods does not add rows to those of the
        // previous period.
        this.getModel().deleteEntryData("entryentity");

        for (DynamicObject dyObj : payBizProcEntry) {
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            long payBizActionId = dyObj.getLong("paybizaction.id");
            Map<String, Date> stringDateMap = paySchDateMap.get(payBizActionId);
            this.getModel().setValue(KEY_PAYBIZACTION, payBizActionId, newEntryRow);
            this.getModel().setValue(KEY_STARTDATE, stringDateMap.get("startDate"), newEntryRow);
            this.getModel().setValue(KEY_ENDDATE, stringDateMap.get("endDate"), newEntryRow);
            this.getModel().setValue(KEY_PREPAYBIZACTION, dyObj.getDynamicObjectCollection("prepaybizaction"), newEntryRow);
            // The two special actions show only one bound: the first shows the flow start with no
            // end date, the second shows the flow end with no start date, replacing the values set
            // just above.
            if (payBizActionId == 1139088596750377984L) {
                this.getModel().setValue(KEY_STARTDATE, procStartTime, newEntryRow);
                this.getModel().setValue(KEY_ENDDATE, null, newEntryRow);
            } else if (payBizActionId == 1139088905400819712L) {
                this.getModel().setValue(KEY_STARTDATE, null, newEntryRow);
                this.getModel().setValue(KEY_ENDDATE, procEndTime, newEntryRow);
            }
        }

    }

    /**
     * Maps Calendar.DAY_OF_WEEK (1 Sunday to 7 Saturday) to a localized weekday name; any other
     * value gives an empty string.
     */
    private String getDateString(Date chooseDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(chooseDate);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String dayOfWeekStr = "";
        switch (dayOfWeek) {
            case 1:
                dayOfWeekStr = ResManager.loadKDString("周日", "PaySchTplNewPreviewPlugin_1", "swc-hsas-formplugin", new Object[0]);
                break;
            case 2:
                dayOfWeekStr = ResManager.loadKDString("周一", "PaySchTplNewPreviewPlugin_2", "swc-hsas-formplugin", new Object[0]);
                break;
            case 3:
                dayOfWeekStr = ResManager.loadKDString("周二", "PaySchTplNewPreviewPlugin_3", "swc-hsas-formplugin", new Object[0]);
                break;
            case 4:
                dayOfWeekStr = ResManager.loadKDString("周三", "PaySchTplNewPreviewPlugin_4", "swc-hsas-formplugin", new Object[0]);
                break;
            case 5:
                dayOfWeekStr = ResManager.loadKDString("周四", "PaySchTplNewPreviewPlugin_5", "swc-hsas-formplugin", new Object[0]);
                break;
            case 6:
                dayOfWeekStr = ResManager.loadKDString("周五", "PaySchTplNewPreviewPlugin_6", "swc-hsas-formplugin", new Object[0]);
                break;
            case 7:
                dayOfWeekStr = ResManager.loadKDString("周六", "PaySchTplNewPreviewPlugin_7", "swc-hsas-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return dayOfWeekStr;
    }


    /**
     * Converts the multi-select rows into new hsbs_calperiod objects that carry only id, name,
     * startdate and enddate, with masterid as the id; an empty or null collection gives an empty
     * list.
     */
    private List<DynamicObject> getPeriodDysFromMulDyColl(DynamicObjectCollection dyColl) {
        if (dyColl == null || dyColl.isEmpty()) {
            return new ArrayList<DynamicObject>();
        }
        List<DynamicObject> periodDys = new ArrayList<DynamicObject>(dyColl.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        for (DynamicObject dyObj : dyColl) {
            // Each multi-select row holds the selected period under "fbasedataid".
            DynamicObject periodDy = dyObj.getDynamicObject("fbasedataid");
            DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
            // 以期间的masterid作为id
            dynamicObject.set("id", periodDy.getLong("masterid"));
            dynamicObject.set("name", periodDy.getString("name"));
            dynamicObject.set("startdate", periodDy.getDate("startdate"));
            dynamicObject.set("enddate", periodDy.getDate("enddate"));
            periodDys.add(dynamicObject);
        }
        return periodDys;
    }


    /**
     * Adds every day of one action's range to the set, reading the "startDate" and "endDate" keys
     * that getPaySchDate fills.
     */
    private void setPaySchDates(Map<String, Date> paySchDateMap, Set<String> paySchDates) {
        Date startDate = paySchDateMap.get("startDate");
        Date endDate = paySchDateMap.get("endDate");
        setBetweenDates(startDate, endDate, paySchDates);
    }

    /**
     * Adds each day from fromDate to toDate, both included, as a yyyy-MM-dd string; for example a
     * range from the 3rd to the 5th adds three strings, and an end before the start adds none.
     */
    private void setBetweenDates(Date fromDate, Date toDate, Set<String> stamps) {

        // The comparison includes the time of day, so when toDate's time is earlier than
        // fromDate's, its day is not added.
        while (fromDate.getTime() <= toDate.getTime()) {
            stamps.add(YearMonthDayFormat.format(fromDate));
            fromDate = SWCDateTimeUtils.addDay(fromDate, 1);
        }
    }


    /**
     * The period type comes from the custom parameters of the opened form; it filters the period
     * F7 and selects the periods that are previewed.
     */
    private Object getPeriodTypeId() {
        return this.getView().getFormShowParameter().getCustomParam("periodTypeId");
    }
}
