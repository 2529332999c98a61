/*
 * Runs the list page for on-hold salary records. It pins key columns, limits rows and filter
 * choices to the organizations the user may see, and formats amount cells with the currency sign
 * and the payout item's decimal precision. beforePackageData loads currency and precision for the
 * current page into two instance maps, and packageData reads those maps cell by cell, so the first
 * call must run before the second for each page. Each toolbar click is checked against a
 * permission item id before it runs. Release and stop-pay each run twice: once to ask for
 * confirmation, then again from confirmCallBack with a marker option set. After an operation the
 * page reports results, downloads attachments or opens linked pages, while the upload events cache
 * file info and attach files to a single selected record.
 */
package kd.swc.hsas.formplugin.web.onhold;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.url.UrlService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.vo.CalPersonStatusDefault;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * <p>
 * 停缓发管理列表
 * </p>
 *
 */
public class OnHoldBillList extends SWCDataBaseList implements UploadListener {

    /**
     * List field names of the hyperlink columns; billListHyperLinkClick switches on these to
     * decide which page to open.
     */
    private static final String SALARYFILE_NUMBER = "salaryfile_number";
    private static final String CALTASK_NUMBER = "caltask_number";
    private static final String PERSON_EMPNUMBER = "person_person_number";

    public static final String BTN_DONOTHING_UPLOAD_FID = "0ZCQQZQINKF8";

    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Used as the prefix of the resource keys passed to ResManager, so the keys must keep this
     * class's simple name.
     */
    private static final String SIMPLE_NAME = OnHoldBillList.class.getSimpleName();

    private static final String BTN_DONOTHING_SUBMIT = "donothing_submit";

    private static final String BTN_DONOTHING_SKIPTOMSGCFG = "donothing_skiptomsgcfg";

    private static final String BTN_DONOTHING_RELEASE = "donothing_release";

    private static final String BTN_DONOTHING_RESENDMSG = "donothing_resendmsg";

    private static final String BTN_DONOTHING_STOPPAY = "donothing_stoppay";

    private static final String BTN_DONOTHING_UPLOAD = "donothing_upload";

    private static final String BTN_DONOTHING_DOWNLOAD = "donothing_download";

    private static final String BTN_DONOTHING_UNDO = "donothing_undo";

    private static final String KEY_TOOLBAR ="toolbar";

    /**
     * Option variable that marks a release run the user has already confirmed; beforeDoOperation
     * lets the operation go ahead only when this variable is present.
     */
    private static final String RELEASE_AFTERCONFIRM = "notfirstrelease";

    /**
     * Same confirmation marker as RELEASE_AFTERCONFIRM, but for the stop-pay operation.
     */
    private static final String STOPPAY_AFTERCONFIRM = "notfirststoppay";

    /**
     * Only the cells of this column and KEY_RELEASECALAMOUNT are reformatted in packageData.
     */
    private static final String KEY_CALAMOUNT = "calamount";

    private static final String KEY_RELEASECALAMOUNT = "releasecalamount";

    /**
     * Maps the bill id, as a string, to its "calcurrency.sign" and "payoutitem.id" strings.
     * beforePackageData puts entries here and setGridScaleField reads them. Nothing here clears
     * the map, so entries from earlier pages stay until the same id is loaded again.
     */
    private Map<String, Map<String, Object>> onHoldInfoMap = new HashMap<>(16);

    /** 计算批次项目金额位数 **/
    private Map<String, Integer> dataPrecisionMap = new HashMap<>(16);

    /**
     * Per-instance logger; most methods use it to record elapsed milliseconds around slow steps.
     */
    private Log log = LogFactory.getLog(OnHoldBillList.class);

    /**
     * Maps each toolbar operation key to the permission item id that checkPerm tests. Every key
     * handled in beforeItemClick has an entry here, so the lookup never yields null for those
     * keys.
     */
    private static final HashMap<String, String> BTNTOFIDMAP = new HashMap<>(9);

    /**
     * List field keys whose columns beforeCreateListColumns pins, so they stay visible when the
     * grid scrolls sideways.
     */
    private static final HashSet<String> FIXEDFIELDSET = new HashSet<>(16);

