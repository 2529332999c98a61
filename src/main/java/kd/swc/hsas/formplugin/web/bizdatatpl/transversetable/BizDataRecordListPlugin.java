package kd.swc.hsas.formplugin.web.bizdatatpl.transversetable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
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
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.transversetable.BizDataEntityTypeBillList;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListExportService;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListHelper;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListService;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.BizDataRecordExportProgressInfo;
import kd.swc.hsas.formplugin.web.bizdatatpl.BizCalTaskCalPeriodRel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class BizDataRecordListPlugin extends SWCDataBaseList {

    public final Log log = LogFactory.getLog(BizDataRecordListPlugin.class);

    /**
     * Used both as the operation key and as the close-callback action id, so closedCallBack can
     * tell the date-update confirmation apart from reject and abandon.
     */
    private static final String DONOTHING_UPDATEBSED = "donothing_updatebsed";
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final int TEXT_DEFAULT_LENGTH = 1000;
    private static final int NUM_DEFAULT_LENGTH = 10;
    private static final String CLOSE_LABEL = "donothing_close";
    private static final String BIZITEMGROUP = "bizitemgroup";
    //缓存业务项数据
    private Map<Long,DynamicObject> cacheBizItemMap=new HashMap<>(16);
    //缓存类型
    private Map<Long,String> cacheDataTypeMap;
    /**
     * Built once by createBillList and returned on later calls, so the control swap into the form
     * tree happens only once per plugin instance.
     */
    private BizDataEntityTypeBillList billList;
    /**
     * App cache region holding the reject and abandon id lists, keyed by a prefix plus the page
     * id.
     */
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";
    /**
     * Option variable that marks the second, confirmed invocation of an operation.
     * beforeDoOperation checks for it and returns at once when it is present.
     */
    private static final  String CALLBACK_INVOKE = "callback_invoke";
    private static final String EXPORT = "donothing_export";
    /**
     * Rows per export page. It sets the page count, each page's first sheet row and the progress
     * "complete" figure.
     */
    public static final Integer PAGE_SIZE = 100;
    private static final String MODULE_NAME = "swc-hsas-formplugin";
    /**
     * Row window passed to the streaming workbook. The export sheet later overrides its own window
     * with -1.
     */
    public static final int ROW_ACCESS_WINDOWS_SIZE = PAGE_SIZE;
    /**
     * Prefixes for page-cache keys. The download task id is appended, so exports running at the
     * same time do not overwrite each other's progress.
     */
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    /**
     * Upper bound the export task waits for all page tasks before it gives up without writing the
     * file.
     */
    public static final int MAX_EXPORT_AWAIT_MINUTES = 30;
    /**
     * Value matched against the modify record's "operate" field to select only effective-date
     * updates.
     */
    private static final String OPERATE_UPDATEBSED = "1";
    /**
     * Model type used both as a filter and as a custom parameter when opening either modify-record
     * list.
     */
    private static final String MODELTYPE_2 = "2";
    /**
     * 表单上按钮的按钮行为
     *
     * @param args BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operate key selects the branch below, and the operate option tells a confirmed
        // re-invocation apart from a user click.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // closedCallBack and bizDataRecordOperate set this variable before re-invoking, so the
        // confirmed run skips the checks and dialogs and is not cancelled here. Without this
        // return the confirmation dialog would open again and again.
        if (formOperate.getOption().tryGetVariableValue(CALLBACK_INVOKE,new RefObject())) {
            // 由closedCallBack或者其他地方调用，不再进入
            return;
        }

        switch (operateKey) {
            // Close is not cancelled. The operation proceeds after this view and its parent are
            // closed.
            case CLOSE_LABEL:
                //关闭
                pageCloseEvent();
                break;
            // Abandon, reject and effective-date update are cancelled on the first click. Only
            // their confirmation forms open here, and the real operation is started later from
            // closedCallBack.
            case "donothing_abandon":
                //废弃
                args.setCancel(true);
                doAbandon();
                break;
            case "donothing_reject":
                //驳回
                args.setCancel(true);
                doReject();
                break;
            case DONOTHING_UPDATEBSED:
                args.setCancel(true);
                doUpdateBsedPop();
                break;
            // These three view actions are not cancelled unless no template is chosen.
            // afterDoOperation then opens the record list, which reads the same parent template
            // value.
            case "donothing_bsedupdaterecord":
            case "donothing_viewmodifyrecord":
            case "donothing_viewmodifyrecordcol":
                IFormView parentView = getView().getParentView();
                DynamicObject bizItemGroup = (DynamicObject) parentView.getModel().getValue(BIZITEMGROUP);
                // 没有选择业务数据模板
                if (SWCObjectUtils.isEmpty(bizItemGroup)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择业务数据模板。", "BizDataRecordListPlugin_05", MODULE_NAME));
                    args.setCancel(true);
                }
                break;
            // Transfer is cancelled here and only the payroll-group picker opens. closedCallBack
            // handles the picked group.
            case "donothing_grptrans":
                args.setCancel(true);
                doPayRollGrpTrans();
                break;
            default:
                break;
        }

    }
    
    /**
     * Base teardown runs first, then GlobalParam.remove() is called when this view is destroyed.
     */
    @Override
    public void destory() {
        super.destory();
        GlobalParam.remove();
    }
    /**
     * 转移
     */
    private void doPayRollGrpTrans() {
        // All selected rows must qualify. For example, with 5 rows selected and only 4 audited
        // with zero usage, the counts differ and the picker never opens.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> payRollGrpTransIdList = filterPayRollGrpTransIdList(selectedRows);
        if (payRollGrpTransIdList.size() != selectedRows.size()) {
            getView().showTipNotification(ResManager.loadKDString("仅支持数据状态为“已审核”，且使用次数为0的数据按薪资核算组转移。" ,
                    "BizDataRecordListPlugin_07", MODULE_NAME));
            return;
        }

        //查询数据规则权限过滤
        QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_transpayrollgrp", "payrollgroup");
        
        // 查询对该授权项具有权限的薪酬福利组织
        HasPermOrgResult hasBuResult = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_transpayrollgrp", "47150e89000000ac");

        // Opens the payroll-group list as a form whose close callback carries the action id
        // donothing_grptrans, so closedCallBack routes the selection to bizDataRecordOperate.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollgrp", false);
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_grptrans"));

        // A null data rule means no extra restriction, so nothing is added.
        if (permFilter != null) {
            //添加过滤条件
            showParameter.getListFilterParameter().getQFilters().add(permFilter);
            log.info("query getDataRuleForBdProp is:{}", permFilter.toString());
        }
        //如果对该授权项不具有所有组织数据权限，按有权限的组织过滤
        if (!hasBuResult.hasAllOrgPerm()) {
            List<Long> orgList = hasBuResult.getHasPermOrgs();
            QFilter orgFilter = new QFilter("org", "in", orgList);
            showParameter.getListFilterParameter().getQFilters().add(orgFilter);
        }
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    
    /**
     * 满足薪资核算组转移的数据ID列表
     *
     * @param selectedRows
     * @return
     */
    private List<Long> filterPayRollGrpTransIdList(ListSelectedRowCollection selectedRows) {
        // Turns the selected rows into their Long primary keys. Each key is cast, so the list must
        // hold Long ids.
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        // The query returns only those selected ids whose audit status is "C" and whose usage
        // count is 0. The caller compares the result size with the selection size.
        QFilter filter = new QFilter("id", "in", bizDataIdList);//ID
        filter.and("auditstatus", "=", "C");//已审核
        filter.and("usagecount", "=", Integer.valueOf(0));//使用次数 = 0 
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
        BizDataHelper bizDataHelper = new BizDataHelper();
        return bizDataHelper.getBizDataIdList(helper, filter);
    }


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "salaryfile.payrollgroup.id":
            // Both payroll-group fields share the payroll-group org permission filter.
            case "salaryfile.payrollgroup.name":
                 //薪酬福利组织数据授权
                setOrgAuthorFilter(filters);
                break;
            case "salaryfile.org.name":
                //行政组织数据授权
                addOrgPermFilter(filters, "id", "/UHMBBGZQ65X", "hsas_bizdatarecord");
                break;
            // Employee groups are limited to the ids returned for the "hsas" app number.
            case "salaryfile.empgroup.name":
                QFilter empGroupFilter = new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "salaryfile.name":
            // Salary-file name and number lookups filter the file's own org id against the
            // permitted orgs.
            case "salaryfile.number":
                addOrgPermFilter(filters, "org.id", "/UHMBBGZQ65X", "hsas_bizdatarecord");
                break;
            default:
                break;
        }
    }

    /**
     * 业务项值列过滤，权限校验
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "salaryfile.payrollgroup.id":
            case "salaryfile.payrollgroup.name":
                 //薪酬福利组织数据授权
                setOrgAuthorFilter(filters);
                break;
            case "salaryfile.org.name":
                //行政组织数据授权
                addOrgPermFilter(filters, "id", "/UHMBBGZQ65X", "hsas_bizdatarecord");
                break;
            case "salaryfile.empgroup.name":
                QFilter empGroupFilter = new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "salaryfile.name":
            case "salaryfile.number":
                addOrgPermFilter(filters, "org.id", "/UHMBBGZQ65X", "hsas_bizdatarecord");
                break;
            default:
                break;
        }
    }

    /**
     * Adds "propKey in permitted orgs" to the list. A null permission result, or permission on all
     * orgs, adds nothing. Callers choose the property path that holds the org id on the listed
     * entity.
     */
    private void addOrgPermFilter(List<QFilter> filters, String propKey, String appId, String entityNum) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
                appId, entityNum, "47150e89000000ac");
        if (permOrgs != null) {
            if (permOrgs.hasAllOrgPerm()) {
                return;
            } else {
                List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                QFilter permFilter = new QFilter(propKey, "in", hasPermOrgs);
                filters.add(permFilter);
            }
        }
    }
    /**
     * 薪酬福利组织数据授权
     * @param qFilters
     */
    public void setOrgAuthorFilter(List<QFilter> qFilters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_bizdatarecord", "47150e89000000ac");
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return;
        } else {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            log.info("BizDataRecordListPlugin.setOrgAuthorFilter: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilters.add(permFilter);
        }
    }
    
    /**
     * 驳回
     */
    private void doReject() {
        // BizDataHelper decides which selected rows may be rejected. Only that subset is confirmed
        // and passed on, not the whole selection.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        BizDataHelper helper = new BizDataHelper();
        //满足驳回条件的ID
        List<Long> rejectIdList = helper.filterRejectIdList(selectedRows, bizDataRecordHelper);
        // When nothing qualifies a tip is shown and no confirmation opens.
        if (rejectIdList.size() == 0 || rejectIdList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据来源为“前端提报”，使用次数为0，数据状态为“已审核”的数据。",
                    "BizDataTplListPlugin_0", MODULE_NAME));
            return;
        }
        // The id list is stored under a key that ends with this page id. closedCallBack passes the
        // page id in the operate option when it invokes the reject operation.
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY);
        String pageId = this.getView().getPageId();
        appCache.put("rejectIdList_"+ pageId, rejectIdList);
        //满足驳回条件的实际数量
        int rejectCount = rejectIdList.size();
        // The confirm form receives both counts. For example, with 10 rows selected and 7
        // qualifying, it gets rejectCount 7 and totalCount 10, plus operate "reject", which tells
        // it which confirmation to show.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("rejectCount",rejectCount);
        showParameter.setCustomParam("totalCount",selectedRows.size());
        showParameter.setCustomParam("operate","reject");
        showParameter.setCaption(ResManager.loadKDString("驳回确认", "BizDataTplListPlugin_1", MODULE_NAME));
        // Closing the confirm form calls closedCallBack with action donothing_reject.
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_reject"));
        getView().showForm(showParameter);
    }

    /**
     * 废弃
     */
    private void doAbandon() {
        //选中的业务数据ID列表
        ListSelectedRowCollection selectedRows = getSelectedRows();

        // Only rows with audit status "C" may be abandoned. Other selected rows are left out of
        // the list.
        List<Long> abandonIdList = filterAbandonIdList(selectedRows);
        //满足废弃条件的ID
        if (abandonIdList.size() == 0 || abandonIdList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据状态为“已审核”的数据。", "BizDataTplListPlugin_3", MODULE_NAME));
            return;
        }
        //满足废弃条件的实际数量
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY);
        // Like the reject list, this cache key includes the page id.
        appCache.put("abandonIdList_"+ this.getView().getPageId(), abandonIdList);
        // Number of rows that will actually be abandoned, sent to the confirm form as
        // abandonCount.
        int abandonCount = abandonIdList.size();

        //选中的业务数据的数据来源是人事
        QFilter filter = new QFilter("id", "in", abandonIdList);
        filter.and("datasources", "=", "3");
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");

        DynamicObject[] recordbizDatas = recordHelper.query("id", new QFilter[]{filter});
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("abandonCount",abandonCount);
        showParameter.setCustomParam("totalCount",selectedRows.size());
        showParameter.setCustomParam("hpdiCount",recordbizDatas.length);
        showParameter.setCustomParam("operate","abandon");
        showParameter.setCaption(ResManager.loadKDString("废弃确认", "BizDataTplListPlugin_4", MODULE_NAME));
        // Closing the confirm form calls closedCallBack with action donothing_abandon, which
        // copies this page's list to the shared key and invokes the operation.
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_abandon"));
        getView().showForm(showParameter);
        
    }


    /**
     * 满足废弃条件的数据ID列表
     *
     * @param selectedRows
     * @return List
     */
    private List<Long> filterAbandonIdList(ListSelectedRowCollection selectedRows) {

        // Same id collection as filterPayRollGrpTransIdList, but only the audit-status condition
        // is applied.
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", bizDataIdList);//ID
        filter.and("auditstatus", "=", "C");//已审核
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_bizdatarecord");

        BizDataHelper bizDataHelper = new BizDataHelper();
        return bizDataHelper.getBizDataIdList(recurHelper, filter);
    }
    
    /**
     * Closes this list view and then its parent, and passes the parent to sendFormAction. With no
     * parent view nothing is closed.
     */
    private void pageCloseEvent() {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            this.getView().close();
            parentView.close();
            getView().sendFormAction(parentView);
        }
    }

    /**
     * Narrows the list to the chosen template's records and applies the optional salary-file,
     * record-id and org-permission filters. The filters are cached for export before and after
     * these additions.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // 检查左树有没有选中，在列表数据
        cacheColumnFilter(event);
        IFormView parentView = this.getView().getParentView();
        // Without a parent view the condition 1 != 1 is always false, so the list stays empty.
        if (parentView == null) {
            event.getQFilters().add(new QFilter("1", "!=", 1));
            return;
        }
        String parentEntityId = parentView.getEntityId();
        // Under any other parent entity no filters are added here, not even the permission filter.
        if (!SWCStringUtils.equals(parentEntityId, "hsas_bizdatarecordlist")) {
            return;
        }
        DynamicObject bizItemGroupObj =  (DynamicObject) parentView.getModel().getValue(BIZITEMGROUP);
        // No template in the parent means an empty list. The code still goes on to add the
        // remaining filters.
        if (SWCObjectUtils.isEmpty(bizItemGroupObj)) {
            event.getQFilters().add(new QFilter("1", "!=", 1));
        } else {
            // The template id comes from the app cache entry "<pageId>_cachegroupid", not from the
            // parent's model value.
            ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
            Long bizItemGroupId = (Long) appCache.get(this.getView().getPageId() + "_cachegroupid", Long.class);
            event.getQFilters().add(new QFilter("bizdataaccesstpl", "=", bizItemGroupId));
        }
        // 按薪资档案过滤
        if (this.getView().getFormShowParameter().getCustomParam("salaryFileId") != null) {
            Long salaryFileId = (Long) this.getView().getFormShowParameter().getCustomParam("salaryFileId");
            event.getQFilters().add(new QFilter("salaryfile.id", "=", salaryFileId));
        }
        // 按前端业务数据ID过滤
        if (this.getView().getFormShowParameter().getCustomParam("bizDataRecordIds") != null) {
            String  bizDataRecordIds = (String) this.getView().getFormShowParameter().getCustomParam("bizDataRecordIds");
            log.info("bizdatarecordlist get bizDataRecordIds is:{}", bizDataRecordIds);
            JSONArray bizDataRecordIdArray = JSONArray.parseArray(bizDataRecordIds);
            Set<Long> bizDataRecordSet = new HashSet<>(bizDataRecordIdArray.size());
            for (int i = 0; i < bizDataRecordIdArray.size(); i++) {
                bizDataRecordSet.add(bizDataRecordIdArray.getLong(i));
            }
            event.getQFilters().add(new QFilter("id", "in", bizDataRecordSet));
        }

        // Unless the user has permission on every org, records are limited to salary files whose
        // org is among the permitted orgs.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_bizdatarecord", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            event.getQFilters().add(new QFilter("salaryfile.org", "in", hasPermOrgResult.getHasPermOrgs()));
        }
        // Called again after the additions above, so the "columnFilterList" entry is rewritten
        // from the event's merged filters. Export reads this entry.
        cacheColumnFilter(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
         // Return data has two shapes. The payroll-group picker returns selected rows, and the
         // confirm forms return a map whose "operate" entry is "ok" when confirmed.
         String actionId = closedCallBackEvent.getActionId();
         Object returnData = closedCallBackEvent.getReturnData();

         if (returnData instanceof ListSelectedRowCollection) {
             // 处理薪资核算组转移
             if (SWCStringUtils.equals(actionId, "donothing_grptrans")) {
                //ListSelectedRowCollection返回值
                 ListSelectedRowCollection selectColl = (ListSelectedRowCollection) returnData;
                 bizDataRecordOperate(selectColl);
             }
         } else {
            // Any non-row return data is treated as a string map. A null map, or an operate value
            // other than "ok", does nothing.
            Map<String, String> rsMap = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (rsMap != null) {
                if ("ok".equals(rsMap.get("operate"))) {
                    // Every re-invoked operation receives the current user id, the page id and
                    // CALLBACK_INVOKE, so beforeDoOperation lets it through.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("userId", String.valueOf(RequestContext.get().getCurrUserId()));
                    option.setVariableValue("pageId", getView().getPageId());
                    option.setVariableValue(CALLBACK_INVOKE, "true");
                    if (SWCStringUtils.equals(actionId, "donothing_reject")) {
                        // The reason typed in the confirm form is passed on. The ids stay in the
                        // page-keyed cache entry that doReject wrote.
                        option.setVariableValue("opreason", rsMap.get("opreason"));
                        option.setVariableValue("pageId", getView().getPageId());
                        //调用驳回操作
                        getView().invokeOperation("donothing_reject", option);
                    } else if (SWCStringUtils.equals(actionId, "donothing_abandon")) {
                        // Abandon also passes the confirm form's reason.
                        option.setVariableValue("opreason", rsMap.get("opreason"));
                        // The operation reads the shared key, so this page's list is copied there
                        // right before it runs.
                        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY);
                        appCache.put("abandonIdList", appCache.get("abandonIdList_" + getView().getPageId(), ArrayList.class));
                        //调用废弃操作
                        getView().invokeOperation("donothing_abandon", option);
                    }
                    // A separate if rather than else-if, but only one of the action ids can match.
                    // The description, the new date value from the confirm form and the parent's
                    // template id go to the operation as strings.
                    if(SWCStringUtils.equals(actionId, DONOTHING_UPDATEBSED)){
                        option.setVariableValue("description",rsMap.get("description"));
                        option.setVariableValue("updatebsed",rsMap.get("updatebsed"));
                        DynamicObject bizItemGroup = (DynamicObject) this.getView().getParentView().getModel().getValue(BIZITEMGROUP);
                        option.setVariableValue(BIZITEMGROUP, bizItemGroup.getString("id"));      
                        getView().invokeOperation(DONOTHING_UPDATEBSED, option);
                    }
                }
            }
        }
    }

    /**
     * 单据列表列定义事件
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        // The framework's columns are replaced by the reordered list with one column per business
        // item.
        List<IListColumn> columns = args.getListColumns();
        List<IListColumn> newColumns = buildBizDataCloumns(columns);
        args.setListColumns(newColumns);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Same source as formOperate. The cast lets the update operations change their refresh
        // behaviour below.
        FormOperate op = (FormOperate) args.getSource();
        // Selected keys are gathered for every operation, though only the record views use them.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Object> primaryKeyValues = Arrays.asList(selectedRows.getPrimaryKeyValues());
        switch (operateKey) {
            case "donothing_abandon":
            case "donothing_reject":
            // Refresh is switched back on so the list reloads after abandon, reject or a date
            // update.
            case DONOTHING_UPDATEBSED: 
                ((IEntityOperate) op).setCancelRefresh(false);
                break;
            // Export starts only after the operation has run, and reads the selection and cached
            // filters again.
            case EXPORT:
                doExport();
                break;
            // All selected ids are passed. With an empty selection the record list is not limited
            // by id.
            case "donothing_bsedupdaterecord":
                viewBsedUpdateRecord(primaryKeyValues);
                break;
            case "donothing_viewmodifyrecord":
                viewBizDataModifyRecord(primaryKeyValues);
                break;
            // This action uses only the focused row, not the selection.
            case "donothing_viewmodifyrecordcol":
                List<Object> focusRows=new ArrayList<>(1);
                focusRows.add(this.getFocusRowPkId());
                viewBizDataModifyRecord(focusRows);
                break;
            case "donothing_grptrans":
                // The list is refreshed only when the transfer succeeded.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
    
    private void viewBizDataModifyRecord(List<Object> primaryKeyValues) {
        // Shows modify records of model type "2" for the parent's current template, limited to the
        // given ids when any are passed.
        QFilter filter = new QFilter("modeltype", "=", MODELTYPE_2);
        if(!CollectionUtils.isEmpty(primaryKeyValues)){
            filter.and("dataid", "in", primaryKeyValues);
        }
        DynamicObject bizItemGroup = (DynamicObject) this.getView().getParentView().getModel().getValue(BIZITEMGROUP);
        filter.and(BIZITEMGROUP,"=",Long.valueOf(bizItemGroup.getLong("id")));
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_bizdatamodify_hvall");
        // Opens as a plain list in a new main tab. The ids are also sent as the "dataids" custom
        // parameter when present.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        if(!CollectionUtils.isEmpty(primaryKeyValues)){
            showParameter.setCustomParam("dataids", primaryKeyValues);
        }
        showParameter.setCustomParam("modeltype", MODELTYPE_2);
        ListFilterParameter filterParams = showParameter.getListFilterParameter();
        filterParams.setQFilters(Collections.singletonList(filter));
        this.getView().showForm(showParameter);
    }



    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in the provider that adds business-item values to each loaded page.
        args.setListDataProvider(new BizDataRecordLoadDataImpl());
    }



    /**
     * 列表数据加载implements
     */
    public  class BizDataRecordLoadDataImpl extends ListDataProvider{

        /**
         * 是否全表选择
         */
        boolean isSelectAllRows=false;
        /**
         * 是否只加载主键列，全选使用，主要针对全选加载
         */
        protected boolean isOnlyPK4SelectedAllRows() {
            // The framework calls this when all rows are selected. From then on this provider
            // instance keeps returning rows without item values, because only primary keys are
            // needed.
            isSelectAllRows = true;
            return true;
        }
        /**
         * Loads the standard page first, then fills in the item values for those rows.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 先使用原生方法获取一般基础数据，再这个基础数据上面加上自己的业务数据
            DynamicObjectCollection bizDataRecordDatas = super.getData(start, limit);
            // Empty pages and select-all loads are returned as loaded, which skips the item
            // lookup.
            if(bizDataRecordDatas == null || bizDataRecordDatas.size() == 0 || isSelectAllRows){
                return bizDataRecordDatas;
            }
            // The row type must have the item properties before the service can set item values on
            // these rows.
            addMainEntityType((MainEntityType) bizDataRecordDatas.getDynamicObjectType());
            BizDataRecordListService service = new BizDataRecordListService();
            Map<Long,String> dataTypeMap= getCacheDataTypeMap();
            // The service receives the id-to-storage-type map to decide how to fill each item
            // value.
            service.getBizDataRecordDatas(bizDataRecordDatas,dataTypeMap);
            return bizDataRecordDatas;
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs event) {

        super.getEntityType(event);
        // The framework's entity type is replaced with the clone that carries the item properties.
        event.setNewEntityType(getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs event) {
        super.onGetControl(event);
        String key = event.getKey();
        Control customControl=null;
        // Only the "billlistap" key gets the custom list. Every other control keeps what the base
        // class returned.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if(customControl!=null){
            event.setControl(customControl);
        }
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Each count column opens a detail view for the focused row's record instead of the
        // default link behaviour.
        String fieldName = args.getFieldName();
        Long focusRowPkId = (Long)getFocusRowPkId();
        switch (fieldName) {
            // Usage count opens the normal usage relation list, and the no-count field opens the
            // no-count list.
            case "usagecount":
                args.setCancel(true);
                openCalTaskAndCalPeriodRel(focusRowPkId, false);
                break;
            case "nocounttimes":
                args.setCancel(true);
                openCalTaskAndCalPeriodRel(focusRowPkId, true);
                break;
            case "updatetimes":
                //查看“前端业务数据（横表）”的“生效日期更新记录”的查看权限
                args.setCancel(true);
                // Viewing effective-date update records needs its own permission for this user.
                // Without it an error is shown and nothing opens.
                long userId = RequestContext.get().getCurrUserId();
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_bizdatarecord", "3PLJZFCY0TLG");
                if (!permFlag) {
                    String errorTips = ResManager.loadKDString("无“前端业务数据（横表）”的“生效日期更新记录”查看权限，请联系管理员。",
                            "BizDataRecordListPlugin_06", MODULE_NAME, new Object[0]);
                    getView().showErrorNotification(errorTips);
                    return;
                }
                //跳转生效日期更新记录
                List<Object> idList=new ArrayList<>(NUM_DEFAULT_LENGTH);
                idList.add(focusRowPkId);
                viewBsedUpdateRecord(idList);
                break;
            default:
                break;
        }
    }
    
    /**
     * Returns the list built earlier when there is one. Otherwise it builds a list over the
     * enriched entity type, binds it to this view and swaps it into the form tree in place of the
     * control with the same key.
     */
    protected BillList createBillList(String key) {
        if (billList != null) {
            return billList;
        }
        billList = new BizDataEntityTypeBillList(getEntityType());
        billList.setKey(key);
        billList.setEntityId("hsas_bizdatarecord");
        ListView listView = (ListView) this.getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);
        // 中间列表替换为自定义的列表
        Container rootControl = (Container) this.getView().getRootControl();
        replaceBillList(rootControl.getItems(), billList);
        return billList;
    }

    /**
     * 中间列表替换为自定义的列表
     * @param items 所有控件
     * @param billList 自定义列表
     */
    private void replaceBillList(List<Control> items, Control billList) {  
        // Depth-first search. A match replaces the control in its parent's item list and stops
        // scanning that level, while nested containers are searched recursively.
        for (int i = 0; i < items.size(); i++) {  
            Control control = items.get(i);  
            if (control.getKey().equals(billList.getKey())) {  
                items.set(i, billList);
                return;
            }  
            if (control instanceof Container) {  
                replaceBillList(((Container) control).getItems(), billList);
            }  
        }  
    }  

    /**
     * 获取业务数据的实体类型
     */
    private MainEntityType getEntityType() {
        // Works on a clone of the cached metadata so added item properties do not change the
        // shared type. It falls back to the original type if cloning fails or no item property
        // could be added.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_bizdatarecord");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
        }
        if (mainEntityType == null) {
            return mainType;
        }
        MainEntityType returnEntityType = addMainEntityType(mainEntityType);
        if (returnEntityType == null) {
            return mainType;
        }
        return returnEntityType;
    }


    /**
     * Adds one property per template item to the given type and returns it. It returns null when
     * no template id is cached for this page, the template detail is empty or it has no item
     * entries.
     */
    private MainEntityType addMainEntityType(MainEntityType mainEntityType ) {

        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
        if(bizItemGroupId==null){
            return null;
        }
        BizDataRecordListHelper bizDataRecordListHelper=new BizDataRecordListHelper();
        // The template detail is memoized per template id in cacheBizItemMap, which
        // buildBizDataCloumns shares.
        DynamicObject bizItemGroupDetailObj=cacheBizItemMap.get(bizItemGroupId);
        if(bizItemGroupDetailObj==null){
            bizItemGroupDetailObj=bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            cacheBizItemMap.put(bizItemGroupId,bizItemGroupDetailObj);
        }
        if(SWCObjectUtils.isEmpty(bizItemGroupDetailObj)){
            return null;
        }
        DynamicObjectCollection bizItemColl= bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        if(bizItemColl==null || bizItemColl.size()==0){
           return null;
        }
        //获取数据类型
        Map<Long,String> dataTypeMap=getCacheDataTypeMap();
        for(DynamicObject bizItemEntryObj:bizItemColl){
            DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
            DynamicObject dataTypeObj=bizItemObj.getDynamicObject("datatype");
            long dataTypeId=dataTypeObj.getLong("id");
            // A data type id missing from the map gives null, and addBizItemProp then adds nothing
            // for that item.
            String dataType=dataTypeMap.get(dataTypeId);
            addBizItemProp(bizItemObj,dataType,mainEntityType);
        }
        return  mainEntityType;
    }

    /**
     * 获取获取缓存的类型
     * @return
     */
    private Map<Long,String> getCacheDataTypeMap() {

        if (cacheDataTypeMap != null && cacheDataTypeMap.size() > 0) {
            return cacheDataTypeMap;
        }
        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        DynamicObject[] dataTypeArray = bizDataRecordListHelper.getDataType();
        if (dataTypeArray == null || dataTypeArray.length == 0){
            return new HashMap<>(16);
        }

        Map<Long, String> dataTypeMap = new HashMap<>(16);
        for(DynamicObject dataTypeObj:dataTypeArray){
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeObj.getString("storagetype");
            dataTypeMap.put(dataTypeId,dataType);
        }
        cacheDataTypeMap = dataTypeMap;
        return dataTypeMap;

    }


    /**
     * Adds a property whose name is the item number in lower case, for example "ABC01" becomes
     * "abc01". This must match the column key built in addBizItemColumns. Storage types other than
     * the four handled here add no property.
     */
    private void addBizItemProp(DynamicObject bizItemObj, String dataType, DynamicObjectType mainEntityType) {

        String bizItemNumber = bizItemObj.getString("number");
        String bizItemName = bizItemObj.getString("name");

        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            // Text length comes from the item's "datalength", and 0 falls back to 1000.
            property.setMaxLenth(bizItemObj.getInt("datalength") == 0?TEXT_DEFAULT_LENGTH:bizItemObj.getInt("datalength"));
            mainEntityType.addProperty(property);
        } else if (SWCShowType.NUM.getCode().equals(dataType)) {
            DecimalProp property = new DecimalProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            // Numbers use precision 23. The scale comes from "scalelimit", for example "2" gives
            // scale 2, and an empty value gives 10. A non-numeric scalelimit throws
            // NumberFormatException.
            property.setPrecision(23);
            String scalelimit = bizItemObj.getString("scalelimit");
            if(SWCStringUtils.isEmpty(scalelimit)){
                property.setScale(NUM_DEFAULT_LENGTH);
            }else{
                property.setScale(Integer.parseInt(scalelimit));
            }
            // Zeros are shown, and null is allowed so an empty value stays empty rather than
            // becoming 0.
            property.setZeroShow(true);
            property.setEnableNull(true);
            mainEntityType.addProperty(property);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            DateProp property = new DateProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            mainEntityType.addProperty(property);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            //金额类型长度固定为50
            property.setMaxLenth(50);
            mainEntityType.addProperty(property);
        }
    }


    /**
     * Needs at least four columns. The first four are marked fixed and placed first, the item
     * columns follow, and then the remaining original columns. For example, [a,b,c,d,e,f] with
     * items x and y becomes [a,b,c,d,x,y,e,f].
     */
    private List<IListColumn> buildBizDataCloumns(List<IListColumn> columns) {

        //构建业务项列
        List<IListColumn> newColumns=new ArrayList<>(NUM_DEFAULT_LENGTH);
        // Fixing is applied to the original columns before the early returns, so those four stay
        // fixed even when the original list is returned.
        for(int i=0;i<=3;i++){
            columns.get(i).setFixed(true);
            newColumns.add(columns.get(i));
        }
        BizDataRecordListHelper bizDataRecordListHelper=new BizDataRecordListHelper();


        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
        // With no cached template, no detail or no entries, the original column list is returned
        // unchanged.
        if(bizItemGroupId==null){
            return columns;
        }
        DynamicObject bizItemGroupDetailObj=cacheBizItemMap.get(bizItemGroupId);
        if(bizItemGroupDetailObj==null){
            bizItemGroupDetailObj=bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            cacheBizItemMap.put(bizItemGroupId,bizItemGroupDetailObj);
        }
        if(SWCObjectUtils.isEmpty(bizItemGroupDetailObj)){
            return columns;
        }
        DynamicObjectCollection bizItemColl= bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        if(bizItemColl==null || bizItemColl.size()==0){
            return columns;
        }
        //获取数据类型
        Map<Long,String> dataTypeMap=getCacheDataTypeMap();
        for(DynamicObject bizItemObj:bizItemColl){
            DynamicObject bizItemInfo = bizItemObj.getDynamicObject("bizitem");
            // Entries without a business item get no column.
            if (SWCObjectUtils.isEmpty(bizItemInfo)){
                continue;
            }
            String bizItemNumber=bizItemInfo.getString("number");
            String bizItemName=bizItemInfo.getString("name");
            DynamicObject dataTypeObj=bizItemInfo.getDynamicObject("datatype");
            long dataTypeId=dataTypeObj.getLong("id");
            String dataType=dataTypeMap.get(dataTypeId);
            addBizItemColumns(bizItemNumber,bizItemName,dataType,newColumns);
        }
        // The columns after the first four are added after all item columns, in their original
        // order.
        for(int i=4;i<columns.size();i++){
            newColumns.add(columns.get(i));
        }
        return newColumns;
    }

    /**
     * 增加业务项列
     */
    private void addBizItemColumns(String number, String name, String dataType, List<IListColumn> columns){


        // Number items get a decimal column that shows zeros. Every other storage type, including
        // date and amount, gets a plain column. Both use the lower-cased item number as key and
        // field key.
        if(SWCShowType.NUM.getCode().equals(dataType)){
            DecimalListColumn decimalCol = new DecimalListColumn();
            decimalCol.setCaption(new LocaleString(name));
            decimalCol.setKey(number.toLowerCase());
            decimalCol.setListFieldKey(number.toLowerCase());
            decimalCol.setZeroShow(true);
            columns.add(decimalCol);
        }else{
            ListColumn column  = new ListColumn();
            column.setCaption(new LocaleString(name));
            column.setKey(number.toLowerCase());
            column.setListFieldKey(number.toLowerCase());
            columns.add(column);
        }
    }

    /**
     * Lists the calculation relations for one record. A null id opens nothing. The record's
     * non-business-data rows are looked up and their ids become the "bizdataid in" filter.
     */
    private void openCalTaskAndCalPeriodRel(Long bizDataRecordId, boolean isNoCnt) {
        if (bizDataRecordId == null) {
            return;
        }
        Set<Long> bizDataRecordIsSet = new HashSet<>(1);
        bizDataRecordIsSet.add(bizDataRecordId);
        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        DynamicObject[] nonBizDatas = bizDataRecordListHelper.getNonBizDataRecordDatasByIds(bizDataRecordIsSet);
        Set<Long> nonBizDataIdSet = new HashSet<>(16);
        for (DynamicObject nonBizDataObj : nonBizDatas) {
            nonBizDataIdSet.add(nonBizDataObj.getLong("id"));
        }
        QFilter filter = new QFilter("bizdataid", "in", nonBizDataIdSet);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        // The flag selects the relation list, either the no-count relation or the calculation
        // relation list.
        if (isNoCnt) {
            showParameter.setBillFormId("hsas_noncalbsnocntrel");
        } else {
            showParameter.setBillFormId("hsas_calnonbizdatarel");
        }
        // Opens as a modal single-select lookup, 960 by 580 pixels, without a title, with
        // BizCalTaskCalPeriodRel added as a plugin and pageType "bizDataRecord".
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCaption(ResManager.loadKDString("使用详情", "BizDataRecordListPlugin_5", MODULE_NAME));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        showParameter.setCustomParam("pageType", "bizDataRecord");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        showParameter.addCustPlugin(BizCalTaskCalPeriodRel.class.getName());

        getView().showForm(showParameter);
    }


    /**
     * 前端业务数据列表导出
     */
    private void doExport() {
        // A new BillList bound to this view with the same key is used only to read the current
        // selection.
        BillList billListAp = new BillList();
        billListAp.setKey(KEY_BILL_LIST_AP);
        billListAp.setEntityId("hsas_bizdatarecord");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];

        // Each selected primary key is unboxed into a long. An empty selection leaves the array
        // empty, so getQueryFilters adds no id filter and every matching record is exported.
        for (int index = 0; index < size; index++) {
            selectRows[index] = (Long) selectedRows.get(index).getPrimaryKeyValue();
        }
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
        // Without a cached template id there is nothing to export.
        if(bizItemGroupId==null){
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "BizDataRecordListPlugin_4", MODULE_NAME, new Object[0]));
            return;
        }
        QFilter[] filters = getQueryFilters(selectRows, bizItemGroupId);
        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        // The template detail is loaded fresh here rather than taken from cacheBizItemMap.
        DynamicObject bizItemGroupDetailObj = bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return;
        }
        DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        BizDataRecordListExportService bizDataRecordListExportService = new BizDataRecordListExportService();
        Map<String,String> headerMap = bizDataRecordListExportService.getExportHeaders(bizItemColl);
        startExport(filters, headerMap, bizItemGroupId, bizItemColl);

    }

    /**
     * Builds a single filter: the template, then "id in" the selected ids when there are any, then
     * each cached column filter deserialized with fromSerializedString and ANDed in. For example,
     * template 7 with ids {1,2} gives template = 7 and id in (1,2), plus whatever the list was
     * filtered by.
     */
    private QFilter[] getQueryFilters(long[] selectRows, Long bizItemGroupId) {

        QFilter filter = new QFilter("bizdataaccesstpl", "=", bizItemGroupId);
        if (selectRows != null && selectRows.length > 0) {
            filter.and("id", "in", selectRows);
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<String> columnFilterList = (List<String>) pageCache.get("columnFilterList", List.class);
        if (columnFilterList != null && columnFilterList.size() > 0) {
            for (String columnFilterStr : columnFilterList) {
                QFilter columnFilter = QFilter.fromSerializedString(columnFilterStr);
                filter.and(columnFilter);
            }
        }
        return new QFilter[] {filter};
    }


    /**
     * Export driver. It prepares per-item number formats, counts the rows, opens the progress form
     * and hands the sheet building to a background task, so the request returns at once.
     */
    private void startExport(QFilter[] filters, Map<String, String> headerMap, Long bizItemGroupId, DynamicObjectCollection bizItemColl) {
        Map<Long,String> dataTypeMap = getCacheDataTypeMap();
        Map<String,Map<String,Object>> bizItemDetailMap=new HashMap<>(bizItemColl.size());
        // Only items with the number storage type get an entry. Each maps the item number to its
        // type, name and scale, with 10 when scalelimit is empty, and other items are skipped.
        for(DynamicObject bizItemEntryObj:bizItemColl){
            DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
            String number = bizItemObj.getString("number");
            DynamicObject dataTypeObj=bizItemObj.getDynamicObject("datatype");
            long dataTypeId=dataTypeObj.getLong("id");
            String dataType=dataTypeMap.get(dataTypeId);
            if(SWCStringUtils.isEmpty(dataType)){
                continue;
            }else if(!SWCShowType.NUM.getCode().equals(dataType)){
                continue;
            }
            Map<String,Object> decimalMap=new HashMap<>(3);
            decimalMap.put("dataType",SWCShowType.NUM.getCode());
            decimalMap.put("bizItemName",bizItemObj.get("name"));
            String scalelimit = bizItemObj.getString("scalelimit");
            if(SWCStringUtils.isEmpty(scalelimit)){
                decimalMap.put("scale",NUM_DEFAULT_LENGTH);
            }else{
                decimalMap.put("scale",Integer.parseInt(scalelimit));
            }
            bizItemDetailMap.put(number,decimalMap);
        }
        /**
         * 下载任务编号
         */
        String downLoadTaskId = TaskUtil.getExportTaskID();
        // Counts the matching rows with the same filters the page tasks use.
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load",
                "hsas_bizdatarecord", filters);

        // A count of zero shows a tip and stops before any progress form or thread is started.
        if(totalElements == 0){
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "BizDataRecordListPlugin_4", MODULE_NAME, new Object[0]));
            return;
        }
        // Rounds up. For example, 250 rows give 3 pages, and the latch starts at 3 with one
        // count-down per page task.
        int totalPages = (int) Math.ceil(1.0 * totalElements / PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);
        LocalDate now = LocalDate.now();
        // Month and day are padded to two digits each, so the file name ends in four digits.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = MessageFormat.format(ResManager.loadKDString("导出列表_前端业务数据（横表）_{0}", "BizDataRecordListPlugin_2", MODULE_NAME, new Object[0]), date);

        // The request context is captured on the calling thread and copied into the outer task and
        // into each page task.
        RequestContext ctx = RequestContext.get();
        BizDataRecordExportProgressInfo progressInfo = new BizDataRecordExportProgressInfo();

        ThreadPools.executeOnce("BIZDATARECORD_EXPORT_EXCEL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            // 起始时间
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            // try-with-resources closes the workbook when the task ends, whether or not the file
            // was written.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(ROW_ACCESS_WINDOWS_SIZE)) {
                SXSSFSheet sheet = wb.createSheet();
                // A window of -1 keeps all rows in memory. Pages that finish in any order can then
                // still write their rows at their own indexes.
                sheet.setRandomAccessWindowSize(-1);
                wb.setSheetName(0, fileName);
                BizDataRecordListExportService bizDataRecordListExportService = new BizDataRecordListExportService();
                // The header row is written first, so data starts at row 1.
                bizDataRecordListExportService.write2ExportHead(sheet, headerMap);
                // 多线程生成excel数据
                Lock lock = new ReentrantLock();
                AtomicBoolean pageFailed = new AtomicBoolean(false);
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    // Copies the loop index into a variable the page task can capture.
                    int currentPage = pageIndex;
                    SWCThreadPoolFactory.getBizdataExportThreadpool().execute(() -> {
                        try {
                            RequestContext.copyAndSet(ctx);
                            // Data is fetched before the lock is taken, so pages query in parallel
                            // and only the sheet writes run one at a time.
                            List<Map<String, Object>> data = bizDataRecordListExportService.getExportData(filters, bizItemGroupId, currentPage, PAGE_SIZE);
                            lock.lock();
                            // Each page starts at row page × 100 + 1. For example, page 2 writes
                            // from row 201, because row 0 holds the header.
                            bizDataRecordListExportService.write2ExportContent(sheet, currentPage * PAGE_SIZE + 1, data, headerMap,bizItemDetailMap);
                        } catch (Exception e) {
                            // A failed page only sets the flag and logs the error. The finally
                            // block still counts it down, so the waiting task does not hang until
                            // the timeout.
                            pageFailed.set(true);
                            log.error("BizDataRecordListExportPlugin.doExportAll.error. ", e);
                        } finally {
                            // 取数失败时未加锁，不能解锁
                            if (((ReentrantLock) lock).isHeldByCurrentThread()) {
                                lock.unlock();
                            }
                            // Counted down exactly once per page task, whether it succeeded or
                            // failed.
                            countDownLatch.countDown();
                            // 写入pageCache
                            SWCPageCache pageCache = new SWCPageCache(this.getView());
                            // 保留2位小数，四舍五入
                            double percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
                            double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                            long complete = 0;
                            // With fewer than 100 rows the only page covers them all. Otherwise it
                            // is done pages × 100, capped at the total. For example, 250 rows with
                            // 3 pages done gives 300, capped to 250.
                            if (totalElements < PAGE_SIZE) {
                                complete = totalElements;
                            } else {
                                complete = (totalPages - countDownLatch.getCount()) * PAGE_SIZE;
                                if (complete > totalElements) {
                                    complete = totalElements;
                                }
                            }
                            // Stored under keys that end with the download task id, the same id
                            // passed to the progress form, and mirrored into the task cache.
                            pageCache.put(PROGRESS + downLoadTaskId, progress);
                            pageCache.put(COMPLETE + downLoadTaskId, complete);
                            pageCache.saveChanges();
                            TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int) complete, downLoadTaskId);
                        }
                    });
                }

                // The file is written only if every page counted down within 30 minutes and no
                // page failed. Otherwise nothing is flushed, and the progress stays at whatever
                // the pages reported.
                boolean isSuccess = countDownLatch.await(MAX_EXPORT_AWAIT_MINUTES, TimeUnit.MINUTES);
                // Runs only when the wait finished in time and no page failed.
                if (isSuccess && !pageFailed.get()) {
                    flushAll(headerMap, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo, totalElements);
                }
            } catch (Exception e) {
                // Errors from the outer task are only logged. The progress values stay as the page
                // tasks last wrote them.
                log.error(e);
            }
        });

    }

    /**
     * Opens the modal progress form with the page id, total row count, status 0, download task id
     * and a row-count message. It then seeds the progress and complete values for that task in the
     * page cache.
     */
    private void openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch, String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCaption(ResManager.loadKDString("前端业务数据（横表）导出进度", "BizDataRecordListPlugin_1", MODULE_NAME, new Object[0]));
        para.setCustomParam("exportMsg", ResManager.loadKDString("共选中%s条记录", "BizDataRecordListPlugin_3", MODULE_NAME, new Object[0]));

        /**
         * 初始化progress和complete值
         */
        SWCPageCache pageCache = new SWCPageCache(getView());
        // startExport returns before this point when the count is zero, so from that caller the
        // else branch runs.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            // At this point no page has counted down yet, so both values are 0. For example, with
            // 3 pages (3 − 3) / 3 = 0 in integer division and complete is 0 × 100 = 0.
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100L);
        }
        pageCache.saveChanges();

        // Closing the progress form calls closedCallBack with action id "openExportProgressBar".
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }


    /**
     * Widens the columns, writes the workbook to a file and publishes its URL together with the
     * final progress figures.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages, StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId, BizDataRecordExportProgressInfo progressInfo, int totalElements) throws IOException {
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        // Every header column except "fseq" is made four times as wide. For example, a width of
        // 2000 units becomes 8000.
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            Map<String, String> columnMap = headList.get(i);
            String key = columnMap.get("key");
            if (SWCStringUtils.equals(key, "fseq")) {
                sheet.setColumnWidth(i, columnWidth);
            } else {
                sheet.setColumnWidth(i, columnWidth * 4);
            }
        }
        // The file is written before any progress is marked complete, so the URL exists when
        // progress reaches 100.
        String url = SWCExportDataHelper.safeWriteFile(sheet.getWorkbook(), fileName);
        SWCPageCache pageCache = new SWCPageCache(getView());
        Double percent;
        // Called only after the latch reached zero, so the percent works out to 100 here.
        if (totalPages <= 0) {
            percent = 100.0;
        } else {
            percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
        }


        // The URL, 100 percent and the full row count are stored together, and the URL is also set
        // on the progress info.
        if (percent >= 100) {
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            pageCache.put(COMPLETE + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);
        }
        // 保留2位小数，四舍五入
        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        // The rounded progress and the full row count go to the task cache for this download task.
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, totalElements, downLoadTaskId);

        stopWatch.stop();
        // Logs the elapsed time and the latch count, which is 0 on this path.
        log.info("ending export data: {},countdown: {}", stopWatch.toString(), countDownLatch.getCount());

    }
    
    /**
     * Serializes each non-null merged filter and stores the list as "columnFilterList" in the page
     * cache for getQueryFilters to rebuild. A null or empty merged list leaves any earlier entry
     * in place.
     */
    private void cacheColumnFilter(SetFilterEvent event) {
        List<QFilter> filterList = event.getMergeQFilters();
        if (filterList != null && filterList.size() > 0) {
            List<String> columnFilterList = new ArrayList<String>(filterList.size());
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            for (QFilter qFilter : filterList) {
                if (qFilter == null) {
                    continue;
                }
                String comulnFilterStr = qFilter.toSerializedString();
                columnFilterList.add(comulnFilterStr);
            }
            pageCache.put("columnFilterList", columnFilterList);
        }
    }

    /**
     * The confirmation opens only when every selected row may have its date updated. Otherwise an
     * error is shown.
     */
    private void doUpdateBsedPop() {
        if (!updateBsed()) {
            getView().showErrorNotification(ResManager.loadKDString("仅支持数据状态为“已审核”，且使用次数为0的数据更新生效日期。", "NonRecurBizDataListPlugin_01",
                    MODULE_NAME, new Object[]{}));
            return;
        }
        openUpdateBsedPop();
    }
    
    /**
     * True only when every selected id is audited ("C") with usage count zero. For example, 3
     * selected rows with 2 matches return false.
     */
    private boolean updateBsed() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Object> bizDataIdList = Arrays.asList(selectedRows.getPrimaryKeyValues());
        QFilter filter = new QFilter("id", "in", bizDataIdList);
        filter.and("auditstatus", "=", "C");
        filter.and("usagecount", "=", BigDecimal.ZERO);

        SWCDataServiceHelper nonRecurHelper = new SWCDataServiceHelper("hsas_bizdatarecord");

        BizDataHelper bizDataHelper = new BizDataHelper();
        DynamicObject[] bizDataColl = bizDataHelper.getBizDataColl(nonRecurHelper, filter);
        if (bizDataIdList.size() != bizDataColl.length) {
            return false;
        }
        return true;
    }
    
    /**
     * Opens the date-update confirm form at 460 by 310 pixels with operate "updateBsed". On close,
     * closedCallBack reads "description" and "updatebsed" from the result and invokes the update
     * operation.
     */
    private void openUpdateBsedPop() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("operate","updateBsed");
        StyleCss css = new StyleCss();
        css.setWidth("460px");
        css.setHeight("310px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(ResManager.loadKDString("请选择生效日期", "NonRecurBizDataListPlugin_02",
                MODULE_NAME, new Object[]{}));
        showParameter.setCloseCallBack(new CloseCallBack(this, DONOTHING_UPDATEBSED));
        getView().showForm(showParameter);
    }

    /**
     * Lists only effective-date update records ("operate" = "1", model type "2") for the parent's
     * template, limited to the given ids when any are passed, in a new main tab.
     */
    private void viewBsedUpdateRecord(List<Object> primaryKeyValues) {
        DynamicObject bizItemGroup = (DynamicObject) this.getView().getParentView().getModel().getValue(BIZITEMGROUP);
        QFilter filter = new QFilter("operate", "=", OPERATE_UPDATEBSED);
        filter.and("modeltype", "=", MODELTYPE_2);
        filter.and(BIZITEMGROUP, "=", Long.valueOf(bizItemGroup.getLong("id")));
        if(!CollectionUtils.isEmpty(primaryKeyValues)){
            filter.and("dataid", "in", primaryKeyValues);
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_bizdatamodify_hvbsed");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        showParameter.setCustomParam("modeltype", MODELTYPE_2);
        showParameter.setCaption(ResManager.loadKDString("生效日期更新记录", "BizDataRecordListPlugin_6",
                MODULE_NAME, new Object[]{}));
        ListFilterParameter filterParams = showParameter.getListFilterParameter();
        filterParams.setQFilters(Collections.singletonList(filter));
        this.getView().showForm(showParameter);
    }

    /**
     * Handles the picked payroll group. An empty pick does nothing, and only the first row is
     * used.
     */
    private void bizDataRecordOperate(ListSelectedRowCollection selectColl) {

        if (selectColl == null || selectColl.size() == 0) {
            return;
        }
        //选中的薪资核算组ID
        Long payRollGroupId = (Long) selectColl.get(0).getPrimaryKeyValue();
        OperateOption option = OperateOption.create();
        DynamicObject bizItemGroup = (DynamicObject) this.getView().getParentView().getModel().getValue(BIZITEMGROUP);//业务数据模板
        Long bizItemGroupId = bizItemGroup.getLong("id");
        String bizItemGroupName = bizItemGroup.getString("name");
        BizDataHelper bizDataHelper = new BizDataHelper();
        // 根据薪资核算组查询薪资核算组单据 Map<String, Object> 返回值 payRollGroupId : Long; payRollGroupName : String;
        Map<String, Object> payRollGroupInfo = bizDataHelper.getPayRollGroupOrgId(payRollGroupId);
        //薪酬福利组织
        Long payRollGroupOrgId = (Long) payRollGroupInfo.get("payRollGroupId");
        String payRollGroupName = (String) payRollGroupInfo.get("payRollGroupName");
        Set<Long> bizItemGroupIdSet = new HashSet<Long>(1);
        bizItemGroupIdSet.add(bizItemGroupId);
        // The template must be usable in that org. If the returned set is null, empty or lacks the
        // template id, an error naming the template and the group is shown and nothing is
        // transferred.
        Set<Long> queryBizItemGroupIdSet = SWCPermissionServiceHelper.queryBaseDataUseOrgSet("hsbs_bizitemgroup", payRollGroupOrgId, bizItemGroupIdSet);
        if (queryBizItemGroupIdSet == null || queryBizItemGroupIdSet.size() == 0 || !queryBizItemGroupIdSet.contains(bizItemGroupId)) {
            String errorMsg = ResManager.loadKDString("转移失败：业务数据模板“{0}”在转移后算发薪管理组织“{1}”下不可用。", "BizDataRecordListPlugin_08", MODULE_NAME, new Object[0]);
            getView().showErrorNotification(MessageFormat.format(errorMsg, bizItemGroupName, payRollGroupName));
            return;
        }


        //薪资核算组ID
        option.setVariableValue("payRollGroupId", String.valueOf(payRollGroupId));
        //业务数据模板ID
        option.setVariableValue("bizItemGroupId", String.valueOf(bizItemGroupId));
        option.setVariableValue(CALLBACK_INVOKE, "true");
        getView().invokeOperation("donothing_grptrans", option);

    }
}
