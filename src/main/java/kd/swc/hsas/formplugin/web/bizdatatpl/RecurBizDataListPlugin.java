/*
 * Drives the list page of recurring-item business data (hsas_recurbizdata). Each custom
 * donothing_* operation is cancelled in beforeDoOperation, checked against fresh queries, and
 * turned into a modal confirmation form. When that form closes, closedCallBack either opens a
 * second confirmation or re-invokes the operation with the CALLBACK_INVOKE option, which lets
 * beforeDoOperation pass it through. Values needed between the first click and the re-invocation
 * live in the page cache (audit, unaudit, filter ids) or in the app-level cache under keys
 * suffixed with the page id (reject, abandon, end-date update). They are copied to unsuffixed keys
 * just before the operation runs. The plugin also narrows list filters and F7 pickers to the
 * user's permitted organisations, and can open the list preset to a given set of record ids.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.service.BizDataRecoverBsledService;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;

/**
 * Keeps no instance fields. Data that must survive from an operation click, through its
 * confirmation form, to closedCallBack is held in the page cache or the shared app cache.
 */
public class RecurBizDataListPlugin extends SWCDataBaseList {

    /**
     * Option variable that marks an operation as re-invoked by this plugin. When an option carries
     * it, beforeDoOperation returns before its switch, so the re-invoked operation is not
     * cancelled again and does not reopen its confirmation form. closedCallBack sets it on every
     * operation it invokes from a confirmation.
     */
    private static final String CALLBACK_INVOKE = "callback_invoke";


    private static final Log log = LogFactory.getLog(RecurBizDataListPlugin.class);

    /**
     * hsas_bizdata_cache_key
     */
    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";

    /**
     * closecalbackaudit
     */
    private static final String CLOSE_CALBACK_AUDIT = "closecalbackaudit";

    /**
     * closecalbackunaudit
     */
    private static final String CLOSE_CALBACK_UNAUDIT = "closecalbackunaudit";

    /**
     * closecalbackreject
     */
    private static final String CLOSE_CALBACK_REJECT = "closecalbackreject";

    /**
     * 最大操作（驳回）条数
     */
    private static final int MAX_OP_COUNT = 5000;

    /**
     * Batch size handed to both payroll-group transfer operations. closedCallBack passes it as the
     * string "500" in the batchop_batchsize option when it re-invokes them.
     */
    private static final int BATCH_TRANS_PAYROLLGRP_NUM = 500;