    static {
        BTNTOFIDMAP.put("new", "47156aff000000ac");
        BTNTOFIDMAP.put(BTN_DONOTHING_SUBMIT, "0A3CBG6XWQC5");
        BTNTOFIDMAP.put(BTN_DONOTHING_RELEASE, "0ZCQINOEA/CJ");
        BTNTOFIDMAP.put(BTN_DONOTHING_UPLOAD, "1BBRZ331JVCW");
        BTNTOFIDMAP.put(BTN_DONOTHING_DOWNLOAD, "1Z3XAIKM8D4X");
        BTNTOFIDMAP.put("delete", "4715e1f1000000ac");
        BTNTOFIDMAP.put("exportlistbyselectfields", "0YH1MN9OTQ4J");
        BTNTOFIDMAP.put(BTN_DONOTHING_STOPPAY, "0ZCQNHVFZW0E");
        BTNTOFIDMAP.put(BTN_DONOTHING_UNDO, "80513207000000ac");
        BTNTOFIDMAP.put(BTN_DONOTHING_SKIPTOMSGCFG, "13ZV0EY+DM43");
        BTNTOFIDMAP.put(BTN_DONOTHING_RESENDMSG, "13ZV+U8YYC=L");
        FIXEDFIELDSET.add("fseq");
        FIXEDFIELDSET.add("person.person.name");
        FIXEDFIELDSET.add("person.person.number");
        FIXEDFIELDSET.add("status");
        FIXEDFIELDSET.add("salaryfile.number");
    }

    @Override
    public void initialize() {
        // Sets the application id on the show parameter so that later permission and service calls
        // run in the "hsas" app context.
        getView().getFormShowParameter().setAppId("hsas");
    }

