/*
 * Shows accumulation result records in a list that is filtered by a query panel. The user picks
 * employees, optional salary files, accumulators and a date range, and the query button invokes a
 * refresh whose setFilter turns those panel values into list QFilters. The list uses a clone of
 * the hsas_accresult entity type with an extra text property, runaccresult. That type goes both to
 * the model through getEntityType and to a replacement bill list built in onGetControl, and a
 * custom data provider fills the property on each page with yes or no. Value cells are formatted
 * with a scale taken from the row's currency, or else from scaleMap, which is loaded before
 * binding. Modify and adjust operations require exactly one selected row before a detail or adjust
 * page opens, and the accumulator, employee and salary file pickers get permission filters.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.accumulator.AccResultCheckService;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Also acts as the BeforeF7SelectListener for three basedata fields, so one beforeF7Select method
 * serves all of them and dispatches on the property name.
 */
public class AccResultListViewPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(AccResultListViewPlugin.class);

    /**
     * Form id opened by openAccResultDetailPage, which passes the record id and a page type as
     * custom parameters.
     */
    private static final String ACC_RESULT_DETAIL_PAGE = "hsas_accresultdetailinfo";

    private static final String QUERY_BTN = "query";
    private static final String RESET_BTN = "reset";
    private static final String KEY_BILL_LIST_AP = "billlistap";

    /**
     * Keys of query panel fields read by setFilter, queryClickEvent and resetClickEvent, and
     * operation keys checked in beforeDoOperation.
     */
    private static final String ACC = "queryacc";
    private static final String ADJUST = "donothing_adjust";
    private static final String START_DATE = "querystartdate";
    private static final String END_DATE = "queryenddate";
    private static final String DONOTHING_MODIFY = "donothing_modify";

    private static final String EMPLOYEE = "employee";

    private static final String SALARYFILE = "salaryfile";

    /**
     * Built once by createBillList; later onGetControl calls for the same key get this same
     * instance back.
     */
    private AccResultListEntityTypeBillList billList;

    /**
     * Maps a data precision record id to its scale. It stays empty until beforeBindData runs, and
     * until then getDecimalScale falls back to 2 decimals.
     */
    private Map<Long, Integer> scaleMap = new HashMap<>(16);

    @Override
    public void registerListener(EventObject event) {
        // Both buttons are routed through click, which dispatches on the control key.
        addClickListeners(new String[] { QUERY_BTN, RESET_BTN});
        BasedataEdit accItem = this.getView().getControl(ACC);
        // Picker events from all three fields reach beforeF7Select on this plugin.
        accItem.addBeforeF7SelectListener(this);

        BasedataEdit employeeItem = this.getView().getControl(EMPLOYEE);
        employeeItem.addBeforeF7SelectListener(this);

        BasedataEdit salaryFileItem = this.getView().getControl(SALARYFILE);
        salaryFileItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        // An empty QFilter array applies no condition, so every precision record is loaded.
        DynamicObject[] allDataPrecisionArray = helper.queryOriginalArray("id,scale", new QFilter[0]);
        Map<Long, Integer> scaleMap = new HashMap<>(allDataPrecisionArray.length);
        for (DynamicObject precisionObj : allDataPrecisionArray) {
            scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
        }
        // The new map replaces the old one in a single step, so packageData always sees a complete
        // map.
        this.scaleMap = scaleMap;
    }

    @Override
    public void afterBindData(EventObject event) {
        // Hides the importflex control on every bind.
        getView().setVisible(Boolean.FALSE, new String[]{"importflex"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();
        // Keys other than query and reset fall through to the empty default and are ignored.
        switch (clickedKey) {
        case QUERY_BTN:
            queryClickEvent();
            break;
        case RESET_BTN:
            resetClickEvent();
            break;
        default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        // Each check cancels the operation itself when it rejects the selection; other operation
        // keys pass through untouched.
        if (SWCStringUtils.equals(DONOTHING_MODIFY, optKey)) {
            doModifyCheck(args);
        } else if (ADJUST.equals(optKey)) {
            doAdjustCheck(args);
        }
    }

    /**
     * Allows adjustment only for a single selected result that still exists and has no
     * accumulation detail yet. When all checks pass, the adjust page opens and args is left
     * uncancelled.
     */
    private void doAdjustCheck(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择一条数据进行修改。", "AccResultListViewPlugin_2", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (selectedRows.size() > 1) {
            getView().showTipNotification(
                ResManager.loadKDString("只能选择一条数据进行修改。", "AccResultListViewPlugin_3", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        ListSelectedRow row = selectedRows.get(0);
        // The cast assumes the list's primary key is a Long.
        Long accResultId = (Long) row.getPrimaryKeyValue();
        Set<Long> accResultSet = new HashSet<>(1);
        accResultSet.add(accResultId);
        AccResultCheckService checkService = new AccResultCheckService();
        // Only one id is queried, so any entry in the returned map means this result already has
        // detail rows, which the message says come from payroll calculation.
        Map<Long, List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(accResultSet);
        if (accDetailMap.size() > 0) {
            getView().showTipNotification(
                ResManager.loadKDString("当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。", "AccResultListViewPlugin_5",
                    "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Fields that getAccResultById loads for the adjust page: current value, accumulator type
        // and precision, currency precision, person index, employee and salary file.
        String fields = "id,resultvalue,acc.id,acc.datatype.id,acc.dataprecision.id,currency.amtprecision,personindexid,employee.id,salaryfile.id";
        DynamicObject accResult = checkService.getAccResultById(accResultId, fields);
        // Null means the record no longer exists, for example because it was deleted after the
        // list was loaded.
        if (accResult == null) {
            getView().showTipNotification(
                ResManager.loadKDString("当前累加结果数据已被删除，请重新选择。", "AccResultListViewPlugin_6", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        AccResultDetailHelper detailHelper = new AccResultDetailHelper();
        FormShowParameter parameter = detailHelper.getAdjustPageParameter(accResult, accResultId);
        getView().showForm(parameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        if (SWCStringUtils.equals(fieldKey, ACC)) {
            accFilter(arg);
        } else if (EMPLOYEE.equals(fieldKey)) {
            addEmployeeFilter(arg);
        } else if (SALARYFILE.equals(fieldKey)) {
            addSalaryFileFilter(arg);
        }
    }

    /**
     * Adds the data permission rule for the employee property to the picker's list filters.
     * Filters already on the picker are kept and appended to; when there are none, the new list is
     * set.
     */
    private void addEmployeeFilter(BeforeF7SelectEvent arg) {
        // 构建过滤条件
        List<QFilter> qFilters = new ArrayList<>(10);

        // 获取人员数据权限
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_accresult", "employee");
        // A null rule means no data rule applies, and the list may then stay empty.
        if (dataFilter != null) {
            qFilters.add(dataFilter);
        }
        // 设置过滤条件
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        if (showParameter.getListFilterParameter().getQFilters() != null) {
            showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        } else {
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    /**
     * Limits the salary file picker to permitted orgs, to records with status C and enable 1, and
     * to the salaryfile data rule. All of these are appended to any filters the picker already
     * has.
     */
    private void addSalaryFileFilter(BeforeF7SelectEvent arg) {
        // 构建过滤条件
        List<QFilter> qFilters = new ArrayList<>(10);

        // 获取薪酬档案权限
        HasPermOrgResult hasPermOrgResult =
            SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_accresult",
                "47150e89000000ac");
        // A null permission result, or one granting all orgs, adds no org condition.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            qFilters.add(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
        }

        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_accresult", "salaryfile");
        if (dataFilter != null) {
            // The data rule is ANDed into the status filter rather than added as a separate list
            // entry.
            filter.and(dataFilter);
        }

        qFilters.add(filter);

        // 设置过滤条件
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        if (showParameter.getListFilterParameter().getQFilters() != null) {
            showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        } else {
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // Runs for every packaged cell; setGridScaleField ignores every column except resultvalue.
        setGridScaleField(event, "resultvalue");
    }

    private void setGridScaleField(PackageDataEvent event, String decimalFldKey) {
        // Only the cell whose column field key equals decimalFldKey is reformatted.
        if (((AbstractColumnDesc) event.getSource()).getFieldKey().equals(decimalFldKey)) {
            BigDecimal decimal = event.getRowData().getBigDecimal(decimalFldKey);
            if (decimal == null) {
                // A missing value is displayed as zero, formatted at the row's scale.
                decimal = BigDecimal.ZERO;
            }
            DynamicObject currencyObj = event.getRowData().getDynamicObject("currency");
            DynamicObject accObj = event.getRowData().getDynamicObject("acc");
            int scale = getDecimalScale(currencyObj, accObj, scaleMap);
            String formatValue = getScaleFormatValue(decimal, scale);
            event.setFormatValue(formatValue);
        }
    }

    /**
     * The currency's amtprecision wins whenever a currency is present. Otherwise the accumulator's
     * data precision id is looked up in scaleMap, and 2 is used when there is no id or no entry.
     * Example: with no currency and a data precision id that maps to 4, the scale is 4.
     */
    private int getDecimalScale(DynamicObject currencyObj, DynamicObject accObj, Map<Long, Integer> scaleMap) {
        // 以币别的精度为准,若是无就以累加项的精度为准,默认保留2位小数点
        if (!SWCObjectUtils.isEmpty(currencyObj)) {
            int amtprecision = currencyObj.getInt("amtprecision");
            return amtprecision;
        }
        if (!SWCObjectUtils.isEmpty(accObj)) {
            DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
            if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                int scale = 2;
                long dataPrecisionId = dataPrecisionObj.getLong("id");
                // An id missing from scaleMap keeps the default of 2 instead of unboxing null.
                if (scaleMap.get(dataPrecisionId) != null) {
                    scale = scaleMap.get(dataPrecisionId);
                }
                return scale;
            }
        }
        return 2;
    }

    /**
     * Builds a grouping pattern with exactly scale fixed decimals. Scale 3 gives "#,##0.000", so
     * 1234.5 renders as "1,234.500". Scale 0 gives "#,##0" with no decimal point. A negative scale
     * behaves like 0, because no point is added and the loop does not run.
     */
    private String getScaleFormatValue(BigDecimal value, int scale) {
        StringBuilder format = new StringBuilder("#,##0");
        if (scale > 0) {
            format.append('.');
        }
        for (int i = 0; i < scale; i++) {
            format.append('0');
        }
        // DecimalFormat rounds with its default HALF_EVEN mode when the value has more decimals
        // than the pattern.
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        return myFormat.format(value);
    }

    /**
     * Builds the accumulator picker filters from org permissions, the acc data rule and the status
     * and enable conditions. Unlike the other two pickers, it sets the list outright instead of
     * appending to existing filters.
     */
    private void accFilter(BeforeF7SelectEvent arg) {
        HasPermOrgResult hasPermOrgResult =
            SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_accresult",
                "47150e89000000ac");
        List<QFilter> qFilters = new ArrayList<>(10);
        logger.info("start query accFilter");
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            // The permitted orgs are logged only when the list is non-empty.
            if (!SWCListUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
                CalHelper.printLog("accresult org is:", hasPermOrgResult.getHasPermOrgs());
            }
            // Restricts the hsas_accumulator base data to the permitted orgs; a null result adds
            // nothing.
            QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", hasPermOrgResult.getHasPermOrgs(), true);
            if (baseDataFilter != null) {
                qFilters.add(baseDataFilter);
            }
        } else {
            logger.info("has all org perms");
        }
        // 累加项设置数据权限
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_accresult", "acc");
        if (dataFilter != null) {
            qFilters.add(dataFilter);
        }

        // 累加项为生效状态且启用
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        qFilters.add(filter);

        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The list sort order is set before columns are created.
        this.setDataListOrder();
        List<IListColumn> columnList = args.getListColumns();
        // seq is one past the current column count, so the runaccresult column comes last.
        int seq = columnList.size() + 1;
        ListColumn column = new ListColumn();
        column.setCaption(new LocaleString(ResManager.loadKDString("累加结果已运行", "AccResultListViewPlugin_9", "swc-hsas-formplugin", new Object[0])));
        column.setKey("runaccresult");
        column.setListFieldKey("runaccresult");
        column.setSeq(seq);
        columnList.add(column);
    }

    /**
     * Default order: employee person number, then salary file number, then accumulator number, all
     * ascending, then newest start date first. setFilter sets its own order on each query.
     */
    private void setDataListOrder() {
        StringBuilder sb = new StringBuilder();
        sb.append("employee.person.number asc,");
        sb.append("salaryfile.number asc,");
        sb.append("acc.number asc,");
        sb.append("startdate desc");
        BillList billList = (BillList)this.getControl("billlistap");
        billList.setOrderBy(sb.toString());
    }

    private boolean checkQueryDate() {
        Date startDate = (Date) this.getModel().getValue(START_DATE);
        Date endDate = (Date) this.getModel().getValue(END_DATE);
        // Rejects the range only when both dates are set and start is later than end; equal dates
        // pass.
        if (startDate != null && endDate != null && startDate.getTime() > endDate.getTime()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("开始日期需小于等于结束日期。", "AccResultListViewPlugin_4", "swc-hsas-formplugin", new Object[0]));
            // Clearing the end date leaves the panel in a valid state, and returning false stops
            // queryClickEvent before it refreshes.
            this.getModel().setValue(END_DATE, null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requires exactly one selected row, then opens the detail page in modify mode. The operation
     * itself is not cancelled in that case.
     */
    private void doModifyCheck(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectColl = args.getListSelectedData();
        if (selectColl.size() == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择一条数据进行修改。", "AccResultListViewPlugin_2", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (selectColl.size() > 1) {
            getView().showTipNotification(
                ResManager.loadKDString("只能选择一条数据进行修改。", "AccResultListViewPlugin_3", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        ListSelectedRow row = selectColl.get(0);
        Long accResultId = (Long) row.getPrimaryKeyValue();
        openAccResultDetailPage(accResultId, "modify");
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        DynamicObject data = getModel().getDataEntity();
        DynamicObjectCollection employeeList = data.getDynamicObjectCollection(EMPLOYEE);
        // With no employee chosen, a condition matching acc.id, employee.id and personindexid all
        // equal to 0 is added, and the method returns, so the list shows no rows.
        if (employeeList == null || employeeList.size() == 0) {
            // 没有选中人员时不允许查询数据
            QFilter qFilter = new QFilter("acc.id", "=", 0L);
            qFilter.and("employee.id", "=", Long.valueOf(0L));
            qFilter.and("personindexid", "=", Long.valueOf(0L));
            event.getQFilters().add(qFilter);
            return;
        }
        DynamicObjectCollection accColl = getModel().getDataEntity().getDynamicObjectCollection(ACC);
        if (accColl != null && accColl.size() > 0) {
            // Multi-select basedata entries hold the chosen record's id under fbasedataid.id.
            Set<Long> accIdSet = accColl.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter accFilter = new QFilter("acc.id", "in", accIdSet);
            event.getQFilters().add(accFilter);
        }
        // 处理日期范围
        QFilter dateFilter1 = null;
        Date startDate = (Date) getModel().getValue(START_DATE);
        Date endDate = (Date) getModel().getValue(END_DATE);
        // With both dates set, the end date moves forward one day and becomes an exclusive bound.
        // A record matches when its start date or end date lies in [start, end+1), or when it
        // spans the whole range. Example: a query from day 10 to day 20 gives a bound of day 21,
        // and a record running from day 5 to day 12 matches through its end date.
        if (startDate != null && endDate != null) {
            // 结束日期加一天，使结束日期当天的数据也能查询出来
            endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
            dateFilter1 = new QFilter("startdate", ">=", startDate);
            dateFilter1.and("startdate", "<", endDate);
            QFilter dateFilter2 = new QFilter("enddate", ">=", startDate);
            dateFilter2.and("enddate", "<", endDate);
            QFilter dateFilter3 = new QFilter("startdate", "<=", startDate);
            dateFilter3.and("enddate", ">=", endDate);
            dateFilter1 = dateFilter1.or(dateFilter2).or(dateFilter3);
        } else if (startDate != null && endDate == null) {
            // With only a start date, records that end on or after it match.
            dateFilter1 = new QFilter("enddate", ">=", startDate);
        } else if (startDate == null && endDate != null) {
            // 结束日期加一天，使结束日期当天的数据也能查询出来
            endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
            // With only an end date, records that start before the following day match.
            dateFilter1 = new QFilter("startdate", "<", endDate);
        }
        if (dateFilter1 != null) {
            event.getQFilters().add(dateFilter1);
        }

        // employee 数据转换为 personIndexId
        Set<Long> employeeIdSet = employeeList.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toSet());
        AccResultDetailHelper detailHelper = new AccResultDetailHelper();
        Set<Long> personIndexIdSet = detailHelper.getPersonIndexIdSet(employeeIdSet);
        QFilter employeeFilter = new QFilter("employee.id", "in", employeeIdSet);

        // 增加人员查询
        employeeFilter.and("personindexid", "in", personIndexIdSet);
        // 薪酬档案查询
        DynamicObjectCollection salayFileList = data.getDynamicObjectCollection("salaryfile");
        // Salary files are optional; when some are chosen they narrow the employee condition with
        // AND.
        if (salayFileList != null && salayFileList.size() > 0) {
            Set<Long> fileIdSet = salayFileList.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toSet());
            employeeFilter.and(new QFilter("salaryfile.id", "in", fileIdSet));
        }

        event.getQFilters().add(employeeFilter);
        // This order, which includes instancenum, replaces the default order for every query.
        event.setOrderBy("employee.person.number asc,acc.number asc,instancenum asc,startdate desc");
    }

    private void queryClickEvent() {
        DynamicObjectCollection employeeColl = this.getModel().getDataEntity().getDynamicObjectCollection(EMPLOYEE);
        // The query is refused without at least one employee, which matches the empty-list rule in
        // setFilter.
        if (employeeColl == null || employeeColl.size() == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择计薪人员。", "AccResultListViewPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        if (!checkQueryDate()) {
            return;
        }
        // The refresh reruns setFilter with the current panel values.
        this.getView().invokeOperation("refresh");
    }

    /**
     * Clears every panel field and refreshes. Because no employee is left, setFilter then yields
     * an empty list.
     */
    private void resetClickEvent() {
        this.getModel().setValue("employee", null);
        this.getModel().setValue(SALARYFILE, null);
        this.getModel().setValue(ACC, null);
        // The date fields are cleared only when they hold a value.
        if (this.getModel().getValue(START_DATE) != null) {
            this.getModel().setValue(START_DATE, null);
        }
        if (this.getModel().getValue(END_DATE) != null) {
            this.getModel().setValue(END_DATE, null);
        }

        this.getView().invokeOperation("refresh");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only on the hsas_accresultlist form: the default hyperlink handling is cancelled and the
        // current row's detail page opens in view mode.
        if (SWCStringUtils.equals("hsas_accresultlist", this.getView().getEntityId())) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
            Long selectId = (Long) selectRow.getPrimaryKeyValue();
            // A row without a primary key opens nothing.
            if (selectId != null) {
                openAccResultDetailPage(selectId, "view");
            }
        }
    }

    /**
     * Opens the detail form in a new main tab, with accResultId and a pageType of view or modify.
     */
    private void openAccResultDetailPage(Long accResultId, String pageType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ACC_RESULT_DETAIL_PAGE);
        showParameter.setCaption(ResManager.loadKDString("累加结果", "AccResultListViewPlugin_1", "swc-hsas-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("accResultId", accResultId);
        showParameter.setCustomParam("pageType", pageType);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default paging provider so each page gets runaccresult filled in; an empty
        // page is returned unchanged.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.size() == 0) {
                    return rows;
                }
                // The property is added to the page's row type so that the set calls below have a
                // runaccresult property to write to.
                AccResultListViewPlugin.this.addBillColumnProp(rows.getDynamicObjectType());
                AccResultCheckService checkService = new AccResultCheckService();
                Set<Long> accResultIdSet = rows.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
                // One batch lookup covers the whole page. A row gets yes when its id has an entry
                // in the map, and no otherwise.
                Map<Long, List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(accResultIdSet);
                String yes = ResManager.loadKDString("是", "AccResultListViewPlugin_7", "swc-hsas-formplugin", new Object[0]);
                String no = ResManager.loadKDString("否", "AccResultListViewPlugin_8", "swc-hsas-formplugin", new Object[0]);
                for (DynamicObject obj : rows) {
                    if (accDetailMap.containsKey(obj.getLong("id"))) {
                        obj.set("runaccresult", yes);
                    } else {
                        obj.set("runaccresult", no);
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        super.getEntityType(eventArgs);
        // The model uses the extended type, so runaccresult exists as a field of the list.
        eventArgs.setNewEntityType(getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        // Only billlistap is swapped for the custom list; other controls keep their default.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = this.createBillList(key);
        }
        if(customControl != null) {
            args.setControl(customControl);
        }
    }

    private BillList createBillList(String key) {
        if(this.billList != null){
            return this.billList;
        }
        // The custom list gets the extended entity type and is bound to hsas_accresult, the view's
        // bill form and the current list view.
        this.billList = new AccResultListEntityTypeBillList(getEntityType());
        this.billList.setKey(key);
        this.billList.setEntityId("hsas_accresult");
        ListView listView = (ListView) getView();
        this.billList.setBillFormId(listView.getBillFormId());
        this.billList.setView(listView);
        Container rootControl = (Container) this.getView().getRootControl();
        // The new list replaces the control with the same key in the view's control tree.
        this.replaceBillList(rootControl.getItems(), this.billList);
        return this.billList;
    }

    /**
     * Searches the items depth first through nested containers and puts billList in place of the
     * control whose key equals its key.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if(control.getKey().equals(billList.getKey())){
                items.set(i, billList);
                return;
            }else if(control instanceof Container){
                this.replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * Works on a clone of the cached hsas_accresult type. If cloning throws, the error is logged
     * and the cached type is returned without the runaccresult property.
     */
    private MainEntityType getEntityType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_accresult");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            logger.error("getNewEntityType: ", e1);
        }
        if (mainEntityType == null) {
            return mainType;
        }
        addBillColumnProp(mainEntityType);
        return mainEntityType;
    }

    /**
     * The property is a text field of up to 200 characters, with the same caption as the list
     * column created in beforeCreateListColumns.
     */
    private void addBillColumnProp(DynamicObjectType mainEntityType) {
        TextProp property = new TextProp();
        property.setName("runaccresult");
        property.setDisplayName(new LocaleString(ResManager.loadKDString("累加结果已运行", "AccResultListViewPlugin_9", "swc-hsas-formplugin", new Object[0])));
        property.setMaxLenth(200);
        mainEntityType.addProperty(property);
    }
}
