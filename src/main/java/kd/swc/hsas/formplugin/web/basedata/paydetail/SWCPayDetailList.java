/*
 * Customizes the pay-detail list. It reorders the account-modify-bill status combo, may hide a
 * toolbar item before binding, and shapes list and filter-panel queries from custom show
 * parameters and organization permissions. It also formats the pay and calculation amount columns
 * with currency sign and precision. Amount text is computed for a whole page in beforePackageData
 * and stored in two maps keyed by row id, which packageData then reads cell by cell, so the first
 * hook must run before the second. When the pay detail entity is sharded, setFilter rejects
 * queries whose payroll date range is missing or wider than 365 days. After the payroll operation
 * it stamps the paid time on succeeded rows, writes the pay state back to calculation persons and
 * reports success and failure counts.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonCheckBoxFilterColumn;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *
 * @Description: 发放明细列表插件
 */
public class SWCPayDetailList extends AbstractListPlugin {

    private final Log logger = LogFactory.getLog(SWCPayDetailList.class);

    /**
     * Field key of the task-number hyperlink column; billListHyperLinkClick compares the clicked
     * field name with it to decide whether to open the task's calculation person list.
     */
    private final String FIELD_TASK = "caltask_number";

    /**
     * Custom show-parameter keys holding the payroll date range as strings; filterContainerInit
     * uses them as payrolldate defaults only when both are non-empty.
     */
    public static final String BEGIN_DATE = "beginDate";
    public static final String END_DATE = "endDate";
    /** 默认过滤的任务编号 **/
    public static final String DEFAULT_TASK_NUMBERS = "defaultTaskNumbers";

    /**
     * 金额转换小数点缓存
     */
    private Map<String, String> payFormatMap;
    /**
     * Same role as payFormatMap but for calamount: it maps a row id to the formatted calculation
     * amount text. Both maps are rebuilt per page in beforePackageData and stay null until that
     * hook first runs.
     */
    private Map<String, String> calFormatMap;

    /**
     * Compared with a payroll date filter's compare operator in checkPayrollDateValue; a match
     * means the user chose "not empty" instead of a date range.
     */
    private String IS_NOT_NULL = "is not null";

