/*
 * Drives the filter panel of the salary difference report, where a "period" code picks one of four
 * ways to give the current and prior period. Changing the code shows, enables and makes mandatory
 * only that way's controls, while the others are hidden and cleared. Date and period edits then
 * fill in prior values and check that the prior side ends before the current side starts.
 * validPeriod repeats the mandatory and order checks before a query runs, and beforeQuery stamps
 * the request trace id. All these steps read and write the same form model data entity.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资差异分析表
 */
public class SalaryDiffFormRpt extends SalaryRptCiteBaseForm {

    private static Log LOGGER = LogFactory.getLog(SalaryDiffFormRpt.class);

    /**
     * Every period control the form manages; any control not in the selected way's set is hidden
     * and cleared.
     */
    private static final Set<String> CTRL_NAME_FOR_PERIOD_WAY =
        Sets.newHashSet("payrolldatetar", "payrolldatesrc", "startpayrolldatetar", "endpayrolldatetar",
            "startpayrolldatesrc", "endpayrolldatesrc", "periodtype", "calperiodtar", "calperiodsrc", "calperiodstar",
            "calperiodssrc");

    /**
     * Maps a period way code to the controls it shows: "11" a single payroll date per side, "12" a
     * start/end range per side, "21" one period per side and "22" several periods per side, with
     * "21" and "22" also showing periodtype.
     */
    private static final Map<String, Set<String>> CTRL_NAMES_OF_PERIOD_WAY;

