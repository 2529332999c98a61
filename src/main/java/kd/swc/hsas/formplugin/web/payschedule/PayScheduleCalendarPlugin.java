/*
 * Drives a month calendar of pay schedules: a 6-by-7 grid of clickable cells, each an HTML block
 * with the day number and a dot coloured by the day's highest-order schedule status, plus an entry
 * grid listing the chosen day's schedules. Schedules matching the filter fields become PaySchedule
 * objects keyed by "yyyy-MM-dd" and are kept as JSON in the page cache, which setCalendar,
 * fillEntryData and the status-mark callback all read. Changing the date field redraws the grid,
 * and clicking a cell fills the list and highlights that cell. The status-mark operation opens a
 * modal form whose returned statuses are written into the cache before a redraw.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.KDDateUtils;
import kd.swc.hsas.business.cal.service.WorkCalendarLoadService;
import kd.swc.hsas.business.payschedule.PaySchTplHelper;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsas.common.vo.PaySchedule;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.MultiLangEnumBridge;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 
 * Description: 薪资日程管理日历视图
 *
 */
public class PayScheduleCalendarPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(PayScheduleCalendarPlugin.class);
    /**
     * Both bounds are exclusive in the loops, so rows 1 to 6 and columns 1 to 7 give the 42 cells,
     * named flex_i_j for click targets and htmlap_i_j for their HTML content.
     */
    private static final int ROW = 7;
    private static final int COL = 8;
    /**
     * Date field whose month the grid shows; getDay, isSameMonth and nextMonth read it to map
     * cells to dates.
     */
    private static final String TIME_KEY = "datefield";
    /**
     * The day the user selected, which closedCallBack redraws around.
     */
    private static final String CHOOSE_DATE = "choosedate";

    private static final String KEY_OPENFILTERAP = "openfilterap";
    private static final String KEY_CLOSEFILTERAP = "closefilterap";
    private static final String KEY_FILTERCONTENT = "filtercontent";
    private static final String KEY_WEEKDAY = "weekday";
    private static final String KEY_SELECTEDORGAP = "selectedorgap";
    private static final String KEY_SELECTEDGROUPAP = "selectedgroupap";
    private static final String KEY_SELECTEDSCENEAP = "selectedsceneap";
    private static final String KEY_SELECTEDPERIODAP = "selectedperiodap";
    private static final String KEY_SELECTEDORG = "selectedorg";
    private static final String KEY_SELECTEDGROUP = "selectedgroup";
    private static final String KEY_SELECTEDSCENE = "selectedscene";
    private static final String KEY_SELECTEDPERIOD = "selectedperiod";
    // 控制筛选条件显示输入的容器
    private static final String KEY_filterflex = "filterflex";
    // 关闭四个筛选条件显示的容器
    private static final String KEY_CLOSEORGFILTER = "closeorgfilter";
    private static final String KEY_CLOSEGROUPFILTER = "closegroupfilter";
    private static final String KEY_CLOSESCENEFILTER = "closescenefilter";
    private static final String KEY_CLOSEPERIODFILTER = "closeperiodfilter";

    /**
     * Page-cache key holding the highlighted cell as a JSON int array {row, column};
     * resetPrevBgColor clears that cell and nextMonth steps from its date.
     */
    private static final String KEY_PREVREGION = "KEY_PREVREGION";
    private static final String BTN_PREV = "prevbtn";
    private static final String BTN_NEXT = "nextbtn";
    private static final String BTN_SELECT = "select";
    private static final String BTN_RESET = "reset";
    private static final String BTN_BACK_TODAY = "backtoday";
    private static final String BTN_MONTH = "month";
    private static final String BTN_YEAR = "year";
    /**
     * Background given to the selected cell by markItemChosen.
     */
    private static final String BG_BLUE = "#F2F9FF";
    private static final String LINE_SP = "&#10";

    /**
     * Entry grid that fillEntryData rebuilds with the chosen day's schedules.
     */
    private static final String ENTRY = "entryentity";
    private static final String PAYROLLSCENE = "payrollscene";
    private static final String CAL_PERIOD = "calperiod";
    private static final String PAY_ROLL_GRP = "payrollgrp";
    /**
     * Field passed as the scheme selector to PaySchTplHelper.groupPaySchByDate; the reset button
     * puts "all" back.
     */
    private static final String SELECT_SCHEME = "selectscheme";

    private static final String PAY_SCHEDULE = "payschedule";
    private static final String PAY_SCHEDULE_NAME = "payschedulename";
    private static final String CAL_PERIOD_NAME = "calperiodname";
    private static final String PAY_SCHEDULE_STATUS = "payschedulestatus";
    private static final String PAY_SCHEDULE_STATUS_ENUM = "payschedulestatusenum";
    private static final String ORG_NAME = "orgname";
    private static final String PAY_ROLLGRP_NAME = "payrollgrpname";
    private static final String PAYROLLSCENE_NAME = "payrollscenename";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";

    /**
     * Page-cache key for the JSON map from "yyyy-MM-dd" to that day's PaySchedule list;
     * putPageCache and closedCallBack write it, and drawing, entry filling and status updates read
     * it.
     */
    private static final String GROUP_PAY_SCH_BY_DATE_CHAHE_KEY = "groupPaySchByDateMap";
    /**
     * Operation key whose beforeDoOperation handling opens the status-mark form.
     */
    private static final String OP_DONOTHING_CHANGESTATUS = "donothing_changestatus";
    /**
     * Action id that routes the status-mark modal's close back to closedCallBack.
     */
    private static final String CALLBACKID_STATUSMARK = "callbackid_statusmark";

    private static final String KEY_PAYSCHEDULE = "payschedule";
    // 工作日状态
    private static final String KEY_WORKSTATUS_WORK = "1";
    // 休假日状态
    private static final String KEY_WORKSTATUS_HOLIDAY = "2";

    // 周几（1-7）对应的多语言名称
    private static Map<Integer, MultiLangEnumBridge> weekLangMap = new HashMap<>(7);

    /**
     * Each construction puts the same seven entries into the static map shared by all instances,
     * keyed Monday 1 to Sunday 7 as getWeekDay(Date) returns, so setWeekDayLabelValue finds a name
     * for any day.
     */
    public PayScheduleCalendarPlugin() {
        weekLangMap.put(1, new MultiLangEnumBridge("周一", "PaySchedulePlatformPlugin_0", "swc-hsas-formplugin"));
        weekLangMap.put(2, new MultiLangEnumBridge("周二", "PaySchedulePlatformPlugin_1", "swc-hsas-formplugin"));
        weekLangMap.put(3, new MultiLangEnumBridge("周三", "PaySchedulePlatformPlugin_2", "swc-hsas-formplugin"));
        weekLangMap.put(4, new MultiLangEnumBridge("周四", "PaySchedulePlatformPlugin_3", "swc-hsas-formplugin"));
        weekLangMap.put(5, new MultiLangEnumBridge("周五", "PaySchedulePlatformPlugin_4", "swc-hsas-formplugin"));
        weekLangMap.put(6, new MultiLangEnumBridge("周六", "PaySchedulePlatformPlugin_5", "swc-hsas-formplugin"));
        weekLangMap.put(7, new MultiLangEnumBridge("周日", "PaySchedulePlatformPlugin_6", "swc-hsas-formplugin"));
    }

    /**
     * Hides the filter area when the opener passed isCalPlatform true; a missing parameter counts
     * as false.
     */
    @Override
    public void afterBindData(EventObject e) {
        Boolean isCalPlatform = (Boolean) getView().getFormShowParameter().getCustomParam("isCalPlatform");
        // 如果是薪酬计算平台打开的日历，隐藏筛选条件区域
        if (null != isCalPlatform && isCalPlatform) {
            getView().setVisible(Boolean.FALSE, KEY_filterflex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Boolean isCalPlatform = (Boolean) getView().getFormShowParameter().getCustomParam("isCalPlatform");
        // 如果是薪酬计算平台打开的日历，默认选中指定的方案和核算范围
        if (null != isCalPlatform && isCalPlatform) {
            // In platform mode the parent view's data supplies payroll group, scene and period; a
            // period id of 0 means none is set, so the multi-select period field stays empty.
            DynamicObject parentModel = getView().getParentView().getModel().getDataEntity();
            // Set in the order group, scene, period because propertyChanged's group branch clears
            // scene and period, and its scene branch clears period.
            getModel().setValue(PAY_ROLL_GRP, parentModel.getLong("payrollgroup.id"));
            getModel().setValue(PAYROLLSCENE, parentModel.getLong("payrollscene.id"));
            if (parentModel.getLong("calperiod.id") != 0) {
                getModel().setValue(CAL_PERIOD, new Long[] {parentModel.getLong("calperiod.id")});
            }
        }
        initCalendarTitle();
        // On a new form the page cache is empty, so this queries the database with the filters
        // just set and caches the result.
        Map<String, List<PaySchedule>> groupPaySchByDate = getGroupPaySchByDate();
        // 画日历
        Date currentDate = new Date();
        setCalendar(currentDate, groupPaySchByDate);
        // 默认情况|不选择任何方案，核算范围，核算方案
        getView().setEnable(Boolean.FALSE, new String[] {PAYROLLSCENE, CAL_PERIOD});
        getModel().setValue(CHOOSE_DATE, currentDate);
        // 日程选中默认是今天
        setWeekDayLabelValue(currentDate);
        // 筛选条件默认是隐藏的
        getView().setVisible(Boolean.FALSE, new String[] {KEY_CLOSEFILTERAP, KEY_FILTERCONTENT, KEY_SELECTEDGROUPAP,
            KEY_SELECTEDSCENEAP, KEY_SELECTEDORGAP, KEY_SELECTEDPERIODAP});
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers clicks for all 42 calendar containers and for the toolbar and filter-tag
        // buttons, and makes this plugin the F7 listener of the period, scene, payroll group and
        // org fields so beforeF7Select can narrow their lists.
        super.registerListener(e);
        // 找到容器 添加点击事件
        for (int i = 1; i < ROW; i++) {
            for (int j = 1; j < COL; j++) {
                Container flex = this.getControl("flex_" + i + "_" + j);
                flex.addClickListener(this);
            }
        }
        addClickListeners(new String[] {BTN_YEAR, BTN_PREV, BTN_NEXT, BTN_SELECT, BTN_RESET, BTN_BACK_TODAY, BTN_MONTH,
            KEY_CLOSEFILTERAP, KEY_OPENFILTERAP, KEY_CLOSEGROUPFILTER, KEY_CLOSEORGFILTER, KEY_CLOSEPERIODFILTER,
            KEY_CLOSESCENEFILTER});

        BasedataEdit frequency = this.getView().getControl(CAL_PERIOD);
        frequency.addBeforeF7SelectListener(this);

        BasedataEdit payrollScene = this.getView().getControl(PAYROLLSCENE);
        payrollScene.addBeforeF7SelectListener(this);

        BasedataEdit payrollgrp = this.getView().getControl(PAY_ROLL_GRP);
        payrollgrp.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For the status-mark operation, checks the permission, reads the schedule id of the
        // current entry row and opens the mark form. Only the permission failure cancels the
        // operation; a missing schedule or an overdue-finished one shows a tip and skips the form.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 控制状态标记按钮权限
        if (OP_DONOTHING_CHANGESTATUS.equals(operateKey)) {
            boolean isHasPerm =
                SWCPermissionServiceHelper.hasPerm("hsas", "hsas_payschedule", "1UZC/H005XC6");
            if (!isHasPerm) {
                args.setCancel(true);
                getView().showErrorNotification(
                    ResManager.loadKDString("您没有“薪资日程”的“状态标记”权限。", "PayScheduleCalendarPlugin_1", "swc-hsas-formplugin"));
                return;
            }

            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
            // The id is handled only when the field holds a String; any other value skips the rest
            // without a message.
            Object payScheduleStr = getModel().getValue(KEY_PAYSCHEDULE, entryCurrentRowIndex);
            if (payScheduleStr instanceof String) {
                String payScheduleId = (String)payScheduleStr;
                // 查出数据库中最新的schedulestatus
                SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
                // A non-numeric id string makes Long.parseLong throw NumberFormatException here.
                QFilter qFilter = new QFilter("id", "=", Long.parseLong(payScheduleId));
                DynamicObject payScheduleDy = paySchHelper.queryOne("schedulestatus", qFilter.toArray());
                if (payScheduleDy == null) {
                    getView().showTipNotification(
                        ResManager.loadKDString("薪资日程数据丢失。", "PayScheduleStatusMarkPlugin_0", "swc-hsas-formplugin"));
                    return;
                }
                String scheduleStatus = payScheduleDy.getString("schedulestatus");
                // 逾期完成的日程，不允许标记。
                if (PayScheduleStatusEnum.OVERDUE_FINISHED.getCode().equals(scheduleStatus)) {
                    getView().showTipNotification(ResManager.loadKDString("状态为“逾期完成”的日程，不允许标记。",
                        "PayScheduleCalendarPlugin_0", "swc-hsas-formplugin"));
                    return;
                }
                // Reached only for a schedule that exists and is not overdue-finished.
                showStatusMark(payScheduleId);
            }
        }
    }

    /**
     * F7选择前按权限过滤可选数据
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Scene, payroll group and org first need the schedule permission; without it an
        // always-false filter 1 != 1 empties the list. Where the user lacks rights over all orgs,
        // those lists are further cut to the permitted orgs.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Fixed permission-item id passed to every check below.
        String pkId = "47150e89000000ac";
        boolean isHasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
            "hsas_payschedule", pkId);
        // The period case does not consult isHasPerm; its list is narrowed only by the chosen
        // scene's period type.
        switch (fieldKey) {
            // 期间：根据选择的核算场景的期间类型过滤
            case CAL_PERIOD:
                ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                    .setQFilters(buildCalPeriodTypeFilters());
                break;
            case PAYROLLSCENE:
                if (!isHasPerm) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("1", "!=", 1));
                    return;
                }
                // 获取当前选择的薪资核算组
                DynamicObject payRollGrp = (DynamicObject)getModel().getValue(PAY_ROLL_GRP);
                // Scene becomes selectable only after a group is chosen (see propertyChanged), so
                // a group is expected here; the list is limited to the scenes listed in that
                // group's payrollsceneentry rows.
                DynamicObjectCollection payrollSceneEntry = payRollGrp.getDynamicObjectCollection("payrollsceneentry");
                List<Long> payrollSceneIds = new ArrayList<>(payrollSceneEntry.size());
                payrollSceneEntry
                    .forEach(entryObj -> payrollSceneIds.add(entryObj.getLong("payrollscene.id")));
                List<QFilter> ruleQFilters = new ArrayList<>(10);
                ruleQFilters.add(new QFilter("id", "in", payrollSceneIds));
                ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                    .setQFilters(ruleQFilters);
                QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                    "/UHMBBGZQ65X", "hsas_payschedule", "payrollscene", pkId);
                // A null data rule means no extra rule is added for the scene property.
                if (dataRuleForBdProp != null) {
                    beforeF7SelectEvent.addCustomQFilter(dataRuleForBdProp);
                }
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
                    "hsas_payschedule", pkId);
                // The org filter is added only when the user does not have rights over all orgs.
                if (!permOrgs.hasAllOrgPerm()) {
                    QFilter orgFilter = new QFilter("org", "in", permOrgs.getHasPermOrgs());
                    beforeF7SelectEvent.addCustomQFilter(orgFilter);
                }
                break;
            case PAY_ROLL_GRP:
                if (!isHasPerm) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("1", "!=", 1));
                    return;
                }
                // 对于薪资核算组要进行数据权限过滤。
                QFilter dataRuleForBdProp1 =
                    SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                        "hsas_payschedule", "payrollgrp", pkId);
                // Same data-rule handling as for scene, here for the payrollgrp property.
                if (dataRuleForBdProp1 != null) {
                    beforeF7SelectEvent.addCustomQFilter(dataRuleForBdProp1);
                }
                HasPermOrgResult permOrgs1 = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
                    "hsas_payschedule", pkId);
                if (!permOrgs1.hasAllOrgPerm()) {
                    QFilter orgFilter = new QFilter("org", "in", permOrgs1.getHasPermOrgs());
                    beforeF7SelectEvent.addCustomQFilter(orgFilter);
                }
                break;
            case "org":
                if (!isHasPerm) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("1", "!=", 1));
                    return;
                }
                // 组织管控
                HasPermOrgResult permOrgs2 = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
                    "hsas_payschedule", pkId);
                // For the org list itself the permitted ids filter on id, not on an org field.
                if (!permOrgs2.hasAllOrgPerm()) {
                    List<QFilter> orgQFilters = new ArrayList<>(10);
                    orgQFilters.add(new QFilter("id", "in", permOrgs2.getHasPermOrgs()));
                    ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                        .setQFilters(orgQFilters);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 字段改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps the calendar and filter tags in step with field edits; group and scene changes
        // cascade by clearing the fields below them, and those clears fire their own branches.
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (key) {
            case TIME_KEY:
                Object dateValue = getModel().getValue(TIME_KEY);
                if (dateValue != null) {
                    Date dateField = (Date)dateValue;
                    // 画日历
                    Map<String, List<PaySchedule>> groupPaySchByDates = getGroupPaySchByDate();
                    // A date change redraws from the cache, so the grid keeps the last search's
                    // filters even after filter fields change.
                    setCalendar(dateField, groupPaySchByDates);
                    getModel().setValue(CHOOSE_DATE, dateField);
                    setWeekDayLabelValue(dateField);
                } else {
                    // 设置回去
                    getModel().beginInit();
                    // A cleared date would leave nothing to draw, so the old value is put back
                    // inside beginInit/endInit, which keeps this restore from firing
                    // propertyChanged again.
                    for (ChangeData changeData : changeSet) {
                        getModel().setValue(TIME_KEY, changeData.getOldValue());
                    }
                    getModel().endInit();
                }
                break;
            // 选择薪资核算组，组织自动带出，核算场景可选
            case PAY_ROLL_GRP:
                // A null group disables scene and period; otherwise the group's org is copied into
                // the org field, which fires the org branch and shows its tag, and scene becomes
                // selectable.
                DynamicObject payRollGrp = (DynamicObject)changeSet[0].getNewValue();
                // 组织带出
                if (payRollGrp == null) {
                    getView().setEnable(Boolean.FALSE, new String[] {PAYROLLSCENE, CAL_PERIOD});
                } else {
                    getModel().setValue("org", payRollGrp.get("org"));
                    getView().setEnable(Boolean.TRUE, new String[] {PAYROLLSCENE});
                }
                // Cleared in both cases so a scene or period picked for another group never stays
                // with the new one.
                getModel().setValue(PAYROLLSCENE, null);
                getModel().setValue(CAL_PERIOD, null);
                // 筛选条件文本显示
                setFilterContent(KEY_SELECTEDGROUPAP, KEY_SELECTEDGROUP, payRollGrp != null ? payRollGrp.getString("name") : null);
                break;
            // 选择核算场景，期间可选
            case PAYROLLSCENE:
                DynamicObject rule = (DynamicObject)changeSet[0].getNewValue();
                if (rule == null) {
                    getView().setEnable(Boolean.FALSE, new String[] {CAL_PERIOD});
                } else {
                    getView().setEnable(Boolean.TRUE, new String[] {CAL_PERIOD});
                }
                // Any scene change clears the periods because the period list depends on the
                // scene's period type.
                getModel().setValue(CAL_PERIOD, null);
                // 筛选条件文本显示
                setFilterContent(KEY_SELECTEDSCENEAP, KEY_SELECTEDSCENE, rule != null ? rule.getString("name") : null);
                break;
            case "org":
                DynamicObject org = (DynamicObject)changeSet[0].getNewValue();
                // 筛选条件文本显示
                setFilterContent(KEY_SELECTEDORGAP, KEY_SELECTEDORG, org != null ? org.getString("name") : null);
                break;
            case CAL_PERIOD:
                DynamicObjectCollection periods = (DynamicObjectCollection)changeSet[0].getNewValue();
                // 筛选条件文本显示
                if (periods != null) {
                    // Each selected row wraps the period in fbasedataid; names are joined with
                    // commas, so names A and B show as "A,B".
                    List<String> nameList =
                        periods.stream().map(o -> o.getDynamicObject("fbasedataid").getString("name"))
                            .collect(Collectors.toList());
                    setFilterContent(KEY_SELECTEDPERIODAP, KEY_SELECTEDPERIOD, String.join(",", nameList));
                } else {
                    setFilterContent(KEY_SELECTEDPERIODAP, KEY_SELECTEDPERIOD, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        // Handles the back-to-today button, grid cells and toolbar or filter-tag buttons; sources
        // that are not Control instances are ignored.
        super.click(evt);
        Object source = evt.getSource();
        IDataModel model = this.getModel();
        if (source instanceof Control) {
            String key = ((Control)source).getKey();
            if (SWCStringUtils.equals(BTN_BACK_TODAY, key)) {
                // Setting the date field redraws the grid through propertyChanged; chosen date and
                // weekday label are then set to today as well.
                model.setValue(TIME_KEY, new Date());
                model.setValue(CHOOSE_DATE, new Date());
                setWeekDayLabelValue(new Date());
                return;
            }
            // 日历的每一项
            if (key.startsWith("flex_")) {
                // 点击的是日历的每一格
                String[] region = key.replace("flex_", "").split("_");
                // A key such as flex_3_5 splits into row 3, column 5; keys of any other shape are
                // ignored.
                if (region.length == 2) {
                    Date currChooseDay = getDay(Integer.parseInt(region[0]), Integer.parseInt(region[1]));
                    // 如果不是当前日期所在的月份
                    if (!isSameMonth(currChooseDay)) {
                        // A grey day from a neighbouring month switches the grid to that month
                        // instead of selecting it; the date-field branch of propertyChanged then
                        // redraws and selects that day.
                        model.setValue(TIME_KEY, currChooseDay);
                        return;
                    }
                    // Within the displayed month no redraw is needed; only the chosen date, label,
                    // entry list and highlight change.
                    model.setValue(CHOOSE_DATE, currChooseDay);
                    setWeekDayLabelValue(currChooseDay);
                    fillEntryData(currChooseDay);
                    markItemChosen(currChooseDay);
                }
            } else {
                // Date of the displayed month, used by the previous and next buttons and by
                // search.
                Date currDate = (Date)model.getValue(TIME_KEY);
                switch (key) {
                    case BTN_PREV:
                        // -1 and 1 move one month back or forward.
                        nextMonth(currDate, -1);
                        break;
                    case BTN_NEXT:
                        nextMonth(currDate, 1);
                        break;
                    case BTN_MONTH:
                        // Clicking one of the month or year buttons clears the other button's
                        // custom style.
                        Button yearBtn = (Button)getControl("year");
                        yearBtn.setCustomeStyles("");
                        break;
                    case BTN_YEAR:
                        Button monthBtn = (Button)getControl("month");
                        monthBtn.setCustomeStyles("");
                        break;
                    // 选择薪酬方案后点击 查询，将所有日期的日程标识出来
                    case BTN_SELECT:
                        // 获取需要标记日历的所有薪资日程
                        Map<String, List<PaySchedule>> payScheduleGroupByDates = queryPaySchedule();
                        // 画日历
                        setCalendar((Date)model.getValue(TIME_KEY), payScheduleGroupByDates);
                        // Search re-queries the database and replaces the cache, so filter edits
                        // reach the grid here or when the cache is empty; the chosen date becomes
                        // the displayed month's date while the label shows today's weekday.
                        model.setValue(CHOOSE_DATE, currDate);
                        // 星期标签显示今天
                        setWeekDayLabelValue(new Date());
                        break;
                    case BTN_RESET:
                        // Each clear fires propertyChanged, which hides the matching filter tag
                        // and disables scene and period; no query or redraw happens here.
                        model.setValue(PAY_ROLL_GRP, null);
                        model.setValue(PAYROLLSCENE, null);
                        model.setValue(CAL_PERIOD, null);
                        model.setValue("org", null);
                        model.setValue(SELECT_SCHEME, "all");
                        break;
                    case KEY_OPENFILTERAP:
                        // 显示筛选条件
                        getView().setVisible(Boolean.TRUE, new String[] {KEY_CLOSEFILTERAP, KEY_FILTERCONTENT});
                        getView().setVisible(Boolean.FALSE, new String[] {KEY_OPENFILTERAP});
                        break;
                    case KEY_CLOSEFILTERAP:
                        // 隐藏筛选条件
                        getView().setVisible(Boolean.TRUE, new String[] {KEY_OPENFILTERAP});
                        getView().setVisible(Boolean.FALSE, new String[] {KEY_CLOSEFILTERAP, KEY_FILTERCONTENT});
                        break;
                    case KEY_CLOSEGROUPFILTER:
                        // 单个隐藏
                        clickCloseFilter(KEY_SELECTEDGROUPAP, PAY_ROLL_GRP);
                        break;
                    case KEY_CLOSEORGFILTER:
                        // 单个隐藏
                        clickCloseFilter(KEY_SELECTEDORGAP, "org");
                        break;
                    case KEY_CLOSESCENEFILTER:
                        // 单个隐藏
                        clickCloseFilter(KEY_SELECTEDSCENEAP, PAYROLLSCENE);
                        break;
                    case KEY_CLOSEPERIODFILTER:
                        // 单个隐藏
                        clickCloseFilter(KEY_SELECTEDPERIODAP, CAL_PERIOD);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Applies statuses returned by the status-mark form: builds an id-to-status map keeping
        // the first entry for duplicate ids, patches the cached schedules, stores the cache again
        // and redraws the chosen date's month.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // 状态标记页面关闭回调
        if (CALLBACKID_STATUSMARK.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                // Return data is expected to be a DynamicObject array; a null return skips
                // everything, including the notice.
                DynamicObject[] payScheduleDys = (DynamicObject[])returnData;
                Map<Long, String> changeSchMap = Arrays.stream(payScheduleDys)
                    .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("schedulestatus"), (v1, v2) -> v1));
                LOGGER.info("markStatusInfo{}", changeSchMap);
                String groupPaySchByDateMapJson = getPageCache().get(GROUP_PAY_SCH_BY_DATE_CHAHE_KEY);
                // pagecache中存放按日期分组后的薪资日程
                if (SWCStringUtils.isNotEmpty(groupPaySchByDateMapJson)) {
                    Map<String, List<PaySchedule>> payScheduleGroupByDates = JSON.parseObject(groupPaySchByDateMapJson,
                        new TypeReference<Map<String, List<PaySchedule>>>() {}, new Feature[0]);
                    for (Map.Entry<String, List<PaySchedule>> ListEntry : payScheduleGroupByDates.entrySet()) {
                        List<PaySchedule> paySchedules = ListEntry.getValue();
                        for (PaySchedule paySchedule : paySchedules) {
                            // Schedules absent from the returned set, or whose new status is
                            // empty, keep their cached status.
                            String changeStatus = changeSchMap.get(paySchedule.getPkValue());
                            if (SWCStringUtils.isNotEmpty(changeStatus)) {
                                // 修改pagecache中薪资日程修改后的状态
                                paySchedule.setPayScheduleStatus(changeStatus);
                            }
                        }
                    }
                    getPageCache().put(GROUP_PAY_SCH_BY_DATE_CHAHE_KEY, JSON.toJSONString(payScheduleGroupByDates));
                    // Redraws around the chosen day, which setCalendar also re-selects, so the
                    // entry grid is rebuilt with the new statuses.
                    Date chooseDate = (Date)getModel().getValue(CHOOSE_DATE);
                    // 重画日历
                    setCalendar(chooseDate, payScheduleGroupByDates);
                }
                // Shown whenever data came back, even when the cache was empty and nothing was
                // patched.
                getView()
                    .showSuccessNotification(ResManager.loadKDString("操作成功。", "PayScheduleList_0", "swc-hsas-formplugin"));
            }
        }
    }

    /**
     * Looks up the label text with getWeekDay(Date), Monday 1 to Sunday 7, so every day maps to an
     * entry of weekLangMap.
     */
    private void setWeekDayLabelValue(Date currChooseDay) {
        int weekDay = getWeekDay(currChooseDay);
        Label weekday = (Label)getControl(KEY_WEEKDAY);
        weekday.setText(weekLangMap.get(weekDay).loadKDString());
    }

    /**
     * 判断是否为周末。
     * 
     * @param date
     * @return boolean true 周六或周日，false 周一至周五
     */
    private static boolean isWeekend(Date date) {
        // Saturday 6 and Sunday 7 are the only results above 5.
        return getWeekDay(date) > 5;
    }

    /**
     * 返回周几，周一，返回1，周二返回2，以此类推
     * 
     * @param date
     * @return
     */
    private static int getWeekDay(Date date) {
        Calendar cal = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(date);
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7 whatever the first day of week is set to; minus
        // one gives Monday 1 through Saturday 6 and Sunday 0, which becomes 7. A Wednesday gives 4
        // - 1 = 3.
        int week = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (week == 0) {
            week = 7;
        }
        return week;
    }

    /**
     * Steps from the highlighted cell's date when one is stored, otherwise from currDate, and
     * writes the result to the date field, whose change redraws the grid; since setCalendar
     * re-stores a highlight each time, the stored cell is normally used.
     */
    private void nextMonth(Date currDate, int type) {
        String prevRegionStr = getPageCache().get(KEY_PREVREGION);
        if (SWCStringUtils.isNotEmpty(prevRegionStr)) {
            // The stored region is a two-element int array {row, column}.
            int[] prevRegion = SerializationUtils.fromJsonString(prevRegionStr, int[].class);
            getModel().setValue(TIME_KEY,
                SWCDateTimeUtils.addMonth(getDay(prevRegion[0], prevRegion[1]), type, true));
        } else {
            getModel().setValue(TIME_KEY, SWCDateTimeUtils.addMonth(currDate, type, true));
        }
    }

    /**
     * Writes the seven column headers labelap0 to labelap6 with the same resource keys that
     * weekLangMap uses, Monday first or Sunday first.
     */
    private void initCalendarTitle() {
        Label label0 = (Label)getControl("labelap0");
        Label label1 = (Label)getControl("labelap1");
        Label label2 = (Label)getControl("labelap2");
        Label label3 = (Label)getControl("labelap3");
        Label label4 = (Label)getControl("labelap4");
        Label label5 = (Label)getControl("labelap5");
        Label label6 = (Label)getControl("labelap6");
        // Compares the full locale, so only simplified Chinese gets Monday-first headers, as
        // getWeekDay(Calendar) does; the two must agree for the grid to line up.
        if (SWCStringUtils.equals(RequestContext.get().getLang().getLocale().toString(), Locale.SIMPLIFIED_CHINESE.toString())) {
            label0.setText(ResManager.loadKDString("周一", "PaySchedulePlatformPlugin_0", "swc-hsas-formplugin"));
            label1.setText(ResManager.loadKDString("周二", "PaySchedulePlatformPlugin_1", "swc-hsas-formplugin"));
            label2.setText(ResManager.loadKDString("周三", "PaySchedulePlatformPlugin_2", "swc-hsas-formplugin"));
            label3.setText(ResManager.loadKDString("周四", "PaySchedulePlatformPlugin_3", "swc-hsas-formplugin"));
            label4.setText(ResManager.loadKDString("周五", "PaySchedulePlatformPlugin_4", "swc-hsas-formplugin"));
            label5.setText(ResManager.loadKDString("周六", "PaySchedulePlatformPlugin_5", "swc-hsas-formplugin"));
            label6.setText(ResManager.loadKDString("周日", "PaySchedulePlatformPlugin_6", "swc-hsas-formplugin"));
        } else {
            label0.setText(ResManager.loadKDString("周日", "PaySchedulePlatformPlugin_6", "swc-hsas-formplugin"));
            label1.setText(ResManager.loadKDString("周一", "PaySchedulePlatformPlugin_0", "swc-hsas-formplugin"));
            label2.setText(ResManager.loadKDString("周二", "PaySchedulePlatformPlugin_1", "swc-hsas-formplugin"));
            label3.setText(ResManager.loadKDString("周三", "PaySchedulePlatformPlugin_2", "swc-hsas-formplugin"));
            label4.setText(ResManager.loadKDString("周四", "PaySchedulePlatformPlugin_3", "swc-hsas-formplugin"));
            label5.setText(ResManager.loadKDString("周五", "PaySchedulePlatformPlugin_4", "swc-hsas-formplugin"));
            label6.setText(ResManager.loadKDString("周六", "PaySchedulePlatformPlugin_5", "swc-hsas-formplugin"));
        }
    }

    /**
     * Draws the month holding date into the 42 cells, then fills the entry and selects date.
     * In-month days are dark on work days and red otherwise, other-month days grey, today white on
     * blue; the dot shows the highest-order status. With Monday-first headers and a 1st on
     * Wednesday, weekday is 3, the walk starts 3 days before the 1st, cell 1_1 is the Monday two
     * days before it and the 1st lands on index 2.
     */
    private void setCalendar(Date date, Map<String, List<PaySchedule>> groupPaySchByDate) {
        // 清除标记
        resetPrevBgColor();
        // The old highlight was cleared just above, so the key is dropped and markItemChosen
        // writes the new one at the end.
        getPageCache().remove(KEY_PREVREGION);
        Calendar current = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        calendar.setTime(date);
        // Moving to the 1st makes weekday and maxDay describe the displayed month.
        calendar.set(Calendar.DATE, 1);
        int weekday = getWeekDay(calendar);
        int maxDay = calendar.getActualMaximum(Calendar.DATE);
        // Now the day before cell 1_1; each inner iteration adds one day before drawing, and
        // getCalendarMap starts its span here.
        calendar.add(Calendar.DATE, 0 - weekday);
        Map<String, String> caldendarMap = getCalendarMap(calendar);
        int index = 0;
        // 6 * 7 42天 6周
        // 画日历
        for (int i = 1; i < ROW; i++) {
            for (int j = 1; j < COL; j++) {
                calendar.add(Calendar.DATE, 1);
                Html html = (Html)getControl("htmlap_" + i + '_' + j);
                StringBuilder sb = new StringBuilder();
                // Cell dates are formatted yyyy-MM-dd, the format used for both the schedule map
                // and the work-status map lookups.
                String currDateStr = SWCDateTimeUtils.format(calendar.getTime(), "yyyy-MM-dd");
                // 当前循环号为多少日
                String currDayStr = String.valueOf(calendar.get(Calendar.DATE));
                // 获取每一天对应的薪资日程
                List<PaySchedule> paySchedules = groupPaySchByDate.get(currDateStr);
                String maxpPaySchStatus = null;
                // 取顺序最大的状态作为样式点绘制
                if (paySchedules != null) {
                    for (PaySchedule paySchedule : paySchedules) {
                        String payScheduleStatus = paySchedule.getPayScheduleStatus();
                        if (maxpPaySchStatus != null
                            && PayScheduleStatusEnum.getOrder(maxpPaySchStatus) >= PayScheduleStatusEnum.getOrder(payScheduleStatus)) {
                            continue;
                        }
                        // Keeps the first status with the largest PayScheduleStatusEnum order; a
                        // later status of equal order does not replace it.
                        maxpPaySchStatus = payScheduleStatus;
                    }
                }

                // Layout: a 30% spacer, a 40% band with the centred day number, and a 30% band for
                // the status dot.
                sb.append( "<div  style=\"height: 100%;\">");
                sb.append( " <div style=\"height: 30%;\"></div>");
                sb.append( "<div style=\"height: 40%;\">");
                sb.append(
                    "<div style=\"text-align:center;position: relative;top: 50%;left: 50%;transform: translate(-50%, -50%)\">");
                sb.append(
                    "<span style=\"width:26px;font-size:18px;height:26px;border-radius:50%;display:inline-block;line-height:26px;text-align:center;");
                // Indexes weekday - 1 through weekday + maxDay - 2 hold the month's days; with
                // weekday 3 and maxDay 31 that is 2 to 32, 31 cells. Days missing from the
                // work-status map, or a null map, count as work days.
                if (index >= weekday - 1 && (index - weekday - maxDay + 2) <= 0) {
                    // 是当前日历显示范围
                    // 工作日
                    if (caldendarMap == null || caldendarMap.get(currDateStr) == null
                        || SWCStringUtils.equals(KEY_WORKSTATUS_WORK, caldendarMap.get(currDateStr))) {
                        sb.append("color:#212121;");
                    } else {
                        // 红色表示非工作日
                        sb.append("color:#F7231E;");
                    }
                }
                // 不是日历显示范围显示淡灰色
                else {
                    sb.append("color:#B2B2B2;");
                }
                // 日历显示是日期，并且是当前时间
                if (SWCDateTimeUtils.format(current.getTime(), "yyyy-MM-dd").equals(currDateStr)) {
                    // Today's colours are appended after the colour chosen above in the same style
                    // attribute, so they take precedence.
                    sb.append("background:rgba(39,111,245,1);");
                    sb.append("color:#ffffff;");
                }
                sb.append("\">").append(currDayStr).append("</span>");
                sb.append("</div>");
                sb.append("</div>");
                sb.append( " <div style=\"height: 30%;text-align:center;\">");
                // 防止空指针。
                if (SWCStringUtils.isNotEmpty(maxpPaySchStatus)) {
                    // Days without schedules get no dot.
                    sb.append(
                        "<span  style=\"width:6px;font-size:6px;height:6px;border-radius:50%;display:inline-block;line-height:20px;text-align:center;");
                    sb.append("background:");
                    sb.append(PayScheduleStatusEnum.getColor(maxpPaySchStatus));
                    sb.append(';');
                    sb.append("\"></span>");
                }
                sb.append("</div>");
                sb.append("</div>");
                html.setConent(sb.toString());
                index++;
            }
        }
        // markItemChosen locates the cell from the date field's month, so date is expected to fall
        // inside the grid just drawn.
        fillEntryData(date);
        markItemChosen(date);
    }

    /**
     * 获取日历显示范围内每天的工作状态 key日期字符串，value workstatus
     * 
     * @param calendar
     * @return
     */
    private Map<String, String> getCalendarMap(Calendar calendar) {
        // Builds the day-status map from the day before cell 1_1 through 42 days later. It looks
        // up the current user's person, then that person's current work-calendar relation, taking
        // the first record's calendar; without a person or calendar, Saturdays and Sundays get "2"
        // and other days "1".
        Date startDate = calendar.getTime();
        Date endDate = SWCDateTimeUtils.addDay(startDate, 42);
        Map<String, Object> personUserMap =
            (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonModelId");
        Long personId = 0L;
        Long workcalenderId = 0L;
        // A failed or empty result leaves personId at 0, which skips the employee lookup.
        Boolean success = (Boolean)personUserMap.get("success");
        if (success != null && success) {
            Map<String, Object> resultMap = (Map<String, Object>)personUserMap.get("data");
            if (resultMap.get("person") != null) {
                personId = (Long)resultMap.get("person");
            }
        }
        // 根据人员获取对应工作日历
        if (personId != 0) {
            List<Long> personIds = Collections.singletonList(personId);
            QFilter cstFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
            List<Map<String, Object>> result = (List<Map<String, Object>>)SWCMServiceUtils.invokeHRMPService("hrpi",
                "IHRPIEmployeeService", "listBatchEmployeeByPerson", new Object[] {personIds, cstFilter, "hrpi_workcalenrel"});
            if (!SWCListUtils.isEmpty(result)) {
                workcalenderId = (Long)result.get(0).get("workcalendar.id");
            }
        }
        if (workcalenderId == 0) {
            // 没有工作日历时按周末计算休假日
            Map<String, String> caldendarMap = new HashMap<>(16);
            // Both ends are included, so 43 days are mapped.
            for (Date date = startDate; SWCDateTimeUtils.dayBefore(date,
                endDate) || SWCDateTimeUtils.dayEquals(date, endDate);) {
                String workStatus = KEY_WORKSTATUS_WORK;
                if (isWeekend(date)) {
                    workStatus = KEY_WORKSTATUS_HOLIDAY;
                }
                caldendarMap.put(SWCDateTimeUtils.format(date, "yyyy-MM-dd"), workStatus);
                date = SWCDateTimeUtils.addDay(date, 1);
            }
            return caldendarMap;
        }
        // The service's map is returned as is; setCalendar treats a null map or a missing day as a
        // work day and any value other than "1" as a day off.
        return WorkCalendarLoadService.getHrcsCalendarData(workcalenderId, startDate, endDate);
    }

    /**
     * Gives the 1-based column of the calendar's day under the header order of initCalendarTitle.
     * For simplified Chinese with a Sunday-first Calendar, Monday is 1 and Sunday 7; otherwise
     * DAY_OF_WEEK is returned, Sunday 1 to Saturday 7. A Wednesday gives 3 in the first case and 4
     * in the second.
     */
    private int getWeekDay(Calendar current) {
        Lang lang = RequestContext.get().getLang();
        if (SWCStringUtils.equals(lang.getLocale().toString(), Locale.SIMPLIFIED_CHINESE.toString())) {
            boolean isFirstSunday = (current.getFirstDayOfWeek() == Calendar.SUNDAY);
            int weekDay = current.get(Calendar.DAY_OF_WEEK);
            if (isFirstSunday) {
                weekDay = weekDay - 1;
                if (weekDay == 0) {
                    weekDay = 7;
                }
            }
            return weekDay;
        }
        return current.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Rebuilds the entry grid from the cached schedules of day; the grid is emptied first, so a
     * day without schedules, or an empty cache, leaves it empty.
     */
    private void fillEntryData(Date day) {
        getModel().deleteEntryData(ENTRY);
        String groupPaySchByDateMapJson = getPageCache().get(GROUP_PAY_SCH_BY_DATE_CHAHE_KEY);
        if (SWCStringUtils.isNotEmpty(groupPaySchByDateMapJson)) {
            Map<String, List<PaySchedule>> payScheduleGroupByDates = JSON.parseObject(groupPaySchByDateMapJson,
                new TypeReference<Map<String, List<PaySchedule>>>() {}, new Feature[0]);
            List<PaySchedule> paySchedules =
                payScheduleGroupByDates.get(SWCDateTimeUtils.format(day, "yyyy-MM-dd"));
            if (paySchedules != null && paySchedules.size() > 0) {
                TableValueSetter vs = new TableValueSetter();
                vs.addField(PAY_SCHEDULE);
                vs.addField(PAY_SCHEDULE_NAME);
                vs.addField(PAY_SCHEDULE_STATUS);
                vs.addField(PAY_SCHEDULE_STATUS_ENUM);
                vs.addField(CAL_PERIOD_NAME);
                vs.addField(ORG_NAME);
                vs.addField(PAY_ROLLGRP_NAME);
                vs.addField(PAYROLLSCENE_NAME);
                vs.addField(START_DATE);
                vs.addField(END_DATE);
                for (PaySchedule paySchedule : paySchedules) {
                    // A schedule whose start or end date fails to parse is logged and left out;
                    // the others are still added.
                    try {
                        // Values follow the addField order above: id, name, status text, status
                        // code, period, org, group, scene, start and end date.
                        vs.addRow(new Object[] {paySchedule.getPkValue(), paySchedule.getName(),
                            PayScheduleStatusEnum.getDesc(paySchedule.getPayScheduleStatus()),
                            paySchedule.getPayScheduleStatus(), paySchedule.getCalPeriodName(),
                            paySchedule.getOrgName(), paySchedule.getPayrollGrpName(), paySchedule.getPayrollSceneName(),
                            SWCDateTimeUtils.parseDate(paySchedule.getStartDate()),
                            SWCDateTimeUtils.parseDate(paySchedule.getEndDate())});
                    } catch (ParseException e) {
                        LOGGER.error("Date conversion exception");
                    }
                }
                ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow(ENTRY, vs);
            }
        }

    }

    /**
     * Moves the highlight to day: clears the previous cell, stores day's row and column in the
     * page cache, then paints that cell blue.
     */
    private void markItemChosen(Date day) {
        int[] currRegion = getRegion(day);
        // 重置上次选择的日期颜色
        resetPrevBgColor();
        String currKey = "flex_" + currRegion[0] + '_' + currRegion[1];
        getPageCache().put(KEY_PREVREGION, SerializationUtils.toJsonString(currRegion));
        updateBgColor(currKey, BG_BLUE);
    }

    /**
     * 重置上次选中日期的背景色
     */
    private void resetPrevBgColor() {
        // Does nothing when no cell is stored; otherwise sends a null colour for that cell. The
        // key stays, so callers that need it gone remove or overwrite it.
        String prevRegionStr = getPageCache().get(KEY_PREVREGION);
        if (prevRegionStr == null) {
            return;
        }
        int[] prevRegion = SerializationUtils.fromJsonString(prevRegionStr, int[].class);
        String prevKey = "flex_" + prevRegion[0] + '_' + prevRegion[1];
        updateBgColor(prevKey, null);
    }

    /**
     * Sends color under the "bc" metadata key of the given control through updateControlMetadata.
     */
    private void updateBgColor(String key, String color) {
        Map<String, Object> map = new HashMap<>();
        map.put("bc", color);
        this.getView().updateControlMetadata(key, map);
    }

    /**
     * Mirrors the offset setCalendar uses: from the 1st of the date field's month, back getWeekDay
     * days, then forward (row - 1) * 7 + col. With weekday 3, cell 1_1 is two days before the 1st,
     * cell 1_3 is the 1st and cell 2_1 the 6th.
     */
    private Date getDay(int row, int col) {
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        calendar.setTime((Date)getModel().getValue(TIME_KEY));
        calendar.set(Calendar.DATE, 1);
        int weekday = getWeekDay(calendar);
        calendar.add(Calendar.DATE, 0 - weekday);
        calendar.add(Calendar.DATE, (row - 1) * 7 + col);
        return calendar.getTime();
    }

    private int[] getRegion(Date day) {
        Date firstDay = getDay(1, 1);
        // Inverse of getDay: whole days since cell 1_1, by truncating the millisecond difference,
        // split into row and column. A difference of 17 days gives row 17 / 7 + 1 = 3 and column
        // 17 % 7 + 1 = 4.
        long diff = (day.getTime() - firstDay.getTime()) / (1000 * 60 * 60 * 24);
        int dayDiff = (int)diff;
        return new int[] {dayDiff / 7 + 1, dayDiff % 7 + 1};
    }

    private boolean isSameMonth(Date date) {
        Calendar currMonthCal = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        currMonthCal.setTime(date);

        Calendar currDayCal = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        currDayCal.setTime((Date)getModel().getValue(TIME_KEY));

        // Encodes year * 100 + month for both dates; MONTH runs 0 to 11, so equal codes mean the
        // same year and month, e.g. year Y with month index 2 gives Y * 100 + 2.
        int monthDiff =
            currMonthCal.get(Calendar.YEAR) * 100 + currMonthCal.get(Calendar.MONTH) - (currDayCal.get(Calendar.YEAR) * 100
                + currDayCal.get(Calendar.MONTH));
        return monthDiff == 0;
    }

    /**
     * 获取核算场景对应的期间类型
     * @param payrollSceneDy
     * @return
     */
    private DynamicObject getCalPeriodType(DynamicObject payrollSceneDy) {
        // Expects a non-null scene; its only caller serves the period F7, and the period field is
        // enabled only once a scene is chosen.
        return payrollSceneDy.getDynamicObject("periodtype");
    }

    /**
     * Returns a filter on periodtypeid equal to the scene's period type, or an empty list when the
     * scene has none, and stores the type name in the page cache under periodtypename.
     */
    private List<QFilter> buildCalPeriodTypeFilters() {
        List<QFilter> qFilters = new ArrayList<>(10);
        DynamicObject calPeriodType = getCalPeriodType((DynamicObject)getModel().getValue(PAYROLLSCENE));
        if (calPeriodType != null) {
            QFilter qFilter = new QFilter("periodtypeid", "=", calPeriodType.getPkValue());
            qFilters.add(qFilter);
            getView().getPageCache().put("periodtypename", calPeriodType.getString("name"));
        }
        return qFilters;
    }

    private Map<String, List<PaySchedule>> getGroupPaySchByDate() {
        // Prefers the cached map; only an empty cache leads to a database query, so the cache
        // keeps the last search's filters until the search button replaces it.
        String groupPaySchByDateMapJson = getView().getPageCache().get(GROUP_PAY_SCH_BY_DATE_CHAHE_KEY);
        Map<String, List<PaySchedule>> payScheduleGroupByDates;
        // pagecache中存放按日期分组后的薪资日程
        if (SWCStringUtils.isNotEmpty(groupPaySchByDateMapJson)) {
            payScheduleGroupByDates = JSON.parseObject(groupPaySchByDateMapJson,
                new TypeReference<Map<String, List<PaySchedule>>>() {}, new Feature[0]);
        }
        // 缓存为空时从数据库查询
        else {
            payScheduleGroupByDates = queryPaySchedule();
        }
        return payScheduleGroupByDates;
    }

    /**
     * Queries with the current filter fields on every call and overwrites the cache through
     * putPageCache.
     */
    private Map<String, List<PaySchedule>> queryPaySchedule() {
        // 获取日程
        Map<String, List<DynamicObject>> groupPaySchByDateMap = getGroupPaySchByDateFormDataBase();
        return putPageCache(groupPaySchByDateMap);
    }

    private Map<String, List<DynamicObject>> getGroupPaySchByDateFormDataBase() {
        // Reads the filter fields into ids: a chosen org gives a one-element list; otherwise the
        // user's permitted orgs are used, and a null from that call is passed on as null. Group,
        // scene and periods stay null when unset, and period ids come from fbasedataid_id of each
        // selected row.
        DynamicObject payRollGrp = (DynamicObject)getModel().getValue(PAY_ROLL_GRP);
        DynamicObject payrollScene = (DynamicObject)getModel().getValue(PAYROLLSCENE);
        DynamicObjectCollection calPeriods = (DynamicObjectCollection)getModel().getValue(CAL_PERIOD);
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        Long payRollGroupId = null;
        Long payrollSceneId = null;
        List<Long> calPeriodIds = null;
        String selectScheme = (String)getModel().getValue(SELECT_SCHEME);
        List<Long> orgIds = new ArrayList<>(16);
        // 选择了组织则按组织走。没选择则按照有权限的组织走。
        if (org != null) {
            orgIds.add((Long)org.getPkValue());
        } else {
            List<Long> hasPermOrgIds =
                SWCPermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
            if (hasPermOrgIds != null) {
                orgIds = hasPermOrgIds;
            } else {
                orgIds = null;
            }
        }
        if (payRollGrp != null) {
            payRollGroupId = (Long)payRollGrp.getPkValue();
        }
        if (payrollScene != null) {
            payrollSceneId = (Long)payrollScene.getPkValue();
        }
        if (calPeriods != null && calPeriods.size() > 0 ) {
            calPeriodIds = calPeriods.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
        return PaySchTplHelper.groupPaySchByDate(orgIds, payRollGroupId, payrollSceneId, calPeriodIds, selectScheme,
            RequestContext.get().getCurrUserId());
    }

    private Map<String, List<PaySchedule>>
        putPageCache(Map<String, List<DynamicObject>> groupPaySchByDateMap) {
        // Copies each schedule into a PaySchedule with dates as yyyy-MM-dd, keeps the helper's
        // date keys unchanged, caches the whole map as JSON and returns it. setCalendar and
        // fillEntryData look days up by yyyy-MM-dd, so the keys must use that format to match.
        Map<String, List<PaySchedule>> payScheduleGroupByDates = new HashMap<>(groupPaySchByDateMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : groupPaySchByDateMap.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            List<PaySchedule> paySchedules = new ArrayList<>(list.size());
            // java对象
            for (DynamicObject paySchedule : list) {
                PaySchedule payScheduleTemp = new PaySchedule();
                payScheduleTemp.setPkValue((Long)paySchedule.getPkValue());
                payScheduleTemp.setName(paySchedule.getString("name"));
                payScheduleTemp.setPayScheduleStatus(paySchedule.getString("schedulestatus"));
                payScheduleTemp.setStartDate(SWCDateTimeUtils.format(paySchedule.getDate("startdate"), "yyyy-MM-dd"));
                payScheduleTemp.setEndDate(SWCDateTimeUtils.format(paySchedule.getDate("enddate"), "yyyy-MM-dd"));
                payScheduleTemp.setOrgId(paySchedule.getLong("org.id"));
                payScheduleTemp.setOrgName(paySchedule.getString("org.name"));
                payScheduleTemp.setPayrollGrpId(paySchedule.getLong("payrollgrp.id"));
                payScheduleTemp.setPayrollGrpName(paySchedule.getString("payrollgrp.name"));
                payScheduleTemp.setPayrollSceneId(paySchedule.getLong("payrollscene.id"));
                payScheduleTemp.setPayrollSceneName(paySchedule.getString("payrollscene.name"));
                payScheduleTemp.setCalPeriodId(paySchedule.getLong("calperiod.id"));
                payScheduleTemp.setCalPeriodName(paySchedule.getString("calperiod.name"));
                paySchedules.add(payScheduleTemp);
            }
            payScheduleGroupByDates.put(entry.getKey(), paySchedules);
        }
        getView().getPageCache().put(GROUP_PAY_SCH_BY_DATE_CHAHE_KEY, JSON.toJSONString(payScheduleGroupByDates));
        return payScheduleGroupByDates;
    }

    /**
     * Description: 显示对应筛选条件内容
     */
    private void setFilterContent(String ap, String label, String value) {
        // Shows the tag container with the text when value is non-empty, otherwise hides it and
        // leaves the label text as it was.
        if (SWCStringUtils.isNotEmpty(value)) {
            Label labelcontorl = (Label)getControl(label);
            labelcontorl.setText(value);
            getView().setVisible(Boolean.TRUE, new String[] {ap});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {ap});
        }
    }

    /**
     * Hides the tag and clears the field; the clear goes through propertyChanged, so closing the
     * group tag also clears scene and period.
     */
    private void clickCloseFilter(String ap, String filed) {
        getView().setVisible(Boolean.FALSE, ap);
        getModel().setValue(filed, null);
    }

    /**
     * 点击状态标记按钮后，打开状态标记页面
     */
    private void showStatusMark(String payScheduleId) {
        // Opens the status-mark form as a modal with the schedule id as a string parameter; on
        // close, closedCallBack receives its return data under CALLBACKID_STATUSMARK.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_payschedulestatmark");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(true);
        para.setCustomParam("payScheduleId", payScheduleId);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_STATUSMARK);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

}