    /**
     * Reorders the bill status combo before data binds. It then hides toolbar item baritemap2 only
     * when the platform's hide-no-permission-button switch is on and the user lacks the given
     * permission on hsas_paydetail; with the switch off the item stays visible whatever the
     * permission.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        accountStatusComboItemChange();
        if (isEnableNoPermBtn()) {
            if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_paydetail",
                    "4730fc9f000004ae")) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"baritemap2"});
            }
        }
    }

    /**
     * Walks the metadata from hsas_paydetail through its acctmodifybill basedata property to the
     * referenced type's billstatus property, then replaces that property's combo items with the
     * reordered list.
     */
    private void accountStatusComboItemChange() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_paydetail");
        IDataEntityProperty property = mainEntityType.getProperties().get("acctmodifybill");
        BasedataProp baseDataProp = (BasedataProp)property;
        ComboProp comboProp = (BillStatusProp)baseDataProp.getDynamicComplexPropertyType().getProperty("billstatus");
        List<ValueMapItem> billStatusList = comboProp.getComboItems();
        comboProp.setComboItems(orderBillStatusList(billStatusList));
    }

    /**
     * Builds the list in the fixed value order A, B, G, D, C, E; items with any other value are
     * dropped, and each slot holds whatever getValueMapItemByString finds for that value.
     */
    private List<ValueMapItem> orderBillStatusList(List<ValueMapItem> billStatusList) {
        int size = billStatusList.size();
        List<ValueMapItem> newBillStatusList = new ArrayList<>(size);
        newBillStatusList.add(getValueMapItemByString(billStatusList, "A"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "B"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "G"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "D"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "C"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "E"));
        return newBillStatusList;
    }

    /**
     * Linear search that returns the first item whose value equals val, or null when none does.
     */
    private ValueMapItem getValueMapItemByString(List<ValueMapItem> billStatusList, String val) {
        for (ValueMapItem valueMapItem : billStatusList) {
            if (SWCStringUtils.equals(val, valueMapItem.getValue())) {
                return valueMapItem;
            }
        }
        return null;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // checkPayrollDateValue runs only in shard mode, because of the short-circuit, and may
        // already have removed the offending payroll date filter when the exception is thrown;
        // shard mode itself is cached per page by checkLevelTable.
        if (checkLevelTable() && !checkPayrollDateValue(qFilters)) {
            // 分表模式下，薪资所属年月需要限制在1年范围内
            String msg = ResManager
                .loadKDString("“薪资所属年月”过滤条件：请选择1年范围内的薪资所属年月。", "SWCPayDetailList_5", "swc-hsas-formplugin", new Object[0]);
            throw new KDBizException(msg);
        }

        // defaultDateMap, when the opener passes it, marks a list opened with a preset payroll
        // date range; its presence together with an empty abandonedstatus parameter triggers the
        // removal below.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 默认 默认过滤是否作废--不勾选，默认过滤薪资日期
        Map<String, Date> payRollDateModifyMap = (Map<String, Date>)formShowParameter.getCustomParam("defaultDateMap");

        // The isFirst page-cache flag limits the removal to the first query of the page; later
        // refreshes keep whatever abandoned-status filter the user sets.
        String isFirst = this.getView().getPageCache().get("isFirst");
        if (SWCStringUtils.isEmpty(isFirst) && payRollDateModifyMap != null
            && SWCStringUtils.isEmpty((String)formShowParameter.getCustomParam("abandonedstatus"))) {
            // 初始化时移除【是否作废】默认过滤
            qFilters.removeIf(qFilter -> "abandonedstatus".equals(qFilter.getProperty()));
            this.getView().getPageCache().put("isFirst", "0");
        }

        // 按传入的默认id过滤
        List<Long> ids = (List<Long>)formShowParameter.getCustomParam("defaultIds");
        // A non-empty defaultIds parameter narrows every query of this page to those ids, on top
        // of the user's filters.
        if (ids != null && !ids.isEmpty()) {
            qFilters.add(new QFilter("id", "in", ids));
        }

    }

    /**
     * Handles two hyperlink columns and cancels the default link action for both. The task number
     * opens the calculation person list of the row's task after confirming the row still exists.
     * The account modify bill number opens a new tab listing every modify bill whose entries
     * reference the focused pay detail. Clicks on other columns are left to the framework.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (SWCStringUtils.equals(FIELD_TASK, args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listview = (IListView)this.getView();
            Long enrollId = (Long)listview.getFocusRowPkId();

            // 判断数据是否被别的操作删除 提示“数据不存在”
            String formId = ((AbstractListView)listview).getBillFormId();
            // The focused row is checked against the list's bill form because it may have been
            // deleted after the list was loaded; on a miss the error is shown and nothing opens.
            boolean isEnRollIdExists = SWCShowFormServiceHelper.isExists(enrollId, formId);
            if (!isEnRollIdExists) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0",
                    "swc-hsas-formplugin", new Object[0]));
                return;
            }

            Long taskId = getTaskId(enrollId);
            CalPayrollTaskHelper.openCalPersonListView(this, taskId);
        }
        else if (SWCStringUtils.equals("acctmodifybill_billno", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listview = (IListView)this.getView();
            Long enrollId = (Long)listview.getFocusRowPkId();

            // An empty list means getAcctModifyBillId has already shown the not-found notice, so
            // nothing more is done here.
            List<Long> billIds = getAcctModifyBillId(enrollId);
            if (billIds.isEmpty()) {
                return;
            }
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_acctmodifybill");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The matched bill ids reach the new list through its defaultIds custom parameter.
            show.setCustomParam("defaultIds", billIds);
            this.getView().showForm(show);
        }
    }

    /**
     * Reads caltask.id of one pay detail by primary key, using the same property path to select
     * and to read the value; returns null when the record is not found.
     */
    private Long getTaskId(Long pkId) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        String selectProperties = "caltask.id";
        DynamicObject payDetail = payDetailHelper.queryOne(selectProperties, pkId);
        if (payDetail == null) {
            return null;
        }
        return payDetail.getLong(selectProperties);
    }

    /**
     * Queries hsas_acctmodifybill for bills with an entry whose paydetail equals pkId, so one pay
     * detail can yield several bill ids. With no match it shows the not-found notice itself and
     * returns an empty list rather than null.
     */
    private List<Long> getAcctModifyBillId(Long pkId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");
        QFilter filter = new QFilter("entryentity.paydetail", "=", pkId);
        DynamicObject[] dynamicObjects = helper.query("id", new QFilter[] {filter});
        if (dynamicObjects.length == 0) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return new ArrayList<>(10);
        }
        List<Long> billIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id"))
            .collect(Collectors.toList());
        return billIds;

    }

    /**
     * Runs once per rendered cell; the amount text is looked up in the maps filled by
     * beforePackageData instead of being formatted here.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        setAmountScale(e);
    }

    /**
     * Precomputes display text for the page before cells are packaged. For each row that has both
     * the currency and the amount property, the amount is formatted with that currency's
     * amtprecision, prefixed with its sign and stored under the row id. Rows without those
     * properties get no entry, so setAmountScale later passes null as their format value. Both
     * maps are replaced on each call, so only the current page's rows are kept.
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        payFormatMap = Maps.newHashMapWithExpectedSize(16);
        calFormatMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection pageDatas = e.getPageData();
        for (DynamicObject data : pageDatas) {
            String id = data.getString("id");
            if (data.containsProperty("paycurrency") && data.containsProperty("payamount")) {
                String paycurrencySign = data.getString("paycurrency.sign");
                BigDecimal payamount = data.getBigDecimal("payamount");
                String payFormat = this.getAmountScaleFormatValue(payamount, data.getInt("paycurrency.amtprecision"),
                    paycurrencySign);
                payFormatMap.put(id, payFormat);
            }
            if (data.containsProperty("calcurrency") && data.containsProperty("calamount")) {
                String calcurrencySign = data.getString("calcurrency.sign");
                BigDecimal calamount = data.getBigDecimal("calamount");
                String calFormat = this.getAmountScaleFormatValue(calamount, data.getInt("calcurrency.amtprecision"),
                    calcurrencySign);
                calFormatMap.put(id, calFormat);
            }
        }
    }

    /**
     * Pins the person name, employee number and salary file number columns only for the plain
     * list; any option custom parameter, or lookup mode, leaves the columns unpinned.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String option = (String)listShowParameter.getCustomParam("option");
        if (null == option && !listShowParameter.isLookUp()) {
            args.getListColumn("salaryfilehis.person.name").setFixed(true);
            args.getListColumn("salaryfilehis.employee.empnumber").setFixed(true);
            args.getListColumn("salaryfilehis.number").setFixed(true);
        }

    }

    /**
     * 设置金额格式
     *
     * @param e
     */
    private void setAmountScale(PackageDataEvent e) {
        // Only the payamount and calamount columns are rewritten; the row id links each cell to
        // the text built for it in beforePackageData.
        String fieldKey = ((ColumnDesc)e.getSource()).getFieldKey();
        if (SWCStringUtils.equals(fieldKey, "payamount")) {
            String id = e.getRowData().getString("id");
            String formatValue = payFormatMap.get(id);
            e.setFormatValue(formatValue);
        }
        else if (SWCStringUtils.equals(fieldKey, "calamount")) {
            String id = e.getRowData().getString("id");
            String formatValue = calFormatMap.get(id);
            e.setFormatValue(formatValue);
        }
    }

    /**
     * Formats value with scale decimal places and no currency sign, using the same pattern choice
     * as getAmountScaleFormatValue.
     */
    private String getScaleFormatValue(BigDecimal value, int scale) {
        BigDecimal zero = new BigDecimal("0");
        BigDecimal one = new BigDecimal("1");
        StringBuilder format = null;
        if (null != value && value.divide(one, 0, RoundingMode.DOWN).compareTo(zero) != 0) {
            format = new StringBuilder("#,###");
        } else {
            format = new StringBuilder("0");
        }
        if (scale > 0) {
            format.append('.');
        }
        for (int i = 0; i < scale; ++i) {
            format.append('0');
        }
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        return myFormat.format(value);
    }

    /**
     * Builds a DecimalFormat pattern from the value and scale, then prefixes the currency sign,
     * which is empty when missing. The integer part, truncated toward zero, picks the pattern:
     * non-zero uses grouping '#,###', zero uses '0' so a leading zero is kept. Example: 1234.5
     * with scale 2 and sign $ gives pattern '#,###.00' and '$1,234.50'; 0.75 gives pattern '0.00'
     * and '0.75'.
     */
    private String getAmountScaleFormatValue(BigDecimal value, int scale, String logo) {
        BigDecimal zero = new BigDecimal("0");
        BigDecimal one = new BigDecimal("1");
        if (SWCStringUtils.isEmpty(logo)) {
            logo = "";
        }
        StringBuilder logoBuilder = new StringBuilder(logo);
        StringBuilder format = new StringBuilder();
        if (null != value && value.divide(one, 0, RoundingMode.DOWN).compareTo(zero) != 0) {
            format.append("#,###");
        } else {
            format.append('0');
        }
        if (scale > 0) {
            format.append('.');
        }
        for (int i = 0; i < scale; ++i) {
            format.append('0');
        }
        // DecimalFormat rounds with its default HALF_EVEN mode, so 2.345 at scale 2 shows as 2.34;
        // a scale of 0 or below adds no decimal point, so only whole numbers show.
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        String formatValue = myFormat.format(value);
        StringBuilder valueBuilder = logoBuilder.append(formatValue);
        return valueBuilder.toString();
    }

    /**
     * 按传入参数设置过滤条件默认值
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter != null) {
            // 默认任务编号、员工编号
            List<FilterColumn> columns = args.getFastFilterColumns();
            // Fast filters: task numbers and employee numbers come from custom parameters, and
            // each list is copied into a List<Object> because setDefaultValues takes that type.
            if (columns != null && !columns.isEmpty()) {
                for (FilterColumn column : columns) {
                    String fieldName = column.getFieldName();
                    switch (fieldName) {
                        case "caltask.number":
                            List<String> defaultTaskNumbers =
                                (List<String>)formShowParameter.getCustomParam(DEFAULT_TASK_NUMBERS);
                            if (defaultTaskNumbers != null) {
                                List<Object> defaultValues = new ArrayList<>(defaultTaskNumbers);
                                // With default task numbers present, the pay state default is
                                // dropped so the given tasks alone decide which details show.
                                column.setDefaultValues(defaultValues);
                                // 清空付款状态默认值
                                FilterColumn paystateColumn = args.getFilterColumn("paystate");
                                paystateColumn.setDefaultValue(null);
                            }
                            break;
                        case "salaryfilehis.employee.empnumber":
                            List<String> defaultEmpNumbers =
                                (List<String>)formShowParameter.getCustomParam("defaultEmpNumbers");
                            if (defaultEmpNumbers != null) {
                                List<Object> defaultValues = new ArrayList<>(defaultEmpNumbers);
                                column.setDefaultValues(defaultValues);
                            }
                            break;
                        default:
                            // nothing to do...
                    }
                }
            }

            // Common filters: the org default is cleared, and payrolldate takes its defaults first
            // from beginDate/endDate and then from defaultDateMap. Both checks run on the same
            // column in that order, so defaultDateMap wins when both are supplied.
            List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
            String beginDate = (String)formShowParameter.getCustomParam(BEGIN_DATE);
            String endDate = (String)formShowParameter.getCustomParam(END_DATE);
            Map<String, Date> payRollDateModifyMap = (Map<String, Date>)formShowParameter.getCustomParam("defaultDateMap");

            fastFilterColumns.forEach(filterColumn -> {
                String fieldName = filterColumn.getFieldName();
                // 去掉列表过滤里的组织默认值
                if (SWCStringUtils.equals(fieldName, "org.name")) {
                    filterColumn.setDefaultValue(null);
                }
                if (SWCStringUtils.isNotEmpty(beginDate) && SWCStringUtils.isNotEmpty(endDate)
                        && SWCStringUtils.equals(fieldName, "payrolldate")) {
                    CommonDateFilterColumn commonDateFilterColumn = (CommonDateFilterColumn)filterColumn;
                    // 设置默认过滤值
                    commonDateFilterColumn.setDefaultValues(new Object[] {beginDate, endDate});
                }
                // 默认 默认过滤是否作废--不勾选，默认过滤薪资日期
                if (SWCStringUtils.equals(fieldName, "payrolldate") && payRollDateModifyMap != null
                        && !payRollDateModifyMap.isEmpty()) {
                    CommonDateFilterColumn commonDateFilterColumn = (CommonDateFilterColumn)filterColumn;
                    commonDateFilterColumn
                            .setDefaultValues(new Object[] {payRollDateModifyMap.get("beginDate"),payRollDateModifyMap.get("endDate")});
                }

                // The abandoned-status default comes from the abandonedstatus parameter only when
                // defaultDateMap is non-empty; when that parameter is empty, setFilter also
                // removes the abandoned-status filter on the first query.
                if (SWCStringUtils.equals(fieldName, "abandonedstatus") && payRollDateModifyMap != null
                        && !payRollDateModifyMap.isEmpty()) {
                    String abandonedStatus = (String)formShowParameter.getCustomParam("abandonedstatus");
                    CommonCheckBoxFilterColumn commonCheckBoxFilterColumn = (CommonCheckBoxFilterColumn)filterColumn;
                    // 设置默认过滤值
                    commonCheckBoxFilterColumn.setDefaultValues(new Object[] {abandonedStatus});
                }

            });
        }
    }

    /**
     * Narrows the choices offered by the filter panel's F7 pickers by field. Salary items are
     * limited to amount-type items whose enable value is not '2', plus the base-data permission
     * filter of the referenced entity. Employee groups are limited to those returned for app hsas.
     * Tasks, payroll groups, scenes and salary files are limited to permitted organizations, and
     * pay subjects get the base-data permission filter. Other fields are left untouched.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        String refEntityId = args.getRefEntityId();

        switch (fieldName) {
            case "salaryitem.id":
            case "salaryitem.name":
                List<QFilter> qFilters = new ArrayList<>();
                setAmoutFilter(qFilters);
                filters.addAll(qFilters);
                this.addControlledPermFilter(filters, refEntityId);
                break;
            case "empgroup.id":
            case "empgroup.name":
                QFilter empGroupFilter =
                    new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "caltask.id":
            case "caltask.name":
            case "caltask.number":
                // The preset status filter is removed so tasks in any status can be picked; an
                // explicit iterator is needed because the list is changed while walking it.
                Iterator<QFilter> it = filters.iterator();
                while (it.hasNext()) {
                    QFilter qfilter = it.next();
                    // 移除状态过滤条件
                    if (SWCStringUtils.equals(qfilter.getProperty(), "status")) {
                        it.remove();
                    }
                }
                this.addPermFilter(filters);
                break;
            case "payrollgroup.id":
            case "payrollgroup.name":
                this.addPermFilter(filters);
                break;
            case "payrollscene.id":
            case "payrollscene.name":
                this.addPermFilter(filters);
                break;
            case "salaryfilehis.number":
            case "salaryfilehis.id":
                this.addPermFilter(filters);
                break;
            case "paysubjecthis.name":
            case "paysubjecthis.id":
                addControlledPermFilter(filters, refEntityId);
                break;
            default:
                break;
        }
    }

    /**
     * Adds the organization permission filter to the list query when it filters by payroll group
     * or payroll scene; other filter columns keep only the framework's behaviour.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
                this.addPermFilter(filters);
                break;
            case "payrollscene.id":
            case "payrollscene.name":
                this.addPermFilter(filters);
                break;
            default:
                break;
        }
    }

    /**
     * 设置薪资项目只取金额项
     * 
     * @param qFilters
     */
    private void setAmoutFilter(List<QFilter> qFilters) {
        // Appends two conditions to the caller's list: datatype.showtype equal to amount and
        // enable not equal to '2'; the caller then merges them into the F7 filters.
        QFilter amountFilter = new QFilter("datatype.showtype", "=", "amount");
        QFilter enableFilter = new QFilter("enable", "!=", "2");
        qFilters.add(enableFilter);
        qFilters.add(amountFilter);
    }

    /**
     * Only exportlist is checked. An operation option ishasright of 'true' skips the check.
     * Otherwise the same permission that beforeBindData checks for baritemap2 is required, and
     * without it a no-permission notice naming the pay detail export is shown and the operation is
     * cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, "exportlist")) {
            String isRight = operate.getOption().getVariableValue("ishasright", "false");
            if ("true".equals(isRight)) {
                return;
            }
            boolean hasPerm = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                "hsas_paydetail", "4730fc9f000004ae");
            if (!hasPerm) {
                this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(
                    ResManager.loadKDString("发放明细", "SWCPayDetailList_6", "swc-hsas-formplugin", new Object[0]),
                    ResManager.loadKDString("导出", "SWCPayDetailList_7", "swc-hsas-formplugin", new Object[0])));
                args.setCancel(true);
            }
        }
    }

    /**
     * After payroll completes, the succeeded pay details get their paid time set and their pay
     * state written back before the result is shown; other operations are ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();

        switch (opKey) {
            case "payroll":
                OperationResult result = args.getOperationResult();
                java.util.List<java.lang.Object> pkidCollection = result.getSuccessPkIds();
                this.updatePayrollState(pkidCollection);
                showOperationResult(result);
                break;
            default:
                break;
        }
    }

    /**
     * 显示完成付款结果
     * 
     * @param result 操作结果
     */
    private void showOperationResult(OperationResult result) {
        // Turns off the framework's own message so only one of three outcomes shows. No succeeded
        // id gives an error listing the conditions a detail must meet. No error or validation info
        // gives a success notice. Otherwise a result dialog shows the counts.
        result.setShowMessage(false);
        List<Object> pkidCollection = result.getSuccessPkIds();
        List<IOperateInfo> failCollection = result.getAllErrorOrValidateInfo();
        if (null == pkidCollection || pkidCollection.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("只可对付款状态为“待付款”，未生成代发单，银行卡信息完整，未在银行卡变更流程中，未停缓发，未终止发放，未废弃的明细操作完成付款。",
                "SWCPayDetailList_4", "swc-hsas-formplugin", new Object[0]));
        } else {
            if (null == failCollection || failCollection.size() < 1) {
                String notification = ResManager.loadKDString("付款成功。", "SWCPayDetailList_1", "swc-hsas-formplugin", new Object[0]);
                this.getView().showSuccessNotification(notification);
            } else {
                // failCount is the number of error or validation infos, not of distinct records;
                // with 8 succeeded ids and 2 infos the title reads a total of 10, with 8 succeeded
                // and 2 failed.
                int successCount = pkidCollection.size();
                int failCount = failCollection.size();
                int sumCount = successCount + failCount;
                String title = MessageFormat.format(
                    ResManager.loadKDString("共{0}条数据，完成付款成功{1}条，失败{2}条", "SWCPayDetailList_2", "swc-hsas-formplugin",
                        new Object[0]),
                    (Object)sumCount, (Object)successCount, (Object)failCount);
                // The dialog's detail list holds only the generic eligibility message, not
                // per-record reasons.
                List<String> failList = new ArrayList<>();
                failList.add(ResManager.loadKDString(
                    "只可对付款状态为“待付款”，未生成代发单，银行卡信息完整，未在银行卡变更流程中，未停缓发，未终止发放，未废弃的明细操作完成付款。", "SWCPayDetailList_4",
                    "swc-hsas-formplugin", new Object[0]));
                FormShowParameter resultParameter =
                    SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("完成付款", "SWCPayDetailList_3", "swc-hsas-formplugin", new Object[0]), title,
                    failList);
                this.getView().showForm(resultParameter);
            }
        }
    }

    /**
     * 更新付款时间并回写核算人员付款状态
     * 
     * @param pkidCollection 发放明细pkid集合
     */
    private void updatePayrollState(List<Object> pkidCollection) {
        // Reloads the succeeded details by id, sets payedtime to the current time on each and
        // saves them. It then passes the distinct calpersonid values to AgencyPayWriteBackService
        // to update the calculation table's pay state. If no details are found, nothing is saved
        // or written back.
        SWCDataServiceHelper helperDetail = new SWCDataServiceHelper("hsas_paydetail");
        QFilter[] filters = {new QFilter("id", "in", pkidCollection)};
        String properties_detail = "id, calpersonid,paystate,agencypaystate,payedtime";
        DynamicObject[] details = helperDetail.query(properties_detail, filters);

        if (null == details || details.length < 1) {
            return;
        }
        // The expected set size is a third above the row count, so 12 details give 16; duplicate
        // calpersonid values collapse into one entry.
        int sixteen = (details.length * 4) / 3;
        Set<Long> calPersonIds = Sets.newHashSetWithExpectedSize(sixteen);
        for (DynamicObject detail : details) {
            detail.set("payedtime", new Date());
            Long calPkid = detail.getLong("calpersonid");
            calPersonIds.add(calPkid);
        }
        helperDetail.update(details);
        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        service.updateCaltablePayState(calPersonIds);
    }

    /**
     * 校验发放明细分表是否开启
     */
    private boolean checkLevelTable() {
        // The result is cached in the page cache under isShard as 'true' or 'false', so the shard
        // config is queried once per page and a later config change is not seen until the page
        // reopens. Shard mode means a bos_cbs_shard_config row exists for hsas_paydetail with
        // configstatus '2'.
        String isShard = this.getView().getPageCache().get("isShard");
        if (SWCStringUtils.isEmpty(isShard)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_cbs_shard_config");
            QFilter filter = new QFilter("entitynumber", "=", "hsas_paydetail");
            filter.and(new QFilter("configstatus", "=", "2"));
            boolean exists = helper.isExists(new QFilter[] {filter});
            this.getView().getPageCache().put("isShard", Boolean.toString(exists));
            return exists;
        }
        return Boolean.parseBoolean(isShard);
    }

    /**
     * 校验发放明细薪资所属年月过滤条件
     * 
     * @param qFilters 发放明细查询过滤器
     * @return false：过滤条件为空，或薪资所属年月未限定区间、区间超过1年（该过滤条件会被移除）；否则true
     */
    private boolean checkPayrollDateValue(List<QFilter> qFilters) {
        // An empty filter list counts as having no payroll date limit.
        if (qFilters.size() == 0) {
            return false;
        }

        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if ("payrolldate".equals(filter.getProperty())) {
                // A valid range is a payrolldate filter with exactly one nested filter, where its
                // own value is the start and the nested value is the end. Any other shape, an 'is
                // not null' compare, or a span over 365 days removes that filter and returns false
                // at once.
                List<QFilter.QFilterNest> nests = filter.getNests(false);
                if (nests != null && nests.size() == 1) {
                    if (IS_NOT_NULL.equals(filter.getCP())) {
                        iterator.remove();
                        return false;
                    }
                    if (nests.size() == 1) {
                        Date beginDate = (Date)filter.getValue();
                        Date endDate = (Date)nests.get(0).getFilter().getValue();
                        // Whole days come from integer division of milliseconds, so partial days
                        // are dropped: a span of 365 days and 23 hours counts as 365 and passes,
                        // while 366 days fails.
                        long dif = (endDate.getTime() - beginDate.getTime()) / (24 * 60 * 60 * 1000);
                        if (dif > 365) {
                            iterator.remove();
                            return false;
                        }
                    }
                } else {
                    iterator.remove();
                    return false;
                }
            }
        }
        // False when the list has filters but none is on payrolldate, so in shard mode a query
        // with no payroll date filter fails this check.
        return qFilters.stream().anyMatch(filter -> "payrolldate".equals(filter.getProperty()));
    }

    // region permission
    private HasPermOrgResult getHasPermOrgs() {
        // Fetches the organizations the current user may access for hsas_paydetail with these
        // parameters; the result drives both permission filters below.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
            "hsas_paydetail", "47150e89000000ac");
        return permOrgs;
    }

    /**
     * Adds an org.id in filter for the permitted organizations; a null result, or permission on
     * all organizations, adds nothing.
     */
    private void addPermFilter(List<QFilter> filters) {
        HasPermOrgResult permOrgs = getHasPermOrgs();
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * Same permission check, but the filter is built by getBaseDataFilter for the referenced base
     * data entity and is added only when one is returned.
     */
    private void addControlledPermFilter(List<QFilter> filters, String refEntityId) {
        HasPermOrgResult permOrgs = getHasPermOrgs();
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            QFilter baseDataFilter =
                SWCPermissionServiceHelper.getBaseDataFilter(refEntityId, permOrgs.getHasPermOrgs(), true);
            if (baseDataFilter != null) {
                filters.add(baseDataFilter);
            }
        }
    }

    /**
     * Reports the platform switch that hides buttons the user lacks permission for; beforeBindData
     * hides baritemap2 only when it is on.
     */
    private boolean isEnableNoPermBtn() {
        return PermCommonUtil.isEnableNoPermBtnHide();
    }
    // endregion
}