    static {
        // Built in a temporary map and then frozen with ImmutableMap.copyOf, so lookups cannot
        // change it.
        Map<String, Set<String>> temp = Maps.newHashMapWithExpectedSize(4);
        temp.put("11", ImmutableSet.of("payrolldatetar", "payrolldatesrc"));
        temp.put("12", ImmutableSet.of("startpayrolldatetar", "endpayrolldatetar", "startpayrolldatesrc",
            "endpayrolldatesrc"));
        temp.put("21", ImmutableSet.of("periodtype", "calperiodtar", "calperiodsrc"));
        temp.put("22", ImmutableSet.of("periodtype", "calperiodstar", "calperiodssrc"));
        CTRL_NAMES_OF_PERIOD_WAY = ImmutableMap.copyOf(temp);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Applies the loaded period way so control visibility matches the bound value; an empty
        // value hides and clears every period control.
        resetPeriodCtrlForPeriodWay(this.getModel().getDataEntity().getString("period"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 各个期间类型控件注册事件
        BasedataEdit periodType = this.getControl("periodtype");
        periodType.addBeforeF7SelectListener(this);
        BasedataEdit calPeriod = this.getControl("calperiodtar");
        calPeriod.addBeforeF7SelectListener(this);
        calPeriod = this.getControl("calperiodsrc");
        calPeriod.addBeforeF7SelectListener(this);
        calPeriod = this.getControl("calperiodstar");
        calPeriod.addBeforeF7SelectListener(this);
        calPeriod = this.getControl("calperiodssrc");
        calPeriod.addBeforeF7SelectListener(this);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        //给当前请求设置traceId，并存入页面缓存
        String queryTraceId = RequestContext.get().getTraceId();
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put("queryTraceId", queryTraceId);
        SWCPageCache pageCache = new SWCPageCache(this.getView().getPageId());
        pageCache.put("currentQueryTraceId",queryTraceId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        IDataEntityProperty property = event.getProperty();
        String key = property.getName();
        // Only the first entry of the change set is read, so the new value is that of the first
        // changed row.
        Object newValue = event.getChangeSet()[0].getNewValue();
        switch (key) {
            case "period":
                this.resetPeriodCtrlForPeriodWay((String) ObjectConverter.convert(newValue, String.class, true));
                break;
            case "payrolldatetar":// 薪资日期（本期）
                // Choosing the current payroll date fills the prior payroll date with the date one
                // month earlier.
                this.updatePayRollDateSrc(newValue);
                break;
            case "payrolldatesrc":// 薪资日期（往期）
                this.comparePayRollDate("payrolldatesrc", "payrolldatetar");
                break;
            case "startpayrolldatetar":// 开始薪资日期（本期）
                // A new current start date is checked against the current end date, and also
                // against the prior end date, which must be strictly earlier.
                this.comparePayRollDate("startpayrolldatetar", "endpayrolldatetar");
                this.comparePayRollDate("endpayrolldatesrc", "startpayrolldatetar");
                break;
            case "endpayrolldatetar":// 结束薪资日期（本期）
                this.comparePayRollDate("startpayrolldatetar", "endpayrolldatetar");
                break;
            case "startpayrolldatesrc":// 开始薪资日期（往期）
                this.comparePayRollDate("startpayrolldatesrc", "endpayrolldatesrc");
                break;
            case "endpayrolldatesrc":// 结束薪资日期（往期）
                this.comparePayRollDate("startpayrolldatesrc", "endpayrolldatesrc");
                this.comparePayRollDate("endpayrolldatesrc", "startpayrolldatetar");
                break;
            case "periodtype":// 期间类型
                // A new period type clears all four period selections, whether single or
                // multi-select.
                this.getModel().setValue("calperiodtar", null);
                this.getModel().setValue("calperiodsrc", null);
                this.getModel().setValue("calperiodstar", null);
                this.getModel().setValue("calperiodssrc", null);
                break;
            case "calperiodtar":// 期间（本期）
                // Picking the current period fills the prior period with the latest earlier period
                // of the same type, and then checks that the prior period ends before the current
                // one starts.
                this.updateCalPeriod(newValue);
                this.comparePayRollDate("calperiodsrc.enddate", "calperiodtar.startdate");
                break;
            case "calperiodsrc":// 期间（往期）
                this.comparePayRollDate("calperiodsrc.enddate", "calperiodtar.startdate");
                break;
            case "calperiodstar":// 多选期间（本期）
                this.compareCalPeriods();
                this.getView().updateView("calperiodstar");
                break;
            case "calperiodssrc":// 多选期间（往期）
                this.compareCalPeriods();
                this.getView().updateView("calperiodssrc");
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        super.beforeF7Select(args);
        switch (args.getProperty().getName()) {
            case "calperiodtar":
            case "calperiodsrc":
            case "calperiodstar":
            case "calperiodssrc":
                this.filterPeriodF7(args);
                break;
            default:
                break;
        }
    }

    @Override
    protected void decorateSchemeShowParameter(BaseShowParameter showParameter) {
        // Uses the same display scheme form id that displaySchemeEntity returns.
        showParameter.setFormId("hsas_sadiffrptdipschm");
    }

    @Override
    protected boolean validPeriod(FilterInfo filterInfo) {
        // Returning false shows a tip and fails validation. The steps run in order: empty way,
        // then mandatory controls of that way, then the way-specific order checks. Unknown way
        // codes pass.
        String periodWay = filterInfo.getString("period");
        if (SWCStringUtils.isEmpty(periodWay)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择{0}。", "SalaryDiffFormRpt_0", "swc-hsas-formplugin",
                new Object[] {getModel().getProperty("period").getDisplayName()}));
            return false;
        }
        // An empty string means every control shown for this way has a value; otherwise the
        // message lists the display names of the missing ones.
        String msg = validPeriodMust(periodWay, filterInfo);
        if (!StringUtil.isEmptyString(msg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择{0}。", "SalaryDiffFormRpt_0", "swc-hsas-formplugin",
                new Object[] {msg}));
            return false;
        }
        switch (periodWay) {
            case "11":
                return comparePayRollDate("payrolldatesrc", "payrolldatetar");
            case "12":
                // For ranges, each side's start must not be after its end, and the prior end must
                // be strictly before the current start, checked in that order.
                if (!comparePayRollDate("startpayrolldatetar", "endpayrolldatetar")
                    || !comparePayRollDate("startpayrolldatesrc", "endpayrolldatesrc")) {
                    return false;
                }
                return comparePayRollDate("endpayrolldatesrc", "startpayrolldatetar");
            case "21":
                return comparePayRollDate("calperiodsrc.enddate", "calperiodtar.startdate");
            case "22":
                return compareCalPeriods();
            default:
                return true;
        }
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        // The filter summary is split on ";". Each segment containing a period label restarts the
        // count, so only that segment and the next two are kept. For example, the label, item A,
        // item B and item C keep the label, A and B, and drop C. Segments before the first period
        // label are all kept.
        String[] formatFilterStr = evt.getFormatedFilterString().split(";");
        int len = formatFilterStr.length;
        String calPeriodTar = ResManager.loadKDString("【本期】期间","SalaryDiffFormRpt_9",  "swc-hsas-formplugin",
                new Object[0]);
        String calPeriodSrc = ResManager.loadKDString("【往期】期间", "SalaryDiffFormRpt_10",  "swc-hsas-formplugin",  new Object[0]);
        StringBuilder formatStringBuilder = new StringBuilder();
        int calPeroidCount = 0;
        boolean isCount = false;
        for (int i = 0; i < len; i++) {
            String filterStr = formatFilterStr[i];
            if (filterStr.contains(calPeriodTar) || filterStr.contains(calPeriodSrc)) {
                calPeroidCount = 0;
                isCount = true;
            }
            if(!isCount || ++calPeroidCount <= 3){
                formatStringBuilder = formatStringBuilder.append(filterStr).append("; ");
            }
        }
        evt.setFormatedFilterString(formatStringBuilder.toString());
    }

    /**
     * 比较多选的本期期间与往期期间, 返回false表示出错
     */
    private boolean compareCalPeriods() {
        // Returns true when either side is empty, so an incomplete selection is not reported.
        // Otherwise both sides must hold the same number of periods, and the earliest current
        // start must be strictly after the latest prior end. For example, current periods starting
        // in months 5 and 6 with prior periods ending in months 3 and 4 pass, because 4 is before
        // 5.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection calPeriodsTar = dataEntity.getDynamicObjectCollection("calperiodstar");
        DynamicObjectCollection calPeriodsSrc = dataEntity.getDynamicObjectCollection("calperiodssrc");
        int calPeriodsTarSize = calPeriodsTar.size();
        int calPeriodsSrcSize = calPeriodsSrc.size();
        if (calPeriodsTarSize == 0 || calPeriodsSrcSize == 0) {
            return true;
        }
        if (calPeriodsTarSize != calPeriodsSrcSize) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("【往期】选的期间个数应等于【本期】选择期间个数。", "SalaryDiffFormRpt_1", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // Each multi-select row holds its period under "fbasedataid". Both collections are sorted
        // in place, current by start date and prior by end date, so the first and last elements
        // give the bounds.
        calPeriodsTar.sort(Comparator.comparing(o -> o.getDynamicObject("fbasedataid").getDate("startdate")));
        calPeriodsSrc.sort(Comparator.comparing(o -> o.getDynamicObject("fbasedataid").getDate("enddate")));
        Date earlyDateTar =
            calPeriodsTar.get(0).getDynamicObject("fbasedataid").getDate("startdate");
        Date latestDateSrc =
            calPeriodsSrc.get(calPeriodsSrcSize - 1).getDynamicObject("fbasedataid").getDate("enddate");
        // Equal dates also fail, because the prior side must end strictly before the current side
        // begins.
        if (latestDateSrc.compareTo(earlyDateTar) >= 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("【往期】最晚期间应早于【本期】期间最早期间。", "SalaryDiffFormRpt_8", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void updateCalPeriod(Object newValue) {
        // A cleared current period leaves the prior period as it is.
        if (newValue == null) {
            return;
        }
        DynamicObject periodTarDyn = (DynamicObject) newValue;
        Date startdate = periodTarDyn.getDate("startdate");
        long periodTypeId = periodTarDyn.getLong("periodtypeid");
        // Finds periods with status "C", enable "1", the same period type and a start date before
        // the chosen one. Ordering by start date descending and taking one row gives the nearest
        // earlier period.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("startdate", "<", startdate);
        filter.and("periodtypeid", "=", periodTypeId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_calperiod");
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsbs_calperiod");
        DynamicObject periodSrcDyn = serviceHelper.queryOne(selectProperties, new QFilter[] {filter}, "startdate desc");
        // No earlier period exists, so the prior period is left unchanged and only a tip is shown.
        if (periodSrcDyn == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("【本期】薪资期间为薪资期间列表中最早的一个，无法找到上一个薪资期间。", "SalaryDiffFormRpt_2", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue("calperiodsrc", periodSrcDyn);
        this.getView().updateView("calperiodsrc");
    }

    /**
     * Dotted names such as "calperiodsrc.enddate" read a date from the referenced period. Returns
     * true when either date is missing or when the end field is strictly later. When the dates are
     * equal, the range checks of the same side ("startpayrolldatetar", "startpayrolldatesrc")
     * still pass, so a one-month range is allowed. The cross-side checks ("payrolldatesrc",
     * "endpayrolldatesrc", "calperiodsrc.enddate") fail with a tip. Any other start field name
     * passes.
     */
    private boolean comparePayRollDate(String startField, String endField) {
        DynamicObject data = this.getModel().getDataEntity();
        Date startDate = data.getDate(startField);
        Date endDate = data.getDate(endField);
        if (startDate == null || endDate == null) {
            return true;
        }
        int compareTo = endDate.compareTo(startDate);
        if (compareTo > 0) {
            return true;
        }
        switch (startField) {
            case "payrolldatesrc":// 薪资日期（往期）
                this.getView()
                .showTipNotification(ResManager.loadKDString("【往期】薪资所属年月应小于【本期】薪资所属年月。", "SalaryDiffFormRpt_3", "swc-hsas-formplugin", new Object[0]));
                return false;
            case "startpayrolldatetar":// 开始薪资日期（本期）
                if (compareTo < 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("【本期】薪资截止年月应大于等于【本期】薪资起始年月。", "SalaryDiffFormRpt_4", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                break;
            case "startpayrolldatesrc":// 开始薪资日期（往期）
                if (compareTo < 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("【往期】薪资截止年月应大于等于【往期】薪资起始年月。", "SalaryDiffFormRpt_5", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                break;
            case "endpayrolldatesrc": // 结束薪资日期（往期）
                this.getView()
                    .showTipNotification(ResManager.loadKDString("【往期】薪资截止年月应小于【本期】薪资起始年月。", "SalaryDiffFormRpt_6", "swc-hsas-formplugin", new Object[0]));
                return false;
            case "calperiodsrc.enddate":// 【往期】期间的结束日期
                this.getView()
                    .showTipNotification(ResManager.loadKDString("【本期】期间应晚于【往期】期间。", "SalaryDiffFormRpt_7", "swc-hsas-formplugin", new Object[0]));
                return false;
        }
        return true;
    }

    private void updatePayRollDateSrc(Object newValue) {
        if (newValue == null) {
            return;
        }
        Date payRollDateTar = (Date)newValue;
        // Steps back one calendar month with addMonth, so the prior date always lands in the month
        // before the chosen one.
        Date payRollDateSrc = SWCDateTimeUtils.addMonth(payRollDateTar, -1);
        this.getModel().setValue("payrolldatesrc", payRollDateSrc);
        this.getView().updateView("payrolldatesrc");
    }

    @Override
    protected String displaySchemeEntity() {
        return "hsas_sadiffrptdipschm";
    }

    /**
     * An empty or unknown way code hides every period control. Otherwise the way's controls are
     * shown and all the others are hidden. The hidden set is taken from a copy, so the shared
     * constant set is not altered. Every period control is refreshed afterwards so the view
     * reflects the cleared values.
     */
    private void resetPeriodCtrlForPeriodWay(String periodWay) {
        if (SWCStringUtils.isEmpty(periodWay)) {
            this.resetPeriodCtrlForPeriodWay(CTRL_NAME_FOR_PERIOD_WAY, false);
        } else {
            //显示出来的控件
            Set<String> ctrlCopy = Sets.newHashSet(CTRL_NAME_FOR_PERIOD_WAY);
            Set<String> showCtrlSet = CTRL_NAMES_OF_PERIOD_WAY.get(periodWay);
            if (!CollectionUtils.isEmpty(showCtrlSet)) {
                this.resetPeriodCtrlForPeriodWay(showCtrlSet, true);
                ctrlCopy.removeAll(showCtrlSet);
                this.resetPeriodCtrlForPeriodWay(ctrlCopy, false);
            } else {
                this.resetPeriodCtrlForPeriodWay(CTRL_NAME_FOR_PERIOD_WAY, false);
            }
        }
        updateCtrlValueForPeriodWay();
    }

    private void updateCtrlValueForPeriodWay() {
        for (String ctrl : CTRL_NAME_FOR_PERIOD_WAY) {
            this.getView().updateView(ctrl);
        }
    }

    /**
     * Enable and visibility are switched together. Hidden controls also get a null value, so they
     * carry nothing into the filter. Shown controls are marked mandatory.
     */
    private void resetPeriodCtrlForPeriodWay(Set<String> ctrlSet, Boolean isCanEdit) {
        if (CollectionUtils.isEmpty(ctrlSet)) {
            return;
        }
        String[] ctrlArr = ctrlSet.toArray(new String[0]);
        //设置是否可用、可见
        this.getView().setEnable(isCanEdit, ctrlArr);
        this.getView().setVisible(isCanEdit, ctrlArr);
        //隐藏的控件全部要清空数值
        if (!isCanEdit) {
            for (String ctrl : ctrlSet) {
                this.getModel().setValue(ctrl, null);
            }
        } else {
            //设置为必录
            for (String ctrl : ctrlSet) {
                FieldEdit control = this.getView().getControl(ctrl);
                control.setMustInput(true);
            }
        }
    }

    /**
     * Collects the display names of this way's controls whose filter value is empty, separated by
     * the multi-language delimiter. The trailing delimiter is then cut off, so two empty controls
     * A and B give "A", the delimiter, then "B". An unknown way or a fully filled way gives an
     * empty string.
     */
    private String validPeriodMust(String periodWay, FilterInfo filterInfo) {
        Set<String> showCtrlList = CTRL_NAMES_OF_PERIOD_WAY.get(periodWay);
        if (!CollectionUtils.isEmpty(showCtrlList)) {
            String delimiter = MultiLangHelper.getMultiLangSlightDelimiter();
            StringBuilder query = new StringBuilder();
            for (String ctrl : showCtrlList) {
                Object value = filterInfo.getValue(ctrl);
                if (ObjectUtils.isEmpty(value)) {
                    query.append(this.getModel().getProperty(ctrl).getDisplayName()).append(delimiter);
                }
            }
            if (query.length() > 0) {
                query.delete(query.length() - delimiter.length(), query.length());
                return query.toString();
            }
        }
        return "";
    }
}