    /**
     * Moves the optional "filterIdList" custom parameter, a list of record ids, into the page
     * cache as JSON, then blanks it on the show parameter so forms opened from this list do not
     * inherit it. setFastFilterDefautValue and setFilter read the cached copy. If serialising
     * fails, only a log entry is written, the parameter is still cleared, and the list opens
     * without the id preset.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Unchecked cast: the opener is expected to pass a List of Long ids, and nothing checks
        // the element type here.
        List<Long> filterIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("filterIdList");
        if (filterIdList != null) {
            try {
                this.getPageCache().put("filterIdList", JSONUtils.toString(filterIdList));
            } catch (IOException e) {
                log.error("filterIdList trans fail{}", e.getMessage(), e);
            }
        }
        // 由于formShowParameter会传递到新按钮上，所以需要重置filterIdLIst，在setfilter事件中直接从pageCache中取数据
        this.getView().getFormShowParameter().setCustomParam("filterIdList", null);
    }

    /**
     * Entry point of every multi-step flow. For the donothing_* keys below, the platform operation
     * is cancelled and the matching handler validates the selection and opens a form whose close
     * leads to closedCallBack. Any other key, including "submit", runs normally; submit only gets
     * the isImport variable set to the string "false" on its option.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 获取操作标识
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        RefObject<Object> refObject = new RefObject<>();
        // Re-invoked operations carry CALLBACK_INVOKE and must skip the switch. Without this
        // return, the invokeOperation calls made from closedCallBack would be cancelled and would
        // loop back to the first dialog.
        if (source.getOption().tryGetVariableValue(CALLBACK_INVOKE, refObject)) {
            return;
        }
        // Each cancelling case calls setCancel before its handler, so a handler that stops early
        // with a validation tip still leaves the operation cancelled.
        switch (operateKey) {
            case "donothing_reject":
                // 驳回业务数据
                args.setCancel(true);
                // 驳回
                doReject();
                break;
            case "donothing_updatebsled":
                // 更新失效日期
                args.setCancel(true);
                // 更新失效日期
                doUpdateBsled();
                break;
            case "donothing_abandon":
                args.setCancel(true);
                // 作废
                doAbandon();
                break;
            case "submit":
                source.getOption().setVariableValue("isImport", Boolean.FALSE.toString());
                break;
            case "donothing_audit":
                // 业务数据审核
                args.setCancel(true);
                // Audit and unaudit take their rows from the event's getListSelectedData. Reject,
                // end-date update, abandon and transfer read getSelectedRows from the list
                // instead.
                doAudit(args);
                break;
            case "donothing_unaudit":
                // 业务数据反审核
                args.setCancel(true);
                doUnAudit(args);
                break;
            case "donothing_directtrans":
            case "donothing_bsedtrans":
                // 按薪资核算组转移
                args.setCancel(true);
                // Both transfer keys share one handler, which branches on the key to choose
                // between the direct flow and the effective-date flow.
                doPayRollGrpTrans(operateKey);
            default:
                break;
        }
    }

    /**
     * Acts only on a non-null, successful result. For abandon, reject and end-date update, it
     * keeps the list refresh from being cancelled. The two view-record keys open the change-record
     * list, and the transfer keys trigger an explicit list refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        FormOperate op = (FormOperate) args.getSource();
        switch (operateKey) {
            case "donothing_abandon":
            case "donothing_reject":
            case "donothing_updatebsled":
                ((IEntityOperate) op).setCancelRefresh(false);
                break;
            // 查看选中数据的变动记录
            case "donothing_viewmodifyrecord":
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // Primary keys of every selected row. With nothing selected, the list is empty and
                // viewBizDataModifyRecord opens change records filtered only by its fixed
                // modeltype and cycle conditions.
                List<Object> primaryKeyValues = Arrays.asList(selectedRows.getPrimaryKeyValues());
                viewBizDataModifyRecord(primaryKeyValues);
                break;
            // 查看当前行的变动记录
            case "donothing_viewmodifyrecordcol":
                List<Object> focusRows = new ArrayList<>(1);
                // Row-level variant: the focused row's primary key is wrapped in a one-element
                // list so it can use the same viewer as the toolbar variant.
                focusRows.add(this.getFocusRowPkId());
                viewBizDataModifyRecord(focusRows);
                break;
            case "donothing_directtrans":
            case "donothing_bsedtrans":
                if (args.getOperationResult().isSuccess()) {
                    // Reached only with a successful result, because the method returned earlier
                    // otherwise, so the list is reloaded after every completed transfer.
                    this.getView().invokeOperation("refresh");
                }
            default:
                break;

        }

    }

    /**
     * 打开循环项目业务数据的变动记录列表
     *
     * @param primaryKeyValues
     */
    private void viewBizDataModifyRecord(List<Object> primaryKeyValues) {
        // Builds the filter for hsas_bizdatamodifyrecord. modeltype "1" and bizitem.cycle "1" are
        // always applied; dataid IN ids is added only when ids are given, and the same ids go to
        // the opened list as the "dataids" custom parameter. The list opens as a bos_list form in
        // a new main tab.
        QFilter filter = new QFilter("modeltype", QCP.equals, "1");
        filter.and("bizitem.cycle", QCP.equals, "1");
        if (!CollectionUtils.isEmpty(primaryKeyValues)) {
            filter.and("dataid", QCP.in, primaryKeyValues);
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_bizdatamodifyrecord");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        // 有选中的数据id时传给变动记录列表
        if (!CollectionUtils.isEmpty(primaryKeyValues)) {
            showParameter.setCustomParam("dataids", primaryKeyValues);
        }
        ListFilterParameter filterParams = showParameter.getListFilterParameter();
        filterParams.setQFilters(Collections.singletonList(filter));
        this.getView().showForm(showParameter);
    }

    /**
     * Narrows the option list behind a filter-column field, by field name. Payroll-group fields
     * get org IN permitted orgs; the organisation field gets id IN permitted orgs; the
     * employee-group field gets id IN the groups returned for app "hsas"; the salary-file name and
     * number fields get org.id IN permitted orgs. Other fields get only what the base class adds.
     * filterContainerBeforeF7Select repeats this mapping, so a change here belongs there too.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // 获取当前查询面板存在的过滤条件
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "salaryfile.payrollgroup.id":
            case "salaryfile.payrollgroup.name":
                setOrgAuthorFilter(filters);
                break;
            case "salaryfile.org.name":
                // The organisation field lists organisations themselves, so the permitted org ids
                // are matched on "id". The salary-file fields below match the same ids on the
                // file's "org.id".
                addOrgPermFilter(filters, "id", "/UHMBBGZQ65X", "hsas_recurbizdata");
                break;
            case "salaryfile.empgroup.name":
                // Employee groups are limited to the ids the permission helper returns for
                // application number "hsas", independent of organisation permission.
                QFilter empGroupFilter = new QFilter("id", QCP.in, SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "salaryfile.name":
            case "salaryfile.number":
                addOrgPermFilter(filters, "org.id", "/UHMBBGZQ65X", "hsas_recurbizdata");
                break;
            default:
                break;
        }
    }

    /**
     * F7 counterpart of filterColumnSetFilter, with the same field-to-filter mapping plus one
     * extra case: business-item name and number pickers are limited by
     * BizDataHelper.getClassificationFilter.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 获取当前查询面板存在的过滤条件
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "salaryfile.payrollgroup.id":
            case "salaryfile.payrollgroup.name":
                setOrgAuthorFilter(filters);
                break;
            case "salaryfile.org.name":
                addOrgPermFilter(filters, "id", "/UHMBBGZQ65X", "hsas_recurbizdata");
                break;
            case "salaryfile.empgroup.name":
                QFilter empGroupFilter = new QFilter("id", QCP.in, SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "salaryfile.name":
            case "salaryfile.number":
                addOrgPermFilter(filters, "org.id", "/UHMBBGZQ65X", "hsas_recurbizdata");
                break;
            case "bizitem.name":
            case "bizitem.number":
                // This classification filter is added only in the F7 picker, not in
                // filterColumnSetFilter.
                filters.add(BizDataHelper.getClassificationFilter());
                break;
            default:
                break;
        }
    }

    /**
     * 添加组织授权过滤
     *
     * @param filters        过滤器
     * @param propKey        过滤字段
     * @param appId          应用ID
     * @param entityNum      实体
     */
    private void addOrgPermFilter(List<QFilter> filters, String propKey, String appId, String entityNum) {
        // Adds propKey IN permitted org ids to filters. Nothing is added when the permission
        // service returns null or reports all-org permission, so the caller's list then stays
        // unrestricted by organisation. The first and last arguments of getPermOrgs are fixed
        // literals; only appId and entityNum come from the caller.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", appId, entityNum, "47150e89000000ac");
        if (permOrgs != null) {
            if (permOrgs.hasAllOrgPerm()) {
                // 拥有全部组织权限时不需要按组织过滤
                return;
            }
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter permFilter = new QFilter(propKey, QCP.in, hasPermOrgs);
            filters.add(permFilter);
        }
    }

    /**
     * Same logic as addOrgPermFilter, with the app and entity fixed to this list and the property
     * fixed to "org", plus an info log of the permitted org ids. Both filter callbacks use it for
     * the payroll-group fields.
     */
    public void setOrgAuthorFilter(List<QFilter> qFilters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_recurbizdata", "47150e89000000ac");
        if (permOrgs != null) {
            if (permOrgs.hasAllOrgPerm()) {
                // 拥有全部组织权限时不需要按组织过滤
                return;
            }
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            log.info("RecurbizDataListPlugin.setOrgAuthorFilter: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
            QFilter permFilter = new QFilter("org", QCP.in, hasPermOrgs);
            qFilters.add(permFilter);
        }
    }

    /**
     * 监听窗口关闭动作,处理回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Single landing point for every form this plugin opens with a CloseCallBack; the action
        // id tells which flow closed. A ListSelectedRowCollection is returned by the payroll-group
        // list that directTrans opens. The other forms are expected to return a Map whose
        // "operate" entry is "ok" on confirmation. A null return fails the instanceof test and
        // then stops at the rsMap null check.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            if (SWCStringUtils.equals(actionId, "donothing_directtrans")) {
                ListSelectedRowCollection selectColl = (ListSelectedRowCollection) returnData;
                // An empty selection from the picker ends the flow without invoking the transfer.
                if (selectColl == null || selectColl.size() == 0) {
                    return;
                }
                // Only the first selected payroll group is used. Its primary key is expected to be
                // a Long and is passed on as a string.
                Long payRollGroupId = (Long) selectColl.get(0).getPrimaryKeyValue();
                // 设置入参
                OperateOption option = OperateOption.create();
                option.setVariableValue("payRollGroupId", String.valueOf(payRollGroupId));
                // 添加控制参数，若callback_invoke == true，表示当前操作由程序调用
                option.setVariableValue(CALLBACK_INVOKE, "true");
                // Direct transfer re-invocation sets only the payroll group, CALLBACK_INVOKE and
                // the batch size of 500. The user id, page id and isRecur variables set in the
                // other branch are not added here.
                option.setVariableValue("batchop_batchsize", String.valueOf(BATCH_TRANS_PAYROLLGRP_NUM));
                this.getView().invokeOperation("donothing_directtrans", option);
            }
        } else {
            // 获取返回信息
            Map<String, String> rsMap = (Map<String, String>) closedCallBackEvent.getReturnData();
            // Anything other than "ok", including a missing key, ends the flow silently, so a
            // confirmation that is not accepted never runs the operation.
            if (rsMap == null || !"ok".equals(rsMap.get("operate"))) {
                return;
            }
            // 设置入参
            OperateOption option = OperateOption.create();
            // Common variables for every Map-returning flow below: current user id, this page's
            // id, isRecur "Y" and CALLBACK_INVOKE. Each branch adds its own variables to this same
            // option before invoking.
            option.setVariableValue("userId", String.valueOf(RequestContext.get().getCurrUserId()));
            // pageId
            option.setVariableValue("pageId", this.getView().getPageId());
            // 标识是否是循环项目
            option.setVariableValue("isRecur", "Y");
            // 添加控制参数，若callback_invoke == true，表示当前操作由程序调用
            option.setVariableValue(CALLBACK_INVOKE, "true");


            // 确认驳回
            if (SWCStringUtils.equals(actionId, "donothing_reject")) {
                // First reject confirmation accepted. rejectDonothigEvent either invokes the
                // reject directly or opens a second confirmation, whose close comes back here with
                // CLOSE_CALBACK_REJECT.
                rejectDonothigEvent(rsMap, option);
            } else if (SWCStringUtils.equals(actionId, "donothing_abandon")) {
                // 确认作废
                // 设置作废原因入参
                option.setVariableValue("opreason", rsMap.get("opreason"));
                // The operation reads the shared key, so this page's list is copied there right
                // before it runs.
                ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
                appCache.put("abandonIdList", appCache.get("abandonIdList_" + this.getView().getPageId(), ArrayList.class));
                // 直接调用操作
                this.getView().invokeOperation("donothing_abandon", option);
            } else if (SWCStringUtils.equals(actionId, "donothing_updatebsled")) {
                // 已选择失效日期
                doUpdateBsledConfirm(rsMap);
                // 确认更新失效日期
            } else if (SWCStringUtils.equals("updateBsledConfirm", actionId)) {
                // Reads the values doUpdateBsledConfirm put in the app-level cache under this page's
                // keys and copies them to the shared keys right before the operation runs.
                ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
                String bsledPageId = this.getView().getPageId();
                String pageDescriptionBsled = (String) appCache.get("descriptionbsled_" + bsledPageId, String.class);
                String pageUpdateBsledStr = (String) appCache.get("updatebsledStr_" + bsledPageId, String.class);
                // Read back as a HashSet because doUpdateBsledConfirm caches the Set of ids that
                // filterUpdateBsledIdList returns; the date is read back as a Date for the same
                // reason.
                appCache.put("updateBsledIdList", appCache.get("updateBsledIdList_" + bsledPageId, HashSet.class));
                appCache.put("descriptionbsled", pageDescriptionBsled);
                appCache.put("updatebsledStr", pageUpdateBsledStr);
                appCache.put("updatebsled", appCache.get("updatebsled_" + bsledPageId, Date.class));
                // The description and the raw date string also travel on the option, so the
                // operation receives them both through the shared cache keys and as its own option
                // variables.
                option.setVariableValue("descriptionbsled", pageDescriptionBsled);
                option.setVariableValue("updatebsledStr", pageUpdateBsledStr);
                // Last step of the end-date flow: donothing_updatebsled dialog, then
                // doUpdateBsledConfirm, then the confirmation form with action updateBsledConfirm,
                // then this invoke.
                this.getView().invokeOperation("donothing_updatebsled", option);
            } else if (SWCStringUtils.equals(CLOSE_CALBACK_AUDIT, actionId)) {
                //循环项目审核二次确认
                auditCloseCalBackEvent();
            } else if (SWCStringUtils.equals(CLOSE_CALBACK_UNAUDIT, actionId)) {
                //循环项目反审核二次确认
                unAuditCloseCalBackEvent();
            } else if (SWCStringUtils.equals(CLOSE_CALBACK_REJECT, actionId)) {
                // 驳回二次确认
                rejectCloseCalbackEvent(rsMap, option);
            } else if (SWCStringUtils.equals(actionId, "donothing_bsedtrans")) {
                // 按生效日期转移
                option.setVariableValue("payRollGroupId", rsMap.get("payRollGroupId"));
                // Effective-date transfer: the payroll group id, effective date and end date come
                // as strings from the transfer form's returned map and are passed on unchanged.
                option.setVariableValue("bsed", rsMap.get("bsed"));
                option.setVariableValue("bsled", rsMap.get("bsled"));
                option.setVariableValue(CALLBACK_INVOKE, "true");
                // 转移的批量数默认500
                option.setVariableValue("batchop_batchsize", String.valueOf(BATCH_TRANS_PAYROLLGRP_NUM));
                this.getView().invokeOperation("donothing_bsedtrans", option);
            }
        }
    }

    /**
     * Clears the default value of the first common filter column when that column is the
     * organisation field. It then presets the identify-number fast filter from the cached id list.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 清空组织过滤的默认值
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        if (commonFilterColumns != null && !commonFilterColumns.isEmpty()) {
            // Only the first common column is inspected, and it is cast to
            // CommonBaseDataFilterColumn before its field name is checked.
            CommonBaseDataFilterColumn filterColumn = (CommonBaseDataFilterColumn) commonFilterColumns.get(0);
            if (filterColumn.getFieldName().equals("salaryfile.org.name")) {
                filterColumn.setDefaultValue("");
            }
        }
        setFastFilterDefautValue(args);
    }

    /**
     * Turns the ids cached by initialize into identify numbers and sets them as default values of
     * every fast-filter column named identifynumber. Returns early when no ids are cached or when
     * the query finds no records. setFilter removes the cached key once it has used it.
     */
    private void setFastFilterDefautValue(FilterContainerInitArgs args) {
        List<Long> filterIdList = null;
        String filterIdListStr = this.getView().getPageCache().get("filterIdList");
        if (SWCStringUtils.isEmpty(filterIdListStr)) {
            return;
        }
        try {
            filterIdList = JSONUtils.cast(filterIdListStr, List.class);
        } catch (IOException ioException) {
            log.error("filterIdList反序列化失败", ioException);
        }


        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        QFilter filter = new QFilter("id", QCP.in, filterIdList);
        // Only identifynumber is fetched; ids that no longer exist simply yield no row.
        DynamicObjectCollection bizDataColl = dataHelper.queryOriginalCollection("identifynumber", new QFilter[]{filter});
        if (bizDataColl == null || bizDataColl.size() == 0) {
            return;
        }
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        // Collected into a Set, so several ids sharing one identify number give a single default
        // value.
        Set<String> identifyNumSet = bizDataColl.stream().map(obj -> obj.getString("identifynumber")).collect(Collectors.toSet());

        for (FilterColumn filterColumn : fastFilterColumns) {
            if ("identifynumber".equals(filterColumn.getFieldName())) {
                filterColumn.setDefaultValues(identifyNumSet.toArray());
            }
        }
    }

    /**
     * Works in two modes. If the page cache holds filterIdList, the incoming filters are cleared,
     * the key is removed so later searches run normally, and id IN list is added when the list
     * parses and is non-empty. Otherwise, month-and-year filters are rewritten and, without
     * all-org permission, salaryfile.org IN permitted orgs is appended.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        String filterIdListStr = this.getView().getPageCache().get("filterIdList");
        if (SWCStringUtils.isNotEmpty(filterIdListStr)) {
            // Clearing first means default panel filters do not further narrow the preset id list.
            event.getQFilters().clear();
            // pageCache Put filterIdList 清空
            getPageCache().put("filterIdList", null);
            List<Long> filterIdList = null;
            try {
                filterIdList = JSONUtils.cast(filterIdListStr, List.class);
            } catch (IOException ioException) {
                log.error("filterIdList setFilter fail {}", ioException.getMessage(), ioException);
            }
            if (CollectionUtils.isNotEmpty(filterIdList)) {
                event.getQFilters().add(new QFilter("id", QCP.in, filterIdList));
            }
            return;
        }
        // 处理年月过滤条件
        List<QFilter> qFilterList = event.getQFilters();
        // Each filter on monthandyearoption is removed through the iterator, which avoids a
        // ConcurrentModificationException. Its value is rebuilt by
        // BizDataHelper.buildMonthAndYearsFilter with the recurring flag set to true.
        Iterator<QFilter> iterator = qFilterList.iterator();
        QFilter newFilter = null;
        BizDataHelper helper = new BizDataHelper();

        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if (filter == null) {
                continue;
            }
            String propertyName = filter.getProperty();
            Boolean isRecur = Boolean.TRUE;
            if (SWCStringUtils.equals("monthandyearoption", propertyName)) {
                newFilter = helper.buildMonthAndYearsFilter(filter.getValue(), isRecur);
                iterator.remove();
            }
        }
        // The rebuilt filter is appended only after the loop, because adding to qFilterList while
        // iterating it would break the iterator.
        if (newFilter != null) {
            qFilterList.add(newFilter);
        }
        // 没有全部组织权限时添加组织过滤
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_recurbizdata", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            qFilterList.add(new QFilter("salaryfile.org", QCP.in, hasPermOrgResult.getHasPermOrgs()));
        }
    }

    /**
     * Second step of the reject flow, reached when the hsas_bizdataauditconfirm form opened by
     * rejectDonothigEvent is confirmed. It re-reads the cached reject ids: any record that is not
     * status C, not source "3", or has a non-zero usage count gets an error line.
     * getUnCoverBizDataCode's result is cached under recoverFailBizDataCodeSet_ plus the page id.
     * When anything failed, a summary form is shown, and donothing_reject is invoked with the
     * reason and page id on each path.
     */
    private void rejectCloseCalbackEvent(Map<String, String> rsMap, OperateOption option) {
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        String pageId = this.getView().getPageId();
        // Written by doReject under this page's key; the unchecked cast expects a List of Long
        // ids.
        List<Long> rejectIdList = (List<Long>) appCache.get("rejectIdList_" + pageId, ArrayList.class);
        // 查出待驳回Id中不满足以下条件的业务数据：数据来源为“前端提报”且流程状态为“已审核”且使用次数为0的业务数据。
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        QFilter filter = new QFilter("id", QCP.in, rejectIdList);
        // Records deleted since the first confirmation are not returned, so they produce no error
        // line and are not counted as failures.
        DynamicObject[] recurBizDatas = recurHelper.query("id,identifynumber,auditstatus,datasources,usagecount", new QFilter[]{filter});

        // 分离出不能驳回的数据code集合
        List<String> rejectFailList = new ArrayList<>(recurBizDatas.length);
        for (DynamicObject recurBizData : recurBizDatas) {
            String auditStatus = recurBizData.getString("auditstatus");
            String dataSources = recurBizData.getString("datasources");
            int usageCount = recurBizData.getInt("usagecount");
            // Uses the status, source and usage values that the message describes as audited,
            // front-end reported and used zero times. A single mismatch is enough to mark the
            // record.
            if (!SWCStringUtils.equals(auditStatus, "C")
                    || !SWCStringUtils.equals(dataSources, "3")
                    || usageCount != 0) {
                String bizDataCode = recurBizData.getString("identifynumber");
                String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}：请选择数据来源为“前端提报”且使用次数=0，数据状态为“已审核”的数据。", "RecurBizDataListPlugin_13", "swc-hsas-formplugin"), bizDataCode);
                rejectFailList.add(errorMsg);
            }
        }
        // 分离出不可驳回的业务数据
        Set<String> recoverFailBizDataCodeSet = getUnCoverBizDataCode(rejectIdList);
        if (recoverFailBizDataCodeSet != null && recoverFailBizDataCodeSet.size() > 0) {
            appCache.put("recoverFailBizDataCodeSet_" + pageId, recoverFailBizDataCodeSet);
        }

        // Worked case: 10 cached ids with 3 error lines gives "共10条数据，驳回成功7条，失败3条", and the form
        // lists those 3 lines with hasMore false.
        if (rejectFailList.size() != 0 || (recoverFailBizDataCodeSet != null && recoverFailBizDataCodeSet.size() != 0)) {
            int totalCount = rejectIdList.size();
            int failCount = rejectFailList.size();
            // 全部失败
            if (totalCount == 1 && failCount == 1) {
                // 直接调用操作
                option.setVariableValue("opreason", rsMap.get("opreason"));
                // 传递操作PageId
                option.setVariableValue("pageId", pageId);
                // With a single record that fails, no summary form is shown; the operation is
                // invoked directly and the method returns.
                this.getView().invokeOperation("donothing_reject", option);
                return;
            }
            // 部分成功，部分失败;失败的数据验证提示
            String rejectInfo = MessageFormat.format(ResManager.loadKDString("共{0}条数据，驳回成功{1}条，失败{2}条。", "RecurBizDataListPlugin_12", "swc-hsas-formplugin"),
                    totalCount, totalCount - failCount, failCount);

            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("hsas_bizdatarejectfail");
            parameters.setShowTitle(false);
            parameters.setCustomParam("rejectInfo", rejectInfo);
            parameters.setCustomParam("pageId", pageId);
            // 存入前5条错误信息
            StringBuilder buf = new StringBuilder();
            // The error lines are wrapped in one scrolling HTML div. At most the first five are
            // joined with <br/>, hasMore is set when there are more than five, and the full list
            // goes to the form as failList.
            buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");

            int len = rejectFailList.size();
            for (int index = 0; (index < 5) && (index < len); index++) {
                buf.append(rejectFailList.get(index)).append("<br/>");
            }

            parameters.setCustomParam("hasMore", rejectFailList.size() > 5);
            parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
            parameters.setCustomParam("failList", rejectFailList);
            parameters.setCustomParam("failCount", failCount);
            this.getView().showForm(parameters);
        }
        // 直接调用操作
        option.setVariableValue("opreason", rsMap.get("opreason"));
        // 传递操作PageId
        option.setVariableValue("pageId", pageId);
        // Reached both after the summary form has been shown and when nothing failed, so
        // donothing_reject is invoked in either case.
        this.getView().invokeOperation("donothing_reject", option);
    }

    // 分离出不可驳回的业务数据
    private Set<String> getUnCoverBizDataCode(List<Long> rejectIdList) {
        // Returns identify numbers of records covered by the records being rejected whose end
        // dates cannot be restored. Covered records are the bizdatacode of non-abandoned flow rows
        // whose opbizdatacode is a rejected code. Those kept by BizDataRecoverBsledService, kept
        // by filterLastBizDataByStatus and still audited are removed. Example: covered {A, B, C}
        // with only B recoverable and audited returns {A, C}. An empty set comes back when nothing
        // is covered, and all covered codes come back when none qualifies as recoverable.
        Set<String> retSet = new HashSet<String>(rejectIdList.size());
        // 查询循环项目业务数据信息
        SWCDataServiceHelper recurBizHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        QFilter filter = new QFilter("id", QCP.in, rejectIdList);
        // Queried without status conditions, so every cached id that still exists contributes its
        // code.
        DynamicObject[] queryDatas = recurBizHelper.query("identifynumber", new QFilter[]{filter});
        if (queryDatas == null || queryDatas.length == 0) {
            return retSet;
        }

        Set<String> bizDataCodeSet = new HashSet<String>(queryDatas.length);
        for (DynamicObject queryData : queryDatas) {
            bizDataCodeSet.add(queryData.getString("identifynumber"));
        }
        BizDataHelper helper = new BizDataHelper();
        // 查出待驳回数据覆盖的所有未作废的流水数据
        QFilter effectFilter = new QFilter("opbizdatacode", QCP.in, bizDataCodeSet);
        effectFilter.and("isabandon", QCP.not_equals, "1");
        // The flag is true for this query of covered rows and false for the query of covering rows
        // below.
        List<DynamicObject> effectBizDataList = helper.queryEffectOrAffectedBizDatas(effectFilter, true);

        if (effectBizDataList == null || effectBizDataList.size() == 0) {
            return retSet;
        }

        Set<String> allEffectCodeSet = new HashSet<String>(effectBizDataList.size());
        for (DynamicObject effectBizDataObj : effectBizDataList) {
            allEffectCodeSet.add(effectBizDataObj.getString("bizdatacode"));
        }

        // 再查出覆盖待驳回数据的流水数据
        QFilter affectedFilter = new QFilter("bizdatacode", QCP.in, bizDataCodeSet);
        affectedFilter.and("isabandon", QCP.not_equals, "1");
        List<DynamicObject> affectedBizDataList = helper.queryEffectOrAffectedBizDatas(affectedFilter, false);

        // 计算出可恢复失效日期的业务数据
        BizDataRecoverBsledService recoverService = new BizDataRecoverBsledService();
        // Both lists go to the recovery service, which returns the covered codes it finds
        // recoverable. A null or empty result means nothing is removed from allEffectCodeSet.
        Set<String> recoverBizDataCodeSet = recoverService.filterUnCoverBizDatas(effectBizDataList, affectedBizDataList);
        if (recoverBizDataCodeSet == null || recoverBizDataCodeSet.size() == 0) {
            return allEffectCodeSet;
        }

        // The return value is not used; the emptiness check that follows reads
        // recoverBizDataCodeSet again.
        recoverService.filterLastBizDataByStatus(recoverBizDataCodeSet);
        if (recoverBizDataCodeSet == null || recoverBizDataCodeSet.size() == 0) {
            return allEffectCodeSet;
        }

        // 已审核数据中找出可恢复的数据
        QFilter recurFilter = new QFilter("identifynumber", QCP.in, recoverBizDataCodeSet);
        // Among the recoverable codes, only audited records count as passing.
        recurFilter.and("auditstatus", QCP.equals, "C");
        DynamicObject[] recurBizDatas = recurBizHelper.query("identifynumber", new QFilter[]{recurFilter});
        if (recurBizDatas == null || recurBizDatas.length == 0) {
            return allEffectCodeSet;
        }

        Set<String> passBizDataCodeSet = new HashSet<>(recurBizDatas.length);
        for (DynamicObject recurBizData : recurBizDatas) {
            passBizDataCodeSet.add(recurBizData.getString("identifynumber"));
        }
        // 分离出不能驳回的数据识别号列表，用于下一步的提示
        allEffectCodeSet.removeAll(passBizDataCodeSet);
        // removeAll edits allEffectCodeSet in place, and that same set is returned.
        retSet = allEffectCodeSet;
        return retSet;
    }

    /**
     * First step of the reject flow after the op-confirm form. From the cached reject ids, it
     * keeps audited, source "3", zero-usage records. It then finds the records they cover, the
     * flow rows covering them, and update-type flow rows on the covered records. Covered records
     * found through those links are re-read as audited data and shown in a second confirmation
     * (action CLOSE_CALBACK_REJECT) with their current end dates. When none remain,
     * donothing_reject is invoked at once with the reason and page id.
     */
    private void rejectDonothigEvent(Map<String, String> rsMap, OperateOption option) {
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        // 获取当前待驳回的业务数据ID
        String pageId = this.getView().getPageId();
        List<Long> rejectIdList = (List<Long>) appCache.get("rejectIdList_" + pageId, ArrayList.class);
        // 查出待驳回Id中满足以下条件的业务数据：数据来源为“前端提报”且流程状态为“已审核”且使用次数为0的业务数据。
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        // A missing or empty cached list ends the flow without a message.
        if (rejectIdList == null || rejectIdList.size() == 0) {
            return;
        }
        QFilter recurFilter = new QFilter("id", QCP.in, rejectIdList);
        recurFilter.and("auditstatus", QCP.equals, "C");
        recurFilter.and("datasources", QCP.in, new String[]{"3"});
        // Zero usage is tested as less than or equal to 0.
        recurFilter.and("usagecount", QCP.less_than_or_equals, 0);

        DynamicObject[] recurBizDatas = recurHelper.query("identifynumber", new QFilter[]{recurFilter});
        if (recurBizDatas == null || recurBizDatas.length == 0) {
            // When no cached record is still eligible, the flow stops here silently without
            // invoking the reject.
            return;
        }
        Set<String> rejectBizDataCodeSet = new HashSet<>(recurBizDatas.length);
        for (DynamicObject recurBizData : recurBizDatas) {
            rejectBizDataCodeSet.add(recurBizData.getString("identifynumber"));
        }
        if (rejectBizDataCodeSet == null || rejectBizDataCodeSet.size() == 0) {
            return;
        }
        BizDataHelper bizDataHelper = new BizDataHelper();
        // 获取所有被当前待驳回业务数据覆盖的业务数据
        QFilter effectFilter = new QFilter("opbizdatacode", QCP.in, rejectBizDataCodeSet);
        effectFilter.and("isabandon", QCP.not_equals, "1");
        List<DynamicObject> effectBizDataList = bizDataHelper.queryEffectOrAffectedBizDatas(effectFilter, true);

        if (effectBizDataList == null || effectBizDataList.size() == 0) {
            return;
        }

        // 所有被当前待驳回业务数据覆盖的业务数据
        Set<String> needUpdateBizDataCodeSet = new HashSet<String>(effectBizDataList.size());
        // 覆盖代驳回业务数据的业务数据与被覆盖业务数据关系映射
        Map<String, String> effectMap = new HashMap<String, String>(effectBizDataList.size());
        for (DynamicObject effectBizDataObj : effectBizDataList) {
            String needUpdateBizDataCode = effectBizDataObj.getString("bizdatacode");
            // Maps each rejected, covering code to the code it covers. When one rejected code
            // covers several records, the last row read wins in this map, while
            // needUpdateBizDataCodeSet keeps them all. Example: R covering X and then Y leaves R
            // to Y in the map and {X, Y} in the set.
            effectMap.put(effectBizDataObj.getString("opbizdatacode"), needUpdateBizDataCode);
            needUpdateBizDataCodeSet.add(needUpdateBizDataCode);
        }

        // 查询覆盖待驳回业务数据的流水数据
        QFilter affectedFilter = new QFilter("bizdatacode", QCP.in, rejectBizDataCodeSet);
        affectedFilter.and("isabandon", QCP.not_equals, "1");
        // As the name sqlExpress suggests, the third argument is read as a column expression. Rows
        // whose opbizdatacode equals their own fbizdatacode column are excluded, rather than rows
        // equal to a literal string.
        affectedFilter.and(QFilter.sqlExpress("opbizdatacode", QCP.not_equals, "fbizdatacode"));
        List<DynamicObject> affectedBizDataList = bizDataHelper.queryEffectOrAffectedBizDatas(affectedFilter, false);

        // Update-check query: covered records that have non-abandoned flow rows of the three
        // update operation types taken from BizDataOperateEnum.
        QFilter updateCheckFilter = new QFilter("bizdatacode", QCP.in, needUpdateBizDataCodeSet);
        Set<String> opTypeSet = new HashSet<>(3);
        opTypeSet.add(BizDataOperateEnum.OPERATE_UPDATE.getCode());
        opTypeSet.add(BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
        opTypeSet.add(BizDataOperateEnum.OPERATE_ITF_UPDATE.getCode());
        updateCheckFilter.and("optype", QCP.in, opTypeSet);
        updateCheckFilter.and("isabandon", QCP.not_equals, "1");
        // 查询有更新流水的数据
        List<DynamicObject> updateCheckBizDataList = bizDataHelper.queryEffectOrAffectedBizDatas(updateCheckFilter, false);

        // 找出未被覆盖到的业务数据
        List<String> unCoverBizDataCodeList = new ArrayList<String>(affectedBizDataList.size());
        // A covered record is listed when the rejected record covering it is itself covered by
        // another record. Example: R covers X and Z covers R. The flow row for Z over R has
        // bizdatacode R, effectMap gives X, and X is listed.
        for (DynamicObject affectedBizDataObj : affectedBizDataList) {
            String bizDataCode = affectedBizDataObj.getString("bizdatacode");
            String unCoverBizDataCode = effectMap.get(bizDataCode);
            if (SWCStringUtils.isNotEmpty(unCoverBizDataCode)) {
                unCoverBizDataCodeList.add(unCoverBizDataCode);
            }
        }
        // Covered records with update-type flow rows are added too, so a code can appear twice.
        // The IN filter below matches each code once either way.
        if (updateCheckBizDataList != null && updateCheckBizDataList.size() > 0) {
            // 將需驗證的數據也提取出來
            for (DynamicObject updateCheckBizData : updateCheckBizDataList) {
                unCoverBizDataCodeList.add(updateCheckBizData.getString("bizdatacode"));
            }
        }
        QFilter recurBizFilter = new QFilter("identifynumber", QCP.in, unCoverBizDataCodeList);
        recurBizFilter.and("auditstatus", QCP.equals, "C");
        // Only audited records are shown. The fields read below (salary file, item, value,
        // currency, dates, frequency, description) come from getBizDataColl's result.
        DynamicObject[] unCoverBizDatas = bizDataHelper.getBizDataColl(recurHelper, recurBizFilter);

        if (unCoverBizDatas == null || unCoverBizDatas.length == 0) {
            // 直接调用操作
            option.setVariableValue("opreason", rsMap.get("opreason"));
            // 传递操作PageId
            option.setVariableValue("pageId", pageId);
            this.getView().invokeOperation("donothing_reject", option);
            return;
        }
        // 封装业务数据参数
        JSONArray rejectParamArray = new JSONArray();
        // One JSON object per covered record. Its current bsled is sent as beforeBsled, and,
        // unlike the audit flow, no afterBsled is set.
        for (DynamicObject unCoverBizData : unCoverBizDatas) {
            Long salaryFileId = unCoverBizData.getLong("salaryfile.id");
            Long bizItemId = unCoverBizData.getLong("bizitem.id");
            String bizDataCode = unCoverBizData.getString("identifynumber");
            String dataValue = unCoverBizData.getString("datavalue");
            Long currencyId = unCoverBizData.getLong("currency.id");

            Date bsed = unCoverBizData.getDate("bsed");
            Date bsled = unCoverBizData.getDate("bsled");

            Long frequencyId = unCoverBizData.getLong("frequency.id");
            String description = unCoverBizData.getString("description");

            String auditStatus = unCoverBizData.getString("auditstatus");

            JSONObject auditParamObj = new JSONObject();
            auditParamObj.put("salaryFileId", salaryFileId);
            auditParamObj.put("bizItemId", bizItemId);
            auditParamObj.put("bizDataCode", bizDataCode);
            auditParamObj.put("dataValue", dataValue);
            auditParamObj.put("currencyId", currencyId);
            auditParamObj.put("bsed", bsed);
            auditParamObj.put("beforeBsled", bsled);
            auditParamObj.put("frequencyId", frequencyId);
            auditParamObj.put("description", description);
            auditParamObj.put("auditStatus", auditStatus);

            rejectParamArray.add(auditParamObj);
        }
        // 二次确认

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataauditconfirm");
        // 加密参数设置
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("操作确认", "RecurBizDataListPlugin_4", "swc-hsas-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALBACK_REJECT));
        showParameter.setCustomParam("rejectParamArray", rejectParamArray);
        showParameter.setCustomParam("auditType", "reject");
        // The reason from the first form is handed to the second one, because
        // rejectCloseCalbackEvent reads opreason from the map that the second form returns.
        showParameter.setCustomParam("opreason", rsMap.get("opreason"));

        // 显示验证界面
        this.getView().showForm(showParameter);
    }

    /**
     * Second step of the audit flow, reached when the confirmation from doAudit is accepted. It
     * re-validates against fresh queries: every cached identify number must still match a record,
     * every cached id must still have status B, and the helper must still return at most one
     * same-person-same-item group. Only then is "audit" invoked; that key is not in
     * beforeDoOperation's switch, so it runs without CALLBACK_INVOKE.
     */
    private void auditCloseCalBackEvent() {
        // 业务数据查询条件
        SWCPageCache cache = new SWCPageCache(this.getView());
        // 获取当前待审核的业务数据ID
        List<Long> auditBizDataIdList = (List<Long>) cache.get("auditBizDataIdList", ArrayList.class);
        if (auditBizDataIdList == null || auditBizDataIdList.size() == 0) {
            return;
        }
        // 校验数据是否存在
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper helper = new BizDataHelper();
        // 缓存中获取业务数据业务编码记录数据
        Map<Long, String> bizDataIdAndBizDataCodeRel = (Map<Long, String>) cache.get("bizDataIdAndBizDataCodeRel", Map.class);
        // doAudit fills this map only after its status check; a missing map ends the step
        // silently.
        if (bizDataIdAndBizDataCodeRel == null || bizDataIdAndBizDataCodeRel.size() == 0) {
            return;
        }
        Set<String> bizDataCodeSet = new HashSet<>(bizDataIdAndBizDataCodeRel.size());
        for (Map.Entry<Long, String> entry : bizDataIdAndBizDataCodeRel.entrySet()) {
            bizDataCodeSet.add(entry.getValue());
        }
        // 查询业务数据
        QFilter bizDataCodeFilter = new QFilter("identifynumber", QCP.in, bizDataCodeSet);
        DynamicObject[] bizDataCodeColl = helper.getBizDataColl(serviceHelper, bizDataCodeFilter);
        // 判断是否全部数据都存在
        if (bizDataCodeColl == null || bizDataCodeColl.length == 0) {
            // No record matches any cached code, so every code is reported as deleted: as a tip
            // when there is one code, and as a result form otherwise.
            List<String> failList = new ArrayList<>(bizDataCodeSet.size());
            for (String bizDataCode : bizDataCodeSet) {
                String msg = MessageFormat.format(ResManager.loadKDString("{0}：数据已被删除。", "RecurBizDataListPlugin_6", "swc-hsas-formplugin"), bizDataCode);
                failList.add(msg);
            }
            if (failList.size() == 1) {
                this.getView().showTipNotification(failList.get(0));
            } else {
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        null, null, failList);
                this.getView().showForm(parameters);
            }
            return;
        }

        // Compares the rows found by code with the number of distinct cached codes; only codes
        // with no row are reported.
        if (bizDataCodeColl.length != bizDataCodeSet.size()) {
            Set<String> queryBizDataCode = new HashSet<>(bizDataCodeColl.length);
            for (DynamicObject bizDataCodeObj : bizDataCodeColl) {
                String bizDataCode = bizDataCodeObj.getString("identifynumber");
                queryBizDataCode.add(bizDataCode);
            }
            List<String> failList = new ArrayList<>(bizDataCodeSet.size());
            for (String bizDataCode : bizDataCodeSet) {
                if (!queryBizDataCode.contains(bizDataCode)) {
                    String msg = MessageFormat.format(ResManager.loadKDString("{0}：数据已被删除。", "RecurBizDataListPlugin_6", "swc-hsas-formplugin"), bizDataCode);
                    failList.add(msg);
                }
            }
            if (failList.size() == 1) {
                this.getView().showTipNotification(failList.get(0));
            } else {
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        null, null, failList);
                this.getView().showForm(parameters);
            }
            return;
        }

        // 判断当前业务数据是否能够审核，只有已提交的数据可以审核
        QFilter filter = new QFilter("id", QCP.in, auditBizDataIdList);
        // Status is checked by id, using the id list cached by doAudit, not by code.
        DynamicObject[] bizDataColl = helper.getBizDataColl(serviceHelper, filter);

        List<String> cacheBizDataList = new ArrayList<>(10);
        for (DynamicObject bizDataObj : bizDataColl) {
            String bizDataCode = bizDataObj.getString("identifynumber");
            String auditStatus = bizDataObj.getString("auditstatus");
            // Any record no longer in status B blocks the whole batch. One such record gives a
            // tip; several give a result form.
            if (!SWCStringUtils.equals(auditStatus, "B")) {
                cacheBizDataList.add(bizDataCode);
            }
        }
        if (cacheBizDataList.size() == 1) {
            String msg = MessageFormat.format(ResManager.loadKDString("{0}：数据状态不是“已提交”，对应关联数据的失效日期不做更新。",
                    "RecurBizDataListPlugin_8", "swc-hsas-formplugin"),
                    cacheBizDataList.get(0));
            this.getView().showTipNotification(msg);
            return;
        } else if (cacheBizDataList.size() > 1) {
            List<String> errorMsg = new ArrayList<>(10);
            for (String bizDataCode : cacheBizDataList) {
                String msg = MessageFormat.format(ResManager.loadKDString("{0}：数据状态不是“已提交”，对应关联数据的失效日期不做更新。",
                        "RecurBizDataListPlugin_8", "swc-hsas-formplugin"),
                        bizDataCode);
                errorMsg.add(msg);
            }
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    null, null, errorMsg);
            this.getView().showForm(parameters);
            return;
        }

        List<DynamicObject> auditBizDataList = Arrays.asList(bizDataColl);
        helper.sortListData(auditBizDataList);
        List<List<DynamicObject>> samePersonSameItemBizList = helper.getSamePersonSameItemBizDatas(auditBizDataList);

        // The same rule doAudit enforces, repeated on the fresh data.
        if (samePersonSameItemBizList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("批量审核时，同一薪资档案同一循环项目请每次只选择一条数据，"
                    + "根据生效日期由早到晚依次进行审核。", "RecurBizDataListPlugin_01", "swc-hsas-formplugin"));
            return;
        }