    /**
     * Runs once per page before any cell is packaged. It gathers the page's bill ids and payout
     * item ids, reads each bill's currency sign and payout item, and records each payout item's
     * decimal scale. packageData needs both maps filled to format amounts.
     */
    public void beforePackageData(final BeforePackageDataEvent event) {
        // Timestamps on either side of each call only feed the info logs; they have no effect on
        // the result.
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection pageDatas = event.getPageData();
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query event.getPageData:{}", endTime - startTime);
        List<Long> pkIdList = new ArrayList<>(pageDatas.size());
        Set<Long> salaryItemIdSet = new HashSet<>(pageDatas.size());
        //收集当前页的单据id及发放项目id
        for (DynamicObject pageData : pageDatas) {
            // If the row type has no payoutitem property, the page was loaded without that field,
            // and the method returns before querying, which leaves both maps as they were.
            if (!pageData.getDynamicObjectType().getProperties().tryGetValue("payoutitem", new RefObject<>())) {
                return;
            }
            pkIdList.add(pageData.getLong("id"));
            Long payOutItemId = pageData.getLong("payoutitem.id");
            // Ids of zero or less mean no payout item is set, so they are kept out of the
            // precision lookup.
            if (payOutItemId.longValue() > 0) {
                salaryItemIdSet.add(payOutItemId);
            }
        }
        startTime = System.currentTimeMillis();
        // The bills are read again by id because the page rows may not carry calcurrency.sign. An
        // empty id list simply gives an "in" filter with no values.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject[] onHoldArr =
            onHoldHelper.query("id,calcurrency.sign,payoutitem.id", new QFilter("id", "in", pkIdList).toArray());
        endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query onholdbill:{}", endTime - startTime);
        // Values are stored as strings, so setGridScaleField later has to look up precision with
        // the string form of payoutitem.id.
        for (DynamicObject onHold : onHoldArr) {
            Map<String, Object> onHoldMap = new HashMap<>(16);
            onHoldMap.put("calcurrency.sign", onHold.getString("calcurrency.sign"));
            onHoldMap.put("payoutitem.id", onHold.getString("payoutitem.id"));
            this.onHoldInfoMap.put(onHold.getString("id"), onHoldMap);
        }
        startTime = System.currentTimeMillis();
        // setGridScaleField only finds a precision if the keys returned here match the
        // payoutitem.id strings stored above.
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = OnHoldDetailHelper
            .getSalaryItemDataPrecisionInfoMap(salaryItemIdSet);
        endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query getSalaryItemDataPrecisionInfoMap:{}",
            endTime - startTime);
        for (Map.Entry<String, DynamicObject> entry : salaryItemDataPrecisionInfoMap.entrySet()) {
            DynamicObject value = entry.getValue();
            // Two decimal places is the fallback when the helper returns a null entry for a payout
            // item; setGridScaleField uses the same default when no entry exists.
            int dataPrecision = 2;
            if (value != null) {
                dataPrecision = value.getInt("scale");
            }
            dataPrecisionMap.put(entry.getKey(), dataPrecision);
        }
    }

    /**
     * Formats one cell at a time after the parent class has packaged it, reading the maps that
     * beforePackageData filled.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        long startTime = System.currentTimeMillis();
        // The parent runs first, so the format value set below replaces any format value the
        // parent produced for these two columns.
        super.packageData(event);
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList packageData query packageData:{}", endTime - startTime);
        startTime = System.currentTimeMillis();
        // 所有需要格式化的字段
        String fieldKey = ((ColumnDesc)event.getSource()).getFieldKey();
        // Every other column keeps the parent's formatting unchanged.
        if (KEY_CALAMOUNT.equals(fieldKey) || KEY_RELEASECALAMOUNT.equals(fieldKey)) {
            this.setGridScaleField(event, fieldKey);
        }
        endTime = System.currentTimeMillis();
        log.info("================onholdBillList packageData setGridScaleField:{}", endTime - startTime);
    }

    /**
     * 固定指定列
     *
     * @param e 列创建事件参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs e) {
        // In lookup (F7 selection) mode the list is used as a picker, and the method returns
        // without pinning any column.
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        List<IListColumn> columns = e.getListColumns();
        for (IListColumn iListColumn : columns) {
            String listFieldKey = iListColumn.getListFieldKey();
            // Matching uses the list field key, which uses dot paths such as "person.person.name",
            // not the underscore names used by hyperlinks.
            if (FIXEDFIELDSET.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        long startTime = System.currentTimeMillis();
        // Adds an "in" filter on the bill's org id to the main list query; users who have
        // permission on all orgs get no extra filter.
        addOrgPermFilter(e.getQFilters(), "org.id");
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList setFilter addOrgPermFilter:{}", endTime - startTime);
    }

    /**
     * Opens a related page for the clicked hyperlink. The bill is read again first, so a row that
     * another session deleted shows an error and refreshes the list instead of opening a stale
     * record.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // 取消事件
        args.setCancel(true);
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();

        // 行主键
        Long pkId = (Long)billList.getFocusRowPkId();
        DynamicObject onHold = OnHoldBillHelper.queryOnHoldByPkId(pkId);
        if (onHold == null) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("数据已不存在，可能被其他人删除了。", SIMPLE_NAME + "_3", SWC_HSAS_FORMPLUGIN));
            // Refreshing removes the missing row from the grid, so the user is not left clicking
            // it again.
            this.getView().invokeOperation("refresh");
            return;
        }

        String fieldName = args.getFieldName();
        // The switch has no null case, so fieldName must not be null here; a link on any other
        // column does nothing.
        switch (fieldName) {
            case PERSON_EMPNUMBER:
                openOnHoldDetail(onHold);
                break;
            case CALTASK_NUMBER:
                // Opens the calculation person list of the payroll task that the bill belongs to.
                CalPayrollTaskHelper.openCalPersonListView(this, onHold.getLong("caltask.id"));
                break;
            case SALARYFILE_NUMBER:
                Long salaryFileId = onHold.getLong("salaryfile.id");
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        long startTime = System.currentTimeMillis();
        super.beforeBindData(e);
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforeBindData beforeBindData:{}", endTime - startTime);
        // 动态设置计算状态的枚举值
        final List<ValueMapItem> calStatusDefault = CalPersonStatusDefault.getCalStatusValueMapItems();
        // With no items the existing combo entries are left untouched rather than emptied.
        if (calStatusDefault == null || calStatusDefault.isEmpty()) {
            return;
        }
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_calperson");
        // The property is cast to BillStatusProp and then used as a ComboProp, so this code
        // depends on "calstatus" being a bill status field.
        final ComboProp comboProp = (ComboProp)((BillStatusProp)mainType.getProperty("calstatus"));
        // Clearing before adding means repeated binds replace the items instead of adding
        // duplicates to the metadata returned by the cache.
        comboProp.getComboItems().clear();
        comboProp.getComboItems().addAll(calStatusDefault);
    }

    // 打开人员数据及停发详情
    private void openOnHoldDetail(DynamicObject onHold) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_onholddetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("personid", onHold.getLong("person.id"));
        showParameter.setCustomParam("onHoldId", onHold.getLong("id"));
        StringBuilder builder = new StringBuilder();
        builder.append(ResManager.loadKDString("停缓发", SIMPLE_NAME + "_5", SWC_HSAS_FORMPLUGIN)).append(" - ")
            .append(onHold.getString("person.person.name"));
        showParameter.setCaption(builder.toString());
        this.getView().showForm(showParameter);
    }

    /**
     * Runs before an operation. Delete gets the page id; release and stop-pay go through a
     * two-pass confirmation; download is limited to one selected row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "delete":
                // Hands the current page id to the delete operation through its option variables.
                formOperate.getOption().setVariableValue("pageId", this.getView().getPageId());
                break;
            // 解薪时给予提示
            case BTN_DONOTHING_RELEASE:
                RefObject<String> ReleaseAfterConfirm = new RefObject<>();
                // On the first pass the marker is absent, so the helper shows a confirmation for
                // the selected ids and the operation is cancelled. confirmCallBack then runs it
                // again with the marker set, and on that pass the operation proceeds.
                if (!formOperate.getOption().tryGetVariableValue(RELEASE_AFTERCONFIRM, ReleaseAfterConfirm)) {
                    List<Long> selectedRowsId = getSelectedRowsId();
                    OnHoldBillHelper.confirmRelPerson(this.getView(), selectedRowsId);
                    args.setCancel(true);
                }
                break;
            case BTN_DONOTHING_STOPPAY:
                RefObject<String> StopPayAfterConfirm = new RefObject<>();
                if (!formOperate.getOption().tryGetVariableValue(STOPPAY_AFTERCONFIRM, StopPayAfterConfirm)) {
                    List<Long> selectedRowsId = getSelectedRowsId();
                    OnHoldBillHelper.confirmStopPerson(this.getView(), selectedRowsId);
                    args.setCancel(true);
                }
                break;
            case BTN_DONOTHING_DOWNLOAD:
                List<Long> selectedRowsId = getSelectedRowsId();
                // Only selections of more than one row are rejected here. An empty selection
                // passes and is handled by downloadFile.
                if (selectedRowsId.size() > 1) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择一条数据进行下载。", SIMPLE_NAME + "_22", SWC_HSAS_FORMPLUGIN));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the answer to the release and stop-pay confirmations. The callback id has to equal
     * the operation key for the matching case to run, and any answer other than Yes does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        switch (evt.getCallBackId()) {
            case BTN_DONOTHING_RELEASE:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    // The value itself is never read; beforeDoOperation only checks whether the
                    // variable exists.
                    operateOption.setVariableValue(RELEASE_AFTERCONFIRM, "true");
                    this.getView().invokeOperation(BTN_DONOTHING_RELEASE, operateOption);
                }
                break;
            case BTN_DONOTHING_STOPPAY:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(STOPPAY_AFTERCONFIRM, "true");
                    this.getView().invokeOperation(BTN_DONOTHING_STOPPAY, operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取选中的行id
     * 
     * @return 选中行的主键集合
     */
    private List<Long> getSelectedRowsId() {
        // Primary keys are turned into Long through their string form, so a key whose text is not
        // a number throws NumberFormatException.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> pKIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long PrimaryKeyValue = Long.valueOf(String.valueOf(row.getPrimaryKeyValue()));
            pKIds.add(PrimaryKeyValue);
        }
        return pKIds;
    }

    /**
     * 往toolbar注册点击监听及上传监听
     *
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Click listeners are added to the "toolbar" control, while the upload listener is added
        // to "toolbarap"; beforeUpload and afterUpload fire only for uploads from that second
        // control.
        this.addItemClickListeners(KEY_TOOLBAR);
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    /**
     * Adds extra conditions for the filter column drop-downs, chosen by the field being filtered.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "company.name":
                // Limits company choices to admin orgs whose org type standard number is "1020_S".
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "=", "1020_S");
                filters.add(companyFilter);
                break;
            case "org.name":
                // Here the filtered rows are the orgs themselves, so the permission filter applies
                // to "id" instead of "org.id".
                addOrgPermFilter(filters, "id");
                break;
            case "payrollgroup.name":
            case "payrollgroup.id":
            case "caltask.payrollscenev.name":
            case "caltask.payrollscenev.id":
                // Payroll groups and payroll scene versions are limited by their own "org" field.
                setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "company.id":
            case "company.name":
                // 公司
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "=", "1020_S");
                filters.add(companyFilter);
                break;
            case "salaryfile.empgroup.id":
            case "salaryfile.empgroup.name":
                // 人员组别权限数据过滤
                QFilter empGroupFilter =
                    new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "org.id":
            case "org.name":
                addOrgPermFilter(filters, "id");
                break;
            case "department.name":
            case "department.id":
                // 部门行政组织
                QFilter departmentFilter = new QFilter("orgtype.adminorgtypestd.number", "=", "1040_S");
                filters.add(departmentFilter);
                break;
            case "payrollgroup.name":
            case "payrollgroup.id":
            case "caltask.payrollscenev.name":
            case "caltask.payrollscenev.id":
                setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    /**
     * Restricts records to orgs the user has permission on, using the same permission query as
     * addOrgPermFilter but always on the "org" field. A null result or permission on all orgs adds
     * no filter. An empty permitted list adds an "in" filter with no values, which matches
     * nothing.
     */
    public void setOrgAuthorFilter(List<QFilter> qFilters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
            "/UHMBBGZQ65X", "hsas_onholdbill", "47150e89000000ac");
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return;
        }
        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        // Logs the permitted org ids as JSON, which helps trace why a drop-down shows fewer
        // entries than expected.
        log.info("OnHoldBillList.setOrgAuthorFilter: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
        QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
        qFilters.add(permFilter);
    }

    /**
     * Routes each finished operation to its follow-up: showing a result, opening the message
     * configuration, showing resend results, or downloading files.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            case BTN_DONOTHING_SUBMIT:
            case BTN_DONOTHING_RELEASE:
            case BTN_DONOTHING_STOPPAY:
            case BTN_DONOTHING_UNDO:
                showOpResult(args, opKey);
                break;
            case BTN_DONOTHING_SKIPTOMSGCFG:
                openMsgCfgPage();
                break;
            case BTN_DONOTHING_RESENDMSG:
                showResendResult(args);
                break;
            case BTN_DONOTHING_DOWNLOAD:
                downloadFile();
                break;
            default:
                break;
        }
    }

    /**
     * Downloads all attachment URLs of the selected bill. Only the first selected id is checked
     * for existence; when nothing is selected the check is skipped and the helper gets an empty
     * list.
     */
    private void downloadFile() {
        List<Long> selectedRowsId = getSelectedRowsId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // 判断数据是否存在
        if (!selectedRowsId.isEmpty() && !helper.isExists(selectedRowsId.get(0))) {
            return;
        }
        List<String> urlList = OnHoldDetailHelper.getFileUrls(selectedRowsId);
        if (urlList.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("无附件信息。", SIMPLE_NAME + "_30", SWC_HSAS_FORMPLUGIN));
            return;
        }
        for (String url : urlList) {
            //路径URL判断
            if (url.startsWith("http")) {
                this.getView().download(url);
                continue;
            }
            url = OnHoldDetailHelper.getEncodedUrl(url);
            this.getView().download(UrlService.getAttachmentFullUrl(url));
        }
        // The success log entry is written after the loop once the URL list is not empty; no
        // per-file result is checked.
        MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("下载附件成功", "OnHoldBillList_39", SWC_HSAS_FORMPLUGIN);
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", BTN_DONOTHING_DOWNLOAD, "", enumBridge);
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Long> selectedRowsId = getSelectedRowsId();
        if (selectedRowsId.isEmpty()) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME + "_25", SWC_HSAS_FORMPLUGIN));
            return;
        }
        if (selectedRowsId.size() > 1) {
            return;
        }
        //附件信息缓存
        List<Map<String, Object>> attachInfoList = evt.getAttachInfos();
        // Entries are keyed by file name, so two files with the same name leave only the last
        // one's info in the cache.
        Map<String, Map<String, Object>> attacheInfoMap = new HashMap<>(attachInfoList.size());
        for (Map<String, Object> attachInfo : attachInfoList) {
            String fileName = (String)attachInfo.get("name");
            attacheInfoMap.put(fileName, attachInfo);
        }
        // The page cache keeps the map between this request and the later afterUpload request on
        // the same view.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("attacheInfoMap", attacheInfoMap);
    }

    /**
     * Attaches the uploaded files to the selected bill after checking permission and that exactly
     * one row is selected. Each failure path writes an operation log entry before showing its
     * error.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        List<Long> selectedRowsId = getSelectedRowsId();
        long userId = RequestContext.get().getCurrUserId();

        //权限过滤
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
            "hsas_onholdlistnew", "1BBRZ331JVCW");
        if (!permFlag) {
            String msg = ResManager.loadKDString("无“停缓发管理列表”的“上传附件”权限，请联系管理员。", "OnHoldBillList_9", SWC_HSAS_FORMPLUGIN);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件", "OnHoldBillList_29", SWC_HSAS_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", "donothing_upload", "", enumBridge);
            this.getView().showErrorNotification(msg);
            return;
        }

        if (selectedRowsId.isEmpty()) {
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件失败", "OnHoldBillList_40", SWC_HSAS_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", "donothing_upload", "", enumBridge);
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME + "_25", SWC_HSAS_FORMPLUGIN));
            return;
        }
        if (selectedRowsId.size() > 1) {
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件失败", "OnHoldBillList_40", SWC_HSAS_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", "donothing_upload", "", enumBridge);
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请选择一条数据进行上传。", SIMPLE_NAME + "_23", SWC_HSAS_FORMPLUGIN));
            return;
        }
        // The helper takes the list view, presumably to reach the selection and cached attachment
        // info of this page.
        OnHoldDetailHelper.uploadFiles(evt, (IListView)this.getView());
        MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件成功", "OnHoldBillList_41", SWC_HSAS_FORMPLUGIN);
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", "donothing_upload", "", enumBridge);
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("上传成功", SIMPLE_NAME + "_24", SWC_HSAS_FORMPLUGIN));

    }

    /**
     * Opens the message configuration list for on-hold records in a new main tab, using the
     * generic list form with a bill form id.
     */
    private void openMsgCfgPage() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hsbs_onholdmsgcfg");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Reports the result of submit, release, stop-pay or undo. It hides the platform's default
     * message and compares the bill count with the number of successful ids to choose a toast or a
     * summary form.
     */
    private void showOpResult(AfterDoOperationEventArgs args, String opKey) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }

        operationResult.setShowMessage(false);
        int total = operationResult.getBillCount();
        int success = operationResult.getSuccessPkIds().size();

        // Full success shows the operation's own success toast and refreshes the list so the
        // changed statuses appear.
        if (total == success) {
            switch (opKey) {
                case BTN_DONOTHING_SUBMIT:
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("提交成功", SIMPLE_NAME + "_0", SWC_HSAS_FORMPLUGIN));
                    break;
                case BTN_DONOTHING_RELEASE:
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("解薪成功", SIMPLE_NAME + "_15", SWC_HSAS_FORMPLUGIN));
                    break;
                case BTN_DONOTHING_STOPPAY:
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("终止发放成功", SIMPLE_NAME + "_19", SWC_HSAS_FORMPLUGIN));
                    break;
                case BTN_DONOTHING_UNDO:
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("撤销成功", SIMPLE_NAME + "_20", SWC_HSAS_FORMPLUGIN));
                    break;
                default:
                    break;
            }
            this.getView().invokeOperation("refresh");
            return;
        }

        List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
        List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
        for (IOperateInfo iOperateInfo : operateInfoList) {
            errorMsgList.add(iOperateInfo.getMessage());
        }
        //单据有错误消息
        if (total == 1 && errorMsgList.size() == 1) {
            this.getView().showErrorNotification(errorMsgList.get(0));
            return;
        }

        // For example, 5 selected with 3 successes gives fail = 2, and the summary reads 5
        // records, 3 succeeded, 2 failed.
        int fail = total - success;
        showOpMessage(total, success, fail, errorMsgList, opKey);
        // The list is refreshed only when at least one bill changed, so a complete failure leaves
        // the grid as it was.
        if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Checks the user's permission before each toolbar button runs. Each case builds the localized
     * denial message and the operation log label, then hands them to checkPerm, which cancels the
     * click if permission is missing.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getOperationKey();
        MultiLangEnumBridge enumBridge = null;
        switch (opKey) {
            case "new":
                String msg =
                    ResManager.loadKDString("无“停缓发管理列表”的“新增”权限，请联系管理员。", "OnHoldBillList_6", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("新增", "OnHoldBillList_31", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_SUBMIT:
                msg =
                    ResManager.loadKDString("无“停缓发管理列表”的“提交并生效”权限，请联系管理员。", "OnHoldBillList_7", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("提交并生效", "OnHoldBillList_2", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_RELEASE:
                msg = ResManager.loadKDString("无“停缓发管理列表”的“解薪”权限，请联系管理员。", "OnHoldBillList_8", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("解薪", "OnHoldBillList_16", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_UPLOAD:
                msg = ResManager.loadKDString("无“停缓发管理列表”的“上传附件”权限，请联系管理员。", "OnHoldBillList_9", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("上传附件", "OnHoldBillList_29", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_DOWNLOAD:
                msg = ResManager.loadKDString("无“停缓发管理列表”的“下载附件”权限，请联系管理员。", "OnHoldBillList_10", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("下载附件", "OnHoldBillList_32", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case "delete":
                msg = ResManager.loadKDString("无“停缓发管理列表”的“删除”权限，请联系管理员。", "OnHoldBillList_11", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("删除", "OnHoldBillList_33", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case "exportlistbyselectfields":
                msg = ResManager.loadKDString("无“停缓发管理列表”的“导出”权限，请联系管理员。", "OnHoldBillList_12", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("导出", "OnHoldBillList_34", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_STOPPAY:
                msg =
                    ResManager.loadKDString("无“停缓发管理列表”的“终止发放”权限，请联系管理员。", "OnHoldBillList_17", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("终止发放", "OnHoldBillList_35", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_UNDO:
                msg = ResManager.loadKDString("无“停缓发管理列表”的“撤销”权限,请联系管理员。", "OnHoldBillList_18", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("撤销", "OnHoldBillList_36", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_SKIPTOMSGCFG:
                msg = ResManager.loadKDString("无“停缓发管理列表”的“消息配置”权限,请联系管理员。",
                    "OnHoldBillList_27", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("消息配置", "OnHoldBillList_37", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_RESENDMSG:
                msg =
                    ResManager.loadKDString("无“停缓发管理列表”的“重发消息”权限,请联系管理员。", "OnHoldBillList_28", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("重发消息", "OnHoldBillList_38", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;

            default:
                break;
        }
    }

    // 判断权限是否通过
    private void checkPerm(BeforeItemClickEvent evt, String opKey, MultiLangEnumBridge enumBridge, String msg) {
        // 权限校验
        String permItemId = BTNTOFIDMAP.get(opKey);
        long userId = RequestContext.get().getCurrUserId();
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
            "hsas_onholdlistnew", permItemId);
        if (!permFlag) {
            this.getView().showErrorNotification(msg);
            evt.setCancel(true);
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", opKey, "", enumBridge);
        }
    }

    /**
     * Reports the resend result. Full success shows a toast and refreshes. A single failed bill
     * returns before the default message is hidden, so the platform shows its own message for it.
     */
    private void showResendResult(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }

        int total = operationResult.getBillCount();
        int success = operationResult.getSuccessPkIds().size();

        if (total == success) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("重发消息成功", SIMPLE_NAME + "_13", SWC_HSAS_FORMPLUGIN));
            this.getView().invokeOperation("refresh");
            return;
        }

        if (total == 1 && success == 0) {
            return;
        }

        // From here on the default message is suppressed because the summary form below replaces
        // it.
        operationResult.setShowMessage(false);
        List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
        List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
        for (IOperateInfo iOperateInfo : operateInfoList) {
            errorMsgList.add(iOperateInfo.getMessage());
        }
        int fail = total - success;
        showResendMessage(total, success, fail, errorMsgList);
        if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Builds the "selected / succeeded / failed" summary and opens a result form titled with the
     * operation's name. showOpResult only calls it with the four keys handled in the switch.
     */
    private void showOpMessage(int total, int success, int fail, List<String> errorMsgList, String opKey) {
        String message = MessageFormat.format(
                ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", SIMPLE_NAME + "_1", SWC_HSAS_FORMPLUGIN), total,
                success, fail);
        FormShowParameter parameters = null;
        switch (opKey) {
            case BTN_DONOTHING_SUBMIT:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        ResManager.loadKDString("提交并生效", SIMPLE_NAME + "_4", SWC_HSAS_FORMPLUGIN), message,
                        errorMsgList);
                break;
            case BTN_DONOTHING_RELEASE:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        ResManager.loadKDString("解薪", SIMPLE_NAME + "_16", SWC_HSAS_FORMPLUGIN), message, errorMsgList);
                break;
            case BTN_DONOTHING_STOPPAY:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        ResManager.loadKDString("终止发放", SIMPLE_NAME + "_21", SWC_HSAS_FORMPLUGIN), message,
                        errorMsgList);
                break;
            case BTN_DONOTHING_UNDO:
                parameters = SWCShowFormServiceHelper
                        .getOperationResultParameter(ResManager.loadKDString("撤销", SIMPLE_NAME + "_26", SWC_HSAS_FORMPLUGIN),
                                message, errorMsgList);
                break;
            default:
                break;

        }
        this.getView().showForm(parameters);
    }

    /**
     * Opens the same kind of result form for resend, titled with the resend label, and lists each
     * error message.
     */
    private void showResendMessage(int total, int success, int fail, List<String> errorMsgList) {
        String message = ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", SIMPLE_NAME + "_1", SWC_HSAS_FORMPLUGIN,
                total, success, fail);

        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                ResManager.loadKDString("重发消息", SIMPLE_NAME + "_14", SWC_HSAS_FORMPLUGIN), message, errorMsgList);
        this.getView().showForm(parameters);
    }

    /**
     * Adds an "in" filter on the given property with the org ids the user may access. A null
     * result or permission on all orgs leaves the filters unchanged.
     */
    private void addOrgPermFilter(List<QFilter> filters, String propKey) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
            "/UHMBBGZQ65X", "hsas_onholdbill", "47150e89000000ac");
        if (permOrgs != null) {
            if (permOrgs.hasAllOrgPerm()) {
                return;
            }
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter permFilter = new QFilter(propKey, "in", hasPermOrgs);
            filters.add(permFilter);
        }
    }

    /**
     * Builds the display text of an amount cell. The amount is scaled with the payout item's
     * precision, or two digits by default. calamount shows the currency sign plus the amount.
     * releasecalamount shows text only for released bills that have a sign.
     */
    private void setGridScaleField(PackageDataEvent event, String fieldKey) {
        DynamicObject rowData = event.getRowData();
        BigDecimal amount = rowData.getBigDecimal(fieldKey);
        String onHoldId = rowData.getString("id");
        // Rows without an amount or an id keep the format value set by the parent class.
        if (amount == null || onHoldId == null) {
            return;
        }
        Map<String, Object> onHoldMap = onHoldInfoMap.get(onHoldId);
        if (onHoldMap == null) {
            return;
        }
        String calCurrencySign = (String)onHoldMap.get("calcurrency.sign");
        int dataPrecision = 2;
        String payOutItemId = (String)onHoldMap.get("payoutitem.id");
        if (payOutItemId != null && this.dataPrecisionMap.get(payOutItemId) != null) {
            dataPrecision = this.dataPrecisionMap.get(payOutItemId);
        }
        String formatValue = "";
        // Clearing the format value first means the cell shows blank unless one of the conditions
        // below sets text.
        event.setFormatValue(formatValue);
        amount = OnHoldDetailHelper.getScaleFormatValue(amount, dataPrecision);
        // intValue drops the fraction, so with no currency sign an amount such as 0.75 counts as
        // zero and the cell stays blank; with a sign of "¥" and a scaled amount of 1234.50 the
        // cell shows "¥1234.50".
        if (KEY_CALAMOUNT.equals(fieldKey) && (amount.intValue() != 0 || calCurrencySign != null)) {
            // 格式化：币别 +金额
            formatValue = String.join("", calCurrencySign == null ? "" : calCurrencySign, amount.toPlainString());
            event.setFormatValue(formatValue);
        }
        // If the row has no status property, a releasecalamount cell stays blank because the
        // format value was cleared above.
        if (!rowData.getDynamicObjectType().getProperties().tryGetValue("status", new RefObject<>())) {
            return;
        }
        int onHoldStatus = rowData.getInt("status");
        // The released amount is shown only when the bill's status code equals the release status;
        // for any other status the cell stays blank.
        if (calCurrencySign != null && KEY_RELEASECALAMOUNT.equals(fieldKey)
                && OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
            formatValue = String.join("", calCurrencySign, amount.toPlainString());
            event.setFormatValue(formatValue);
        }
    }
}