        this.getView().invokeOperation("audit");
    }

    /**
     * Unaudit counterpart of auditCloseCalBackEvent. It runs the same existence checks on the
     * cached codes, then requires each cached id to still have status C and source "1". Only then
     * is "unaudit" invoked, a key that beforeDoOperation does not intercept.
     */
    private void unAuditCloseCalBackEvent() {
        SWCPageCache cache = new SWCPageCache(this.getView());
        // 获取当前待反审核的业务数据ID
        List<Long> unAuditBizDataIdList = (List<Long>) cache.get("unAuditBizDataIdList", ArrayList.class);
        if (unAuditBizDataIdList == null || unAuditBizDataIdList.size() == 0) {
            return;
        }

        // 校验数据是否存在
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper helper = new BizDataHelper();

        // 缓存中获取业务数据业务编码记录数据
        Map<Long, String> bizDataIdAndBizDataCodeRel = (Map<Long, String>) cache.get("bizDataIdAndBizDataCodeRel", Map.class);
        if (bizDataIdAndBizDataCodeRel == null || bizDataIdAndBizDataCodeRel.size() == 0) {
            return;
        }
        Set<String> bizDataCodeSet = new HashSet<>(bizDataIdAndBizDataCodeRel.size());
        for (Map.Entry<Long, String> entry : bizDataIdAndBizDataCodeRel.entrySet()) {
            bizDataCodeSet.add(entry.getValue());
        }

        // 查询业务数据
        QFilter bizDataCodeFilter = new QFilter("identifynumber", QCP.in, bizDataCodeSet);
        DynamicObject[] bizDataCodeColl = helper.getBizDataColl(serviceHelper, bizDataCodeFilter);

        // 判断是否全部数据都存在
        if (bizDataCodeColl == null || bizDataCodeColl.length == 0) {
            List<String> failList = new ArrayList<>(bizDataCodeSet.size());
            for (String bizDataCode : bizDataCodeSet) {
                String msg = MessageFormat.format(ResManager.loadKDString("{0}：数据已被删除。", "RecurBizDataListPlugin_6", "swc-hsas-formplugin"), bizDataCode);
                failList.add(msg);
            }
            if (failList.size() == 1) {
                this.getView().showTipNotification(failList.get(0));
            } else {
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        null, null, failList);
                this.getView().showForm(parameters);
            }
            return;
        }

        if (bizDataCodeColl.length != bizDataCodeSet.size()) {
            Set<String> queryBizDataCode = new HashSet<>(bizDataCodeColl.length);
            for (DynamicObject bizDataCodeObj : bizDataCodeColl) {
                String bizDataCode = bizDataCodeObj.getString("identifynumber");
                queryBizDataCode.add(bizDataCode);
            }
            List<String> failList = new ArrayList<>(bizDataCodeSet.size());
            for (String bizDataCode : bizDataCodeSet) {
                if (!queryBizDataCode.contains(bizDataCode)) {
                    String msg = MessageFormat.format(ResManager.loadKDString("{0}：数据已被删除。", "RecurBizDataListPlugin_6", "swc-hsas-formplugin"), bizDataCode);
                    failList.add(msg);
                }
            }
            if (failList.size() == 1) {
                this.getView().showTipNotification(failList.get(0));
            } else {
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        null, null, failList);
                this.getView().showForm(parameters);
            }
            return;
        }

        // 判断当前业务数据是否能够反审核，只有已审核的数据且数据来源为手工新增才可以反审核
        QFilter filter = new QFilter("id", QCP.in, unAuditBizDataIdList);
        DynamicObject[] bizDataColl = helper.getBizDataColl(serviceHelper, filter);

        List<String> cacheBizDataList = new ArrayList<>(10);
        for (DynamicObject bizDataObj : bizDataColl) {
            String bizDataCode = bizDataObj.getString("identifynumber");
            String auditStatus = bizDataObj.getString("auditstatus");
            String dataSources = bizDataObj.getString("datasources");
            // Failing either condition blocks the batch, matching the message that asks for
            // audited, manually added data.
            if (!SWCStringUtils.equals(auditStatus, "C")
                    || !SWCStringUtils.equals(dataSources, "1")) {
                cacheBizDataList.add(bizDataCode);
            }
        }
        if (cacheBizDataList.size() == 1) {
            String msg = MessageFormat.format(ResManager.loadKDString("{0}：数据状态需为“已审核”且数据来源需为“手工新增”。", "RecurBizDataListPlugin_9", "swc-hsas-formplugin"), cacheBizDataList.get(0));
            this.getView().showTipNotification(msg);
            return;
        } else if (cacheBizDataList.size() > 1) {
            List<String> errorMsg = new ArrayList<>(10);
            for (String bizDataCode : cacheBizDataList) {
                String msg = MessageFormat.format(ResManager.loadKDString("{0}：数据状态需为“已审核”且数据来源需为“手工新增”。", "RecurBizDataListPlugin_9", "swc-hsas-formplugin"), bizDataCode);
                errorMsg.add(msg);
            }
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    null, null, errorMsg);
            this.getView().showForm(parameters);
            return;
        }

        this.getView().invokeOperation("unaudit");
    }

    /**
     * 驳回业务数据
     */
    private void doReject() {
        // First step of the reject flow. Selections over MAX_OP_COUNT rows are refused before any
        // query. It keeps the ids that BizDataHelper.filterRejectIdList accepts, caches them under
        // rejectIdList_ plus the page id in the shared app cache, and opens the op-confirm form
        // with the eligible and selected counts. Its close returns to closedCallBack as
        // donothing_reject.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 最大数量控制
        if (selectedRows.size() > MAX_OP_COUNT) {
            // Example: 5001 selected rows stop here; exactly 5000 go on.
            this.getView().showTipNotification(ResManager.loadKDString("一次操作的数据量请勿超过5000条。",
                    "RecurBizDataListPlugin_11", "swc-hsas-formplugin"));
            return;
        }

        // 过滤出可驳回的数据：数据来源为“前端提报”且流程状态为“已审核”且使用次数为0的业务数据。
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper bizDataHelper = new BizDataHelper();
        // The helper receives the whole selection and applies the eligibility rule named in the
        // tip at the end of this method.
        List<Long> rejectIdList = bizDataHelper.filterRejectIdList(selectedRows, recurHelper);
        // Both tests check for a non-empty result; an empty result falls through to the tip at the
        // end.
        if (rejectIdList.size() != 0 && !rejectIdList.isEmpty()) {
            // 缓存中存入当前业务数据Id
            ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
            // The page-id suffix keeps pages open at the same time from reading each other's
            // lists. rejectDonothigEvent and rejectCloseCalbackEvent read this key back.
            appCache.put("rejectIdList_" + this.getView().getPageId(), rejectIdList);

            int rejectCount = rejectIdList.size();

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_bizdataopconfirm");
            // 加密参数设置
            SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            // 传递参数
            showParameter.setCustomParam("rejectCount", rejectCount);
            showParameter.setCustomParam("totalCount", selectedRows.size());
            showParameter.setCustomParam("operate", "reject");

            StyleCss css = new StyleCss();
            css.setWidth("870px");
            css.setHeight("534px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setCaption(ResManager.loadKDString("操作确认", "RecurBizDataListPlugin_2", "swc-hsas-formplugin"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_reject"));
            this.getView().showForm(showParameter);
            return;
        }

        this.getView().showTipNotification(ResManager.loadKDString("请选择数据来源为“前端提报”，使用次数为0，数据状态为“已审核”的数据。",
                "BizDataTplListPlugin_0", "swc-hsas-formplugin"));
    }

    /**
     * 更新业务数据失效日期
     */
    private void doUpdateBsled() {
        // 过滤更新失效日期的业务数据
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // First step of the end-date update. Every selected row must be audited, so one
        // non-audited row blocks the whole selection. Example: 3 selected with 2 audited gives 2 ≠
        // 3 and the tip. Otherwise, the hsas_bizdataopconfirm form in updatebsled mode asks for
        // the new date and returns to closedCallBack as donothing_updatebsled.
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        // 仅已审核的数据才允许更新
        QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        // filterUpdateBsledStatus adds the audited condition to this filter object itself.
        DynamicObject[] dynamicObjects = filterUpdateBsledStatus(recurHelper, filter);

        if (dynamicObjects.length != selectedRows.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持数据状态为“已审核”的数据更新失效日期。",
                    "BizDataTplListPlugin_06", "swc-hsas-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        // 加密参数设置
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传递参数
        showParameter.setCustomParam("operate", "updatebsled");
        // 大小
        StyleCss css = new StyleCss();
        css.setWidth("460px");
        css.setHeight("310px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(ResManager.loadKDString("请选择失效日期", "BizDataTplListPlugin_2", "swc-hsas-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_updatebsled"));
        this.getView().showForm(showParameter);
    }

    /**
     * 循环项目审核
     *
     * @param args
     */
    private void doAudit(BeforeDoOperationEventArgs args) {
        // 获取当前选择的业务数据
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // 保留当前待审核的业务数据ID
        List<Long> auditBizDataIdList = new ArrayList<>(listSelectedData.size());
        // First step of the audit flow. It checks that every selected id still exists and has
        // status B, caches the ids and an id-to-code map in the page cache, and refuses a
        // selection that the same-person-same-item helper splits into more than one group. It then
        // checks each record against existing data of its salary file and item and works out which
        // existing records get new end dates. If any do, a confirmation lists their old and new
        // end dates and closes to CLOSE_CALBACK_AUDIT; otherwise "audit" is invoked directly.
        for (ListSelectedRow row : listSelectedData) {
            auditBizDataIdList.add((Long) row.getPrimaryKeyValue());
        }

        // 校验数据是否存在
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper helper = new BizDataHelper();

        QFilter delFilter = new QFilter("id", QCP.in, auditBizDataIdList);
        DynamicObject[] delBizDataColl = helper.getBizDataColl(serviceHelper, delFilter);
        // A count below the selection size means at least one row was deleted in the meantime; the
        // flow stops with an error.
        if (delBizDataColl.length != auditBizDataIdList.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "RecurBizDataListPlugin_7", "swc-hsas-formplugin"));
            return;
        }
        // 缓存中记录业务数据ID
        SWCPageCache cache = new SWCPageCache(this.getView());
        // Cached before the status check; each run of doAudit overwrites it.
        cache.put("auditBizDataIdList", auditBizDataIdList);

        // 判断当前业务数据是否能够审核，只有已提交的数据可以审核
        QFilter filter = new QFilter("id", QCP.in, auditBizDataIdList);
        filter.and("auditstatus", QCP.equals, "B");
        DynamicObject[] bizDataColl = helper.getBizDataColl(serviceHelper, filter);
        // All-or-nothing: a single selected row not in status B blocks the batch.
        if (bizDataColl.length != auditBizDataIdList.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“已提交”状态的数据。", "RecurBizDataListPlugin_3", "swc-hsas-formplugin"));
            return;
        }

        // auditCloseCalBackEvent uses this map to find the records again by identify number.
        Map<Long, String> bizDataIdAndBizDataCodeRel = new HashMap<>(auditBizDataIdList.size());
        for (DynamicObject bizDataObj : bizDataColl) {
            Long bizDataId = bizDataObj.getLong("id");
            String bizDataCode = bizDataObj.getString("identifynumber");
            bizDataIdAndBizDataCodeRel.put(bizDataId, bizDataCode);
        }
        // 缓存中记录业务数据业务编码映射
        cache.put("bizDataIdAndBizDataCodeRel", bizDataIdAndBizDataCodeRel);

        List<DynamicObject> auditBizDataList = Arrays.asList(bizDataColl);
        // The return value is not used. The following calls read auditBizDataList, a fixed-size
        // view backed by bizDataColl.
        helper.sortListData(auditBizDataList);
        List<List<DynamicObject>> samePersonSameItemBizList = helper.getSamePersonSameItemBizDatas(auditBizDataList);

        if (samePersonSameItemBizList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("批量审核时，同一薪资档案同一循环项目请每次只选择一条数据，"
                    + "根据生效日期由早到晚依次进行审核。", "RecurBizDataListPlugin_01", "swc-hsas-formplugin"));
            return;
        }

        // Collects distinct salary-file and item ids so all existing records of those pairs are
        // fetched in one call.
        int size = auditBizDataList.size();
        Set<Long> salaryFileIdSet = new HashSet<>(size);
        Set<Long> bizItemIdSet = new HashSet<>(size);
        for (DynamicObject obj : auditBizDataList) {
            Long salaryFileId = obj.getLong("salaryfile.id");
            salaryFileIdSet.add(salaryFileId);

            Long bizItemId = obj.getLong("bizitem.id");
            bizItemIdSet.add(bizItemId);
        }

        // 根据薪资档案ID和循环项目ID查询已有的业务数据
        BizDataHelper bizDataHelper = new BizDataHelper();
        // The table's row key is the salary-file id and its column key the business-item id; each
        // cell holds the existing records of that pair.
        Table<Long, Long, List<DynamicObject>> oldRecurBizData = bizDataHelper.getRecurBizData(salaryFileIdSet,
                bizItemIdSet);

        // 检查当前审核的业务数据是否满足更新失效日期的规则，不满足给出提示信息
        List<String> errorMsgList = new ArrayList<>(auditBizDataList.size());
        // Each record adds at most one message, and all records are checked before anything is
        // shown, so every conflict is reported at once.
        for (DynamicObject auditBizDataObj : auditBizDataList) {
            checkRecurbizUpdateBsled(errorMsgList, auditBizDataObj, oldRecurBizData);
        }
        if (errorMsgList.size() > 0) {
            if (errorMsgList.size() == 1) {
                this.getView().showErrorNotification(errorMsgList.get(0));
            } else {
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        null, null, errorMsgList);
                this.getView().showForm(parameters);
            }
            return;
        }

        // 已有数据更新前的失效日期，key为业务编码#业务项目ID
        Map<String, Date> bizDataBsledDateMap = new HashMap<>(16);
        // Records the current end date of every existing record before dealNeedUpdateBsledData
        // runs, so the dialog can show each record's end date before and after. Every row-column
        // pair is visited; empty cells and null end dates are skipped.
        if (oldRecurBizData != null && oldRecurBizData.size() > 0) {
            for (Long salaryFileId : oldRecurBizData.rowKeySet()) {
                for (Long bizItemId : oldRecurBizData.columnKeySet()) {
                    List<DynamicObject> oldBizDataList = oldRecurBizData.get(salaryFileId, bizItemId);
                    if (oldBizDataList == null || oldBizDataList.size() == 0) {
                        continue;
                    }
                    for (DynamicObject oldBizDataObj : oldBizDataList) {
                        String oldBizDataCode = oldBizDataObj.getString("identifynumber");
                        Long oldBizItemId = oldBizDataObj.getLong("bizitem.id");
                        Date oldBsled = oldBizDataObj.getDate("bsled");
                        if (oldBsled == null) {
                            continue;
                        }
                        // Key format is identify number, '#', item id: code "BD01" with item 7
                        // gives "BD01#7". The left operand is a String, so the char and the Long
                        // are appended as text.
                        bizDataBsledDateMap.put(oldBizDataCode + '#' + oldBizItemId, oldBsled);
                    }
                }
            }
        }

        List<DynamicObject> needUpdateObjList = new ArrayList<>(10);
        // 更新失效日期
        for (DynamicObject data : auditBizDataList) {
            // For each record being audited, the helper returns existing records; their bsled,
            // read below as afterBsled, is shown next to the end date recorded beforehand.
            List<DynamicObject> updateList = bizDataHelper.dealNeedUpdateBsledData(oldRecurBizData, data);
            if (updateList == null || updateList.size() <= 0) {
                continue;
            }
            needUpdateObjList.addAll(updateList);
        }

        // 检查是否有需要更新失效日期的数据，如果有，弹出二次验证界面，无则直接进行审核
        if (needUpdateObjList != null && needUpdateObjList.size() > 0) {
            // 封装业务数据参数
            JSONArray auditParamArray = new JSONArray();
            for (DynamicObject needUpdateObj : needUpdateObjList) {
                Long salaryFileId = needUpdateObj.getLong("salaryfile.id");
                Long bizItemId = needUpdateObj.getLong("bizitem.id");
                String bizDataCode = needUpdateObj.getString("identifynumber");
                String dataValue = needUpdateObj.getString("datavalue");

                Long currencyId = needUpdateObj.getLong("currency.id");

                Date bsed = needUpdateObj.getDate("bsed");
                // The lookup uses the same code#item key; a record with no recorded end date gets
                // a null beforeBsled.
                Date beforeBsled = bizDataBsledDateMap.get(bizDataCode + '#' + bizItemId);
                Date afterBsled = needUpdateObj.getDate("bsled");

                Long frequencyId = needUpdateObj.getLong("frequency.id");
                String description = needUpdateObj.getString("description");
                String auditStatus = needUpdateObj.getString("auditstatus");

                JSONObject auditParamObj = new JSONObject();
                auditParamObj.put("salaryFileId", salaryFileId);
                auditParamObj.put("bizItemId", bizItemId);
                auditParamObj.put("bizDataCode", bizDataCode);
                auditParamObj.put("dataValue", dataValue);
                auditParamObj.put("currencyId", currencyId);
                auditParamObj.put("bsed", bsed);
                auditParamObj.put("beforeBsled", beforeBsled);
                auditParamObj.put("afterBsled", afterBsled);
                auditParamObj.put("frequencyId", frequencyId);
                auditParamObj.put("description", description);
                auditParamObj.put("auditStatus", auditStatus);

                auditParamArray.add(auditParamObj);
            }

            // 二次确认

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_bizdataauditconfirm");
            // 加密参数设置
            SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("操作确认", "RecurBizDataListPlugin_4", "swc-hsas-formplugin"));
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALBACK_AUDIT));
            showParameter.setCustomParam("auditParamArray", auditParamArray);
            showParameter.setCustomParam("auditType", "audit");

            // 显示验证界面
            this.getView().showForm(showParameter);

        } else {
            // Nothing needs an end-date change, so the audit runs without a confirmation and
            // without the re-validation in auditCloseCalBackEvent.
            this.getView().invokeOperation("audit");
        }
    }

    /**
     * 循环项目反审核
     *
     * @param args
     */
    private void doUnAudit(BeforeDoOperationEventArgs args) {
        // 获取当前选择的业务数据
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // 保留当前待反审核的业务数据ID
        List<Long> auditBizDataIdList = new ArrayList<>(listSelectedData.size());
        // First step of the unaudit flow. Every selected id must exist and have status C with
        // source "1", and the ids plus an id-to-code map go to the page cache. Non-abandoned rows
        // of hsas_bizdatabsledrecord whose operating code is one of these records, excluding
        // self-rows, give the records they cover. The audited ones among them are shown in a
        // confirmation that closes to CLOSE_CALBACK_UNAUDIT; otherwise "unaudit" is invoked at
        // once.
        for (ListSelectedRow row : listSelectedData) {
            auditBizDataIdList.add((Long) row.getPrimaryKeyValue());
        }

        // 校验数据是否存在
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper helper = new BizDataHelper();

        QFilter delFilter = new QFilter("id", QCP.in, auditBizDataIdList);
        DynamicObject[] delBizDataColl = helper.getBizDataColl(serviceHelper, delFilter);
        if (delBizDataColl.length != auditBizDataIdList.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "RecurBizDataListPlugin_7", "swc-hsas-formplugin"));
            return;
        }

        // 缓存中记录业务数据ID
        SWCPageCache cache = new SWCPageCache(this.getView());
        cache.put("unAuditBizDataIdList", auditBizDataIdList);

        // 判断当前业务数据是否能够反审核，只有已审核且数据来源为手工新增的数据可以反审核
        QFilter filter = new QFilter("id", QCP.in, auditBizDataIdList);
        filter.and("auditstatus", QCP.equals, "C");
        filter.and("datasources", QCP.equals, "1");
        DynamicObject[] bizDataColl = helper.getBizDataColl(serviceHelper, filter);

        // All-or-nothing, as in doAudit: one row outside the rule blocks the batch.
        if (bizDataColl.length != auditBizDataIdList.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据状态为“已审核”，数据来源为“手工新增”的数据。", "RecurBizDataListPlugin_5", "swc-hsas-formplugin"));
            return;
        }

        Map<Long, String> bizDataIdAndBizDataCodeRel = new HashMap<>(auditBizDataIdList.size());
        for (DynamicObject bizDataObj : bizDataColl) {
            Long bizDataId = bizDataObj.getLong("id");
            String bizDataCode = bizDataObj.getString("identifynumber");
            bizDataIdAndBizDataCodeRel.put(bizDataId, bizDataCode);
        }
        // 缓存中记录业务数据业务编码映射
        cache.put("bizDataIdAndBizDataCodeRel", bizDataIdAndBizDataCodeRel);

        List<String> bizDataCodeList = new ArrayList<>(auditBizDataIdList.size());
        for (DynamicObject bizDataObj : bizDataColl) {
            String bizDataCode = bizDataObj.getString("identifynumber");
            bizDataCodeList.add(bizDataCode);
        }

        // 查询被待反审核数据覆盖的数据
        SWCDataServiceHelper bsledHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
        QFilter bsledFilter = new QFilter("opbizdatacode", QCP.in, bizDataCodeList);
        bsledFilter.and("isabandon", QCP.not_equals, "1");
        // The same column-to-column exclusion as in rejectDonothigEvent, dropping rows where a
        // record is recorded against itself.
        bsledFilter.and(QFilter.sqlExpress("opbizdatacode", QCP.not_equals, "fbizdatacode"));
        DynamicObject[] bsledDatas = bsledHelper.query("bizdatacode", new QFilter[]{bsledFilter});
        // No row means there are no covered records to show, so unaudit is invoked without a
        // confirmation.
        if (bsledDatas == null || bsledDatas.length == 0) {
            this.getView().invokeOperation("unaudit");
            return;
        }
        List<String> bsledDataCodeList = new ArrayList<>(bsledDatas.length);
        for (DynamicObject bizDataObj : bsledDatas) {
            bsledDataCodeList.add(bizDataObj.getString("bizdatacode"));
        }
        SWCDataServiceHelper recurBizHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        // Only covered records that are still audited are listed in the confirmation.
        QFilter recurBizFilter = new QFilter("identifynumber", QCP.in, bsledDataCodeList);
        recurBizFilter.and("auditstatus", QCP.equals, "C");
        DynamicObject[] recurBizDatas = helper.getBizDataColl(recurBizHelper, recurBizFilter);
        if (recurBizDatas == null || recurBizDatas.length == 0) {
            this.getView().invokeOperation("unaudit");
            return;
        }
        // 封装业务数据参数
        JSONArray unAuditParamArray = new JSONArray();
        for (DynamicObject recurBizObj : recurBizDatas) {
            Long salaryFileId = recurBizObj.getLong("salaryfile.id");
            Long bizItemId = recurBizObj.getLong("bizitem.id");
            String bizDataCode = recurBizObj.getString("identifynumber");
            String dataValue = recurBizObj.getString("datavalue");
            Long currencyId = recurBizObj.getLong("currency.id");
            Date bsed = recurBizObj.getDate("bsed");
            Date bsled = recurBizObj.getDate("bsled");
            Long frequencyId = recurBizObj.getLong("frequency.id");
            String description = recurBizObj.getString("description");
            String auditStatus = recurBizObj.getString("auditstatus");

            JSONObject auditParamObj = new JSONObject();
            auditParamObj.put("salaryFileId", salaryFileId);
            auditParamObj.put("bizItemId", bizItemId);
            auditParamObj.put("bizDataCode", bizDataCode);
            auditParamObj.put("dataValue", dataValue);
            auditParamObj.put("currencyId", currencyId);
            auditParamObj.put("bsed", bsed);
            // The current end date is sent as beforeBsled; no afterBsled is set for unaudit.
            auditParamObj.put("beforeBsled", bsled);
            auditParamObj.put("frequencyId", frequencyId);
            auditParamObj.put("description", description);
            auditParamObj.put("auditStatus", auditStatus);

            unAuditParamArray.add(auditParamObj);
        }

        // 二次确认

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataauditconfirm");
        // 加密参数设置
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("操作确认", "RecurBizDataListPlugin_4", "swc-hsas-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALBACK_UNAUDIT));
        showParameter.setCustomParam("unAuditParamArray", unAuditParamArray);
        showParameter.setCustomParam("auditType", "unaudit");

        // 显示验证界面
        this.getView().showForm(showParameter);
    }

    /**
     * 作废业务数据
     */
    private void doAbandon() {
        // First step of the abandon flow. It keeps the audited ids from the selection, caches them
        // per page, counts how many of them come from source "3", and opens the op-confirm form
        // with the abandonable, selected and source-"3" counts. Its close returns as
        // donothing_abandon, where the page list is copied to the shared key before the operation
        // runs.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        // 仅状态为“已审核”的业务数据可以作废
        List<Long> abandonIdList = filterAbandonIdList(selectedRows);
        // Both tests check for emptiness; with no audited row, the flow ends with a tip.
        if (abandonIdList.size() == 0 || abandonIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据状态为“已审核”的数据。", "BizDataTplListPlugin_3",
                    "swc-hsas-formplugin"));
            return;
        }

        // 缓存中存入当前业务数据Id
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        // The key carries the page id, so another page abandoning meanwhile does not overwrite this
        // page's list before its confirmation.
        appCache.put("abandonIdList_" + this.getView().getPageId(), abandonIdList);

        int abandonCount = abandonIdList.size();

        QFilter filter = new QFilter("id", QCP.in, abandonIdList);
        // The source-"3" count is taken only among the abandonable ids and passed as hpdiCount.
        // Only ids are fetched, since just the array length is used.
        filter.and("datasources", QCP.equals, "3");
        SWCDataServiceHelper recurBizHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        DynamicObject[] recurbizDatas = recurBizHelper.query("id", new QFilter[]{filter});

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        // 加密参数设置
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 传递参数
        showParameter.setCustomParam("abandonCount", abandonCount);
        showParameter.setCustomParam("totalCount", selectedRows.size());
        showParameter.setCustomParam("hpdiCount", recurbizDatas.length);
        showParameter.setCustomParam("operate", "abandon");

        StyleCss css = new StyleCss();
        css.setWidth("870px");
        css.setHeight("534px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(ResManager.loadKDString("操作确认", "RecurBizDataListPlugin_2", "swc-hsas-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_abandon"));
        this.getView().showForm(showParameter);
    }

    // 过滤出可作废的业务数据
    private List<Long> filterAbandonIdList(ListSelectedRowCollection selectedRows) {
        // Returns ids of the selected records that have status C, as reported by
        // BizDataHelper.getBizDataIdList; rows deleted in the meantime drop out.
        List<Long> bizDataIdList = new ArrayList<Long>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
        filter.and("auditstatus", QCP.equals, "C");
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper bizDataHelper = new BizDataHelper();
        return bizDataHelper.getBizDataIdList(recurHelper, filter);
    }

    /**
     * Handles the date chosen in the first end-date form. It parses the date, keeps the selected
     * records whose new end date passes the checks, caches the ids, description, raw date string
     * and parsed date under page-suffixed keys, and opens a confirmation with updateCount and
     * totalCount. Its close returns as updateBsledConfirm, where the cached values are copied to
     * the shared keys before the operation runs. If no record qualifies, a tip ends the flow.
     */
    private void doUpdateBsledConfirm(Map<String, String> rsMap) {
        // 获取用户输入的失效时间
        String updateBsled = rsMap.get("updatebsled");
        // 更新的失效时间说明
        String descriptionbsled = rsMap.get("descriptionbsled");
        Date updateBsledDate = null;
        try {
            updateBsledDate = SWCDateTimeUtils.parseDate(updateBsled);
        } catch (Exception ignored) {
            // 解析失败时失效日期保持为空
        }
        // Uses the list's selection at this moment, not ids saved by doUpdateBsled, so the rows
        // selected when the date is confirmed are the ones checked.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        // 过滤出可以更新失效日期的数据
        Set<Long> updateBsledIdList = filterUpdateBsledIdList(selectedRows, updateBsledDate);
        if (updateBsledIdList.size() == 0 || updateBsledIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据均不可更新：失效日期早于生效日期或更新后与已有数据重叠。",
                    "BizDataTplListPlugin_5", "swc-hsas-formplugin"));
            return;
        }
        // 缓存中存入当前业务数据Id
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        String bsledPageId = this.getView().getPageId();
        // The four values are stored under separate keys so the updateBsledConfirm branch of
        // closedCallBack can copy each one to its unsuffixed key.
        appCache.put("updateBsledIdList_" + bsledPageId, updateBsledIdList);
        appCache.put("descriptionbsled_" + bsledPageId, descriptionbsled);
        appCache.put("updatebsledStr_" + bsledPageId, updateBsled);
        appCache.put("updatebsled_" + bsledPageId, updateBsledDate);

        int updateCount = updateBsledIdList.size();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        // 加密参数设置
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("operate", "updateBsledConfirm");
        showParameter.setCustomParam("updateCount", updateCount);
        showParameter.setCustomParam("totalCount", selectedRows.size());
        // 大小
        StyleCss css = new StyleCss();
        css.setWidth("460px");
        css.setHeight("310px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(ResManager.loadKDString("操作确认", "BizDataTplListPlugin_6", "swc-hsas-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "updateBsledConfirm"));
        this.getView().showForm(showParameter);

    }

    // 过滤出状态合法的数据
    private DynamicObject[] filterUpdateBsledStatus(SWCDataServiceHelper recurHelper, QFilter filter) {
        // Adds the audited condition to the caller's filter object and returns records with only
        // id loaded; the caller compares their count with the selection size.
        filter.and("auditstatus", QCP.equals, "C");
        return recurHelper.query("id", new QFilter[]{filter});
    }

    // 过滤出需要更新失效日期的业务数据
    private Set<Long> filterUpdateBsledIdList(ListSelectedRowCollection selectedRows, Date updateBsledDate) {
        // Keeps a selected record when its effective date is not after the new end date and
        // checkUpdateBsledIsOverlap returns true for it against the table cell of its salary file
        // and item. Example: a record starting the day after the new end date is skipped, while
        // one starting on that same day is kept, since compareTo returns 0. Returns the kept ids
        // as a Set.
        List<Long> bizDataIdList = new ArrayList<Long>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper bizDataHelper = new BizDataHelper();
        DynamicObject[] updateBsledColl = bizDataHelper.getBizDataColl(recurHelper, filter);

        Set<Long> salaryFileIdSet = new HashSet<Long>(16);
        Set<Long> bizItemIdSet = new HashSet<Long>(16);

        List<DynamicObject> updateBsledList = new ArrayList<>(10);
        // 生效日期晚于更新后失效日期的数据跳过
        for (DynamicObject updateBsledObj : updateBsledColl) {
            Date bsed = updateBsledObj.getDate("bsed");
            if (bsed.compareTo(updateBsledDate) > 0) {
                continue;
            }

            // 此循环项目下的薪资档案sfId
            Long salaryFileId = updateBsledObj.getLong("salaryfile.id");
            salaryFileIdSet.add(salaryFileId);
            Long bizItemId = updateBsledObj.getLong("bizitem.id");
            bizItemIdSet.add(bizItemId);
            updateBsledList.add(updateBsledObj);
        }

        BizDataHelper helper = new BizDataHelper();
        // Built once for all collected salary-file and item ids, with the last argument passed as
        // null. Cells are looked up per record below.
        Table<Long, Long, Set<DynamicObject>> failMap = helper.checkBizDateUpdateBsledFailTable(recurHelper,
                salaryFileIdSet, bizItemIdSet, null);
        // 返回的业务数据
        Set<Long> updateSuccSet = new HashSet<Long>(16);
        for (DynamicObject updateBsledObj : updateBsledList) {
            // 更新后，不与现有数据重叠
            long updateId = updateBsledObj.getLong("id");
            Long salaryFileId = updateBsledObj.getLong("salaryfile.id");
            Long bizItemId = updateBsledObj.getLong("bizitem.id");
            Date updateDataBsed = updateBsledObj.getDate("bsed");
            // The cell for this record's pair; it is null when the table has no entry for the pair
            // and is passed to the overlap check as is.
            Set<DynamicObject> bizDataIdSet = failMap.get(salaryFileId, bizItemId);
            if (updateDataBsed.compareTo(updateBsledDate) > 0) {
                continue;
            }
            // A false result skips the record; only a true result adds its id.
            if (!helper.checkUpdateBsledIsOverlap(updateId, updateBsledDate, updateDataBsed, bizDataIdSet)) {
                continue;
            }
            updateSuccSet.add(updateBsledObj.getLong("id"));
        }

        return updateSuccSet;
    }

    /**
     * Adds one message to errorMsgList when getUpdateBsledErrorList reports existing records of
     * the same salary file and item that conflict with this record's effective and end dates. The
     * record's own identify number is passed along with the existing list. Nothing is added when
     * the pair has no existing records.
     */
    private void checkRecurbizUpdateBsled(List<String> errorMsgList, DynamicObject data,
                                          Table<Long, Long, List<DynamicObject>> recurBizData) {
        // 获取更新的业务数据信息
        String identifyNumber = data.getString("identifynumber");
        Long salaryFileId = data.getLong("salaryfile.id");
        Long bizItemId = data.getLong("bizitem.id");
        Date newBsled = data.getDate("bsled");
        Date newBsed = data.getDate("bsed");

        List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
        String errorMsg = null;
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            // 检查当前业务数据的生失效日期是否与该档案已有数据重叠且不能自动处理
            BizDataHelper bizDataHelper = new BizDataHelper();

            List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(newBsed, newBsled, dynamicObjects,
                    identifyNumber);
            if (errorIdentifyNumList.size() > 0) {
                errorMsg = ResManager.loadKDString("当前循环项业务数据生失效日期与该档案已有数据{0}重叠且不支持自动处理（仅支持新增业务数据生效日期＞最新数据生效日期，且失效日期≥最新数据的失效日期的数据）。", "RecurBizDataListPlugin_10",
                        "swc-hsas-formplugin");
                // The conflicting numbers are formatted with List.toString, so {0} becomes, for
                // example, "[BD01, BD02]".
                errorMsg = MessageFormat.format(errorMsg, errorIdentifyNumList.toString());
                errorMsgList.add(errorMsg);
            }
        }
    }

    /**
     * 按薪资核算组转移
     *
     * @param operateKey
     */
    private void doPayRollGrpTrans(String operateKey) {
        // 待转移的业务数据
        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        // 仅已审核的数据才允许转移
        List<Long> payRollGrpTransIdList = filterPayRollGrpTransIdList(selectedRows);
        // All-or-nothing: if any selected row is not audited, the transfer stops with a tip.
        // Example: 4 selected and 3 audited gives 3 ≠ 4.
        if (payRollGrpTransIdList.size() != selectedRows.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持数据状态为“已审核”的数据按薪资核算组转移。",
                    "RecurBizDataListPlugin_14", "swc-hsas-formplugin"));
            return;
        }
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        // directTrans lets the user pick the target group from a list. bsedTrans opens the
        // transfer form, whose returned map supplies the group and dates.
        if (SWCStringUtils.equals(operateKey, "donothing_directtrans")) {
            directTrans(bizDataIdList);
        } else {
            bsedTrans(bizDataIdList);
        }
    }

    /**
     * Stops when the selection holds more than one record for the same person and business item,
     * listing up to three such pairs. Otherwise, it opens the payroll-group list, limited by the
     * data rule and the permitted orgs; the selection returns to closedCallBack as
     * donothing_directtrans.
     */
    private void directTrans(List<Long> bizDataIdList) {
        // 选中的数据中同一人同一循环项目的数据多于一条时提示，提示中最多列出3条

        SWCDataServiceHelper recurBizHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        String queryField = "salaryfile.id,salaryfile.person.id,salaryfile.employee.empnumber,bizitem.id,bizitem.name";
        QFilter filter = new QFilter("id", QCP.in, bizDataIdList);

        DynamicObject[] bizDataColl = recurBizHelper.query(queryField, new QFilter[]{filter});
        Set<String> checkPersonSet = new HashSet<String>(16); // checkPersonSet业务数据判重集合
        Set<String> checkFailSet = new HashSet<String>(16);
        List<Map<String, String>> checkFailList = new ArrayList<>(10); // 转移失败的业务数据集合
        for (DynamicObject bizDataObj : bizDataColl) {
            // Pairs are keyed by person, not by salary file, so two salary files of one person
            // with the same item count as duplicates. Example: person 100 and item 7 give the key
            // "100##7".
            Long personId = bizDataObj.getLong("salaryfile.person.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            String checkKey = personId + "##" + bizItemId;
            if (checkPersonSet.contains(checkKey)) {
                // checkFailSet.add returns false for a pair already reported, so each duplicate
                // pair is listed once, however many extra records it has.
                if (checkFailSet.add(checkKey)) {
                    Map<String, String> checkFailMap = new HashMap<>(2);
                    checkFailMap.put(bizDataObj.getString("salaryfile.employee.empnumber"),
                            bizDataObj.getString("bizitem.name"));
                    checkFailList.add(checkFailMap);
                }
            } else {
                checkPersonSet.add(checkKey);
            }
            // Scanning stops once four pairs are found; the fourth is never printed and only
            // triggers the "……等" suffix.
            if (checkFailList.size() > 3) {
                break;
            }
        }
        int len = checkFailList.size();
        if (len > 0) {
            StringBuilder sb = new StringBuilder();
            String mainErrorMsg = ResManager.loadKDString("不支持转移同一个人同一项目的多条循环项业务数据，请重新选择。", "RecurBizDataListPlugin_18", "swc-hsas-formplugin");
            sb.append(mainErrorMsg).append("\r\n");
            // Each map holds one employee-number-to-item-name entry. Example: with three pairs,
            // the third line ends in '。'. With four, the third line ends in '；' and a line break,
            // "……等" follows, and the message is shown at once.
            for (int index = 0; index < len; index++) {
                Map<String, String> errorMap = checkFailList.get(index);
                for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                    String errorMsg = ResManager.loadKDString("工号（{0}），业务项目（{1}）",
                            "RecurBizDataListPlugin_16", "swc-hsas-formplugin");
                    sb.append(MessageFormat.format(errorMsg, entry.getKey(), entry.getValue()));
                    if (index != len - 1) {
                        sb.append('；').append("\r\n");
                    } else {
                        sb.append('。');
                    }
                    if (index == 2 && len > 3) {
                        sb.append(ResManager.loadKDString("……等", "RecurBizDataListPlugin_17", "swc-hsas-formplugin"));
                        this.getView().showErrorNotification(sb.toString());
                        return;
                    }
                }
            }
            this.getView().showErrorNotification(sb.toString());
            return;
        }

        // Data rule for the payrollgroup property of hsas_transpayrollgrp; when present, it is
        // added to the picker's filters and logged.
        QFilter permFilter = SWCPermissionServiceHelper
                .getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_transpayrollgrp", "payrollgroup");
        HasPermOrgResult hasBuResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_transpayrollgrp", "47150e89000000ac");
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollgrp", false);
        // 加密参数设置
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);

        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_directtrans"));
        if (permFilter != null) {
            // 设置数据权限
            showParameter.getListFilterParameter().getQFilters().add(permFilter);
            log.info("query getDataRuleForBdProp is:{}", permFilter.toString());
        }
        // Without all-org permission, payroll groups are limited to those whose org is permitted.
        // The lookup uses the transfer entity, not this list's entity.
        if (!hasBuResult.hasAllOrgPerm()) {
            List<Long> orgList = hasBuResult.getHasPermOrgs();
            QFilter orgFilter = new QFilter("org", QCP.in, orgList);
            showParameter.getListFilterParameter().getQFilters().add(orgFilter);
        }
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Runs the same duplicate check as directTrans, with its own message. When the check passes,
     * it opens the hsas_transpayrollgrp form as a modal; the returned map (payroll group,
     * effective date and end date) is handled by closedCallBack under donothing_bsedtrans.
     */
    private void bsedTrans(List<Long> bizDataIdList) {
        // 选中的数据中同一人同一循环项目的数据多于一条时提示，提示中最多列出3条

        SWCDataServiceHelper recurBizHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        String queryField = "salaryfile.id,salaryfile.person.id,salaryfile.employee.empnumber,bizitem.id,bizitem.name";
        QFilter filter = new QFilter("id", QCP.in, bizDataIdList);

        DynamicObject[] bizDataColl = recurBizHelper.query(queryField, new QFilter[]{filter});
        Set<String> checkPersonSet = new HashSet<String>(16); // checkPersonSet业务数据判重集合
        Set<String> checkFailSet = new HashSet<String>(16);
        List<Map<String, String>> checkFailList = new ArrayList<>(10); // 转移失败的业务数据集合
        for (DynamicObject bizDataObj : bizDataColl) {
            Long personId = bizDataObj.getLong("salaryfile.person.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            String checkKey = personId + "##" + bizItemId;
            if (checkPersonSet.contains(checkKey)) {
                if (checkFailSet.add(checkKey)) {
                    Map<String, String> checkFailMap = new HashMap<>(2);
                    checkFailMap.put(bizDataObj.getString("salaryfile.employee.empnumber"),
                            bizDataObj.getString("bizitem.name"));
                    checkFailList.add(checkFailMap);
                }
            } else {
                checkPersonSet.add(checkKey);
            }
            if (checkFailList.size() > 3) {
                break;
            }
        }

        int len = checkFailList.size();
        if (len > 0) {
            StringBuilder sb = new StringBuilder();
            String mainErrorMsg = ResManager.loadKDString("无法按生效日期转移同一人同一项目的多条循环项业务数据。请重新选择。", "RecurBizDataListPlugin_15", "swc-hsas-formplugin");
            sb.append(mainErrorMsg).append("\r\n");
            for (int index = 0; index < len; index++) {
                Map<String, String> errorMap = checkFailList.get(index);
                for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                    String errorMsg = ResManager.loadKDString("工号（{0}），业务项目（{1}）",
                            "RecurBizDataListPlugin_16", "swc-hsas-formplugin");
                    sb.append(MessageFormat.format(errorMsg, entry.getKey(), entry.getValue()));
                    if (index != len - 1) {
                        sb.append('；').append("\r\n");
                    } else {
                        sb.append('。');
                    }
                    if (index == 2 && len > 3) {
                        sb.append(ResManager.loadKDString("……等", "RecurBizDataListPlugin_17", "swc-hsas-formplugin"));
                        this.getView().showErrorNotification(sb.toString());
                        return;
                    }
                }
            }
            this.getView().showErrorNotification(sb.toString());
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_transpayrollgrp");
        // 加密参数设置
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_bsedtrans"));
        this.getView().showForm(showParameter);
    }

    // 过滤出状态合法的数据
    private List<Long> filterPayRollGrpTransIdList(ListSelectedRowCollection selectedRows) {
        // Returns ids of the selected records with status C via BizDataHelper.getBizDataIdList;
        // doPayRollGrpTrans compares the result's size with the selection.
        List<Long> bizDataIdList = new ArrayList<Long>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
        filter.and("auditstatus", QCP.equals, "C");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper bizDataHelper = new BizDataHelper();
        return bizDataHelper.getBizDataIdList(helper, filter);
    }

    /**
     * The base teardown runs first and GlobalParam.remove() last, so the base class can still use
     * GlobalParam during its own cleanup.
     */
    @Override
    public void destory() {
        super.destory();
        GlobalParam.remove();
    }
}
