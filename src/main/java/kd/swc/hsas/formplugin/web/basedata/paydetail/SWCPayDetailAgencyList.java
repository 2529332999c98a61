/*
 * List plugin for pay details that creates agency pay bills from the selected rows and opens the
 * bills already linked to them. A create request runs in two passes. On the first pass the request
 * is cancelled and checked: large selections go through an entry-limit dialog, then a filtered
 * count of organizations, payroll groups and currencies either starts the operation at once or
 * opens a currency/split confirmation. The confirmed pass re-invokes the operation with a flag
 * set, and its result is read from the app cache keyed by this page id. A result dialog follows,
 * and the page cache entries are cleared when that dialog closes and when the page is released.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 发放明细列表插件
 *
 */
public class SWCPayDetailAgencyList extends AbstractListPlugin {

    private static final String CALLBACKID_RESELECTED = "callbackid_reselected";// 重新选择
    private static final String CALLBACKID_CURCONFIRM = "callbackid_curconfirm";// 币别确认弹窗
    private static final String CALLBACKID_AGBCREATERESULT = "callbackid_agbcreateresult";// 生成代发单结果
    private static final String CALLBACKID_ENTRYLIMITCONFIRM = "callbackid_entrylimitconfirm";// 单据分录限额确认

    private static final String OP_MODIFYPAYSUBJECTV = "modifypaysubjectv";
    /** 生成代发单 */
    private static final String CREATEAGENCY_BANKOFFER = "createagency_bankoffer";
    /** 生成代发单执行的操作（空操作） */
    private static final String OP_CREATEAGENCY = "donothing_createagency";
    /** 生成代发单确认后的标识 */
    private static final String AFTERCONFIRM_CREATEAGENCY = "createagency_afterconfirm";
    /**
     * Resource project name passed to ResManager.loadKDString for the localized messages below.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Only the two create keys are intercepted here; every other operation passes through
     * untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // Both the bank-offer key and the empty create operation share the same pre-check, so
            // either one starts the confirmation flow.
            case CREATEAGENCY_BANKOFFER:
            case OP_CREATEAGENCY:
                beforeCreateAgency(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // Only the empty create operation gets result handling; the bank-offer key has no
            // matching case here.
            case OP_CREATEAGENCY:
                afterCreateAgency(args);
                break;
            // Opens either the full agency pay bill list or the bills of the selected details,
            // depending on whether rows are selected.
            case "donothing_viewbill":
                viewAgencyPayBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Action ids match the ids given to each CloseCallBack, so each dialog's close is routed
        // to its own follow-up step.
        switch (actionId) {
            case CALLBACKID_CURCONFIRM:// 币别确认弹窗
                toCreatePayBillAfterSplit(event);
                break;
            case CALLBACKID_AGBCREATERESULT:// 生成代发单结果
                resultCloseEvent(event);
                break;
            case CALLBACKID_ENTRYLIMITCONFIRM:// 单据分录限额确认弹窗
                toCountOrgAndCurAfterConfirm(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String key = args.getFieldName();
        switch (key) {
            case "agencypaybill.billno":
            case "agencypaybill_billno":
                // Cancelling stops the list's default link handling, so the linked agency pay bill
                // opens instead of the detail record.
                args.setCancel(true);
                viewAgencyPay();
                break;
            default:
                break;
        }
    }

    /**
     * 生成代发单前的检查
     */
    private void beforeCreateAgency(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        // True only when the option carries the confirmation flag, which is set by countOrgAndCur
        // or toCreatePayBillAfterSplit just before they re-invoke the operation.
        boolean afterCounfirm = option.tryGetVariableValue(AFTERCONFIRM_CREATEAGENCY, new RefObject<>());
        ListSelectedRowCollection coll = args.getListSelectedData();
        Object[] ids = coll.getPrimaryKeyValues();
        int selectedRows = ids.length;
        if (!afterCounfirm) {
            // For example, 12,000 selected rows open the entry-limit dialog first, while 800 rows
            // go straight to the organization and currency count.
            if (selectedRows > 10000) {// 判断数据量，超过10000条逻辑区别
                openPromptConfirm(args);// 超过限额给出提示框，由确认框开启检查
                args.setCancel(true);
            } else {
                // sql查询出机构和币别，进行确认弹窗
                countOrgAndCur(args.getListSelectedData());
                // The first pass is always cancelled; real work only happens when the operation is
                // re-invoked with the confirmation flag.
                args.setCancel(true);
            }
        } else {
            boolean isCompleted =
                Boolean.parseBoolean(formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));
            // Cache entries are reset only while the batch is still running, so the bill ids
            // gathered for a completed batch survive for afterCreateAgency to read.
            if (!isCompleted) {
                // 初始化缓存
                clearCache();
            }
            // Processes the selected details in batches of 500, and passes the page id so the
            // result can be found in the app cache under that id.
            option.setVariableValue("batchop_batchsize", "500");
            option.setVariableValue("pageid", getView().getPageId());
        }
    }

    /**
     * 生成结果弹窗关闭后的事件
     *
     * @param event
     *            关闭事件
     */
    private void resultCloseEvent(ClosedCallBackEvent event) {
        // Runs when the result dialog closes; it opens the created bills only when that dialog
        // returns showBill as true.
        @SuppressWarnings("unchecked")
        Map<String, Boolean> returnData = (Map<String, Boolean>)event.getReturnData();
        if (returnData != null) {
            Boolean showBill = returnData.get("showBill");
            if (showBill != null && showBill) {
                String pageId = this.getView().getPageId();
                IAppCache cache = AppCache.get(pageId);
                @SuppressWarnings("unchecked")
                Set<String> billIdSet = cache.get("billIdSet", Set.class);
                // An empty or absent id set means no bill was created, so the method only clears
                // the cache and refreshes the list.
                if (billIdSet == null || billIdSet.isEmpty()) {//billIdSet为空时代表未生成代发单，且清空缓存刷新
                    clearCache();
                    getView().invokeOperation("refresh");
                    return;
                }
                // 查询代发单列表
                AgencyPayHelper.viewAgencyPayBill(this.getView(), AgencyPayHelper.stringToLong(billIdSet));
            }
        }
        // The cache is cleared and the list refreshed on every path, including a null return map,
        // so stale bill ids never leak into the next run.
        clearCache();
        getView().invokeOperation("refresh");
    }

    /**
     * Opens the agency pay bills linked to the focused detail row, looking them up by detail id as
     * a map from bill id to status.
     */
    private void viewAgencyPay() {
        ListView listView = (ListView)this.getView();
        Long detailId = (Long)listView.getFocusRowPkId();
        Map<Long, String> agencyIdAndStatusMap = AgencyPayHelper.queryAgencyIdByDetailId(detailId);
        if (CollectionUtils.isEmpty(agencyIdAndStatusMap)) {
            return;
        }
        // With exactly one linked bill, that bill opens in a new tab; with several, a bill list is
        // shown instead.
        if (agencyIdAndStatusMap.size() == 1) {
            agencyIdAndStatusMap.entrySet().forEach(obj -> {
                long billId = obj.getKey();
                String status = obj.getValue();
                BaseShowParameter parameter = new BaseShowParameter();
                BillOperationStatus operationStatus = SWCShowFormServiceHelper.getBillOperationStatus(status);
                parameter.setFormId("hsas_agencypaybill");
                parameter.setPkId(billId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 代发单状态为A时，以查看状态打开
                if (SWCStringUtils.equals(status, "A")) {
                    parameter.setStatus(OperationStatus.VIEW);
                }
                parameter.setBillStatus(operationStatus);
                this.getView().showForm(parameter);
            });
        } else {
            AgencyPayHelper.viewAgencyPayBill(this.getView(), agencyIdAndStatusMap.keySet());
        }
    }

    private void viewAgencyPayBill() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With no selection, the whole agency pay bill list opens without a filter.
        if (selectedRows == null || selectedRows.size() == 0) {
            ListShowParameter bill = new ListShowParameter();
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setBillFormId("hsas_agencypaybill");
            getView().showForm(bill);
        } else {
            viewAgencyPayBillOfSelectedDetail();
        }
    }

    /**
     * Collects the bill ids referenced by the selected details, keeps those the user may see, and
     * opens a list filtered to them.
     */
    private void viewAgencyPayBillOfSelectedDetail() {
        ListShowParameter bill = new ListShowParameter();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] payDetailIds = selectedRows.getPrimaryKeyValues();
        List<Long> payDetailIdList = Arrays.stream(payDetailIds)
            .map(payDetailId -> Long.parseLong(String.valueOf(payDetailId)))
            .collect(Collectors.toList());
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter payDetailFilter = new QFilter("id", "in", payDetailIdList);
        DynamicObject[] payDetailQuerys =
            payDetailHelper.query("id,agencypaybill.id", new QFilter[] {payDetailFilter});
        // Details that share a bill collapse into one id, because the ids are gathered into a set.
        Set<Long> agencyPayBillIdSet = Arrays.stream(payDetailQuerys)
            .map(detail -> detail.getLong("agencypaybill.id")).collect(Collectors.toSet());

        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        Set<Long> newAgencyPayBillIdSet = getPermissionBillIdSet(billHelper, agencyPayBillIdSet);
        int count = newAgencyPayBillIdSet.size();
        // 有权限的单据id的数目为0，或仅含0L时，所选明细无可查询的代发单
        if (count == 0 || (count == 1 && newAgencyPayBillIdSet.contains(0L))) {
            String msg =
                ResManager.loadKDString("所选发放明细未生成代发单，无对应可查询数据。", "SWCPayDetailAgencyList_11", SWC_HSAS_FORMPLUGIN, new Object[0]);
            this.getView().showErrorNotification(msg);
        } else {// 展示代发单列表
            QFilter newIdFilter = new QFilter("id", "in", newAgencyPayBillIdSet);
            ListFilterParameter filterParameter =
                new ListFilterParameter(Lists.newArrayList(newIdFilter), null);
            bill.setListFilterParameter(filterParameter);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setBillFormId("hsas_agencypaybill");// ids对应的代发单集合
            getView().showForm(bill);
        }
    }

    /**
     * 获取有权限的代发单id
     */
    private Set<Long> getPermissionBillIdSet(SWCDataServiceHelper billHelper, Set<Long> agencyPayBillIdSet) {
        // 判断当前操作用户是否为管理员
        boolean isSuper = SWCPermissionServiceHelper.isSuperUser();
        // Super users skip the organization and payroll group checks and get every requested id
        // back unchanged.
        if (isSuper) {
            return agencyPayBillIdSet;
        }
        // 根据代发单id集合查询所有代发单，及其权限字段（组织、核算组）
        QFilter billIdFilter = new QFilter("id", "in", agencyPayBillIdSet);
        DynamicObject[] agencyPayBills =
            billHelper.query("id,org.id,payrollgrp.id", new QFilter[] {billIdFilter});
        // 权限范围内的代发单集合
        Set<Long> newAgencyPayBillIdSet = Sets.newHashSetWithExpectedSize(16);
        // Permission item, app id and entity number are used together for both lookups below.
        String permItemId = "47150e89000000ac";// 代发单权限项
        String appId = "/UHMBBGZQ65X";
        String entityNum = "hsas_agencypaybill";
        Set<Long> orgPermIdSet = null;
        HasPermOrgResult permOrgs =
            SWCPermissionServiceHelper.getPermOrgs("29", appId, entityNum, permItemId);
        // If no organization result is returned, orgPermIdSet stays null, which the loop treats as
        // no restriction on organization.
        if (permOrgs != null && permOrgs.getHasPermOrgs() != null) {
            orgPermIdSet = new HashSet<>(permOrgs.getHasPermOrgs());
        }
        // A null payroll group set is likewise treated as no restriction on group.
        Set<Long> payRollGrpIds =
            SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(appId, entityNum, permItemId);
        for (DynamicObject agencyPayBill : agencyPayBills) {
            long Id = agencyPayBill.getLong("id");
            long orgId = agencyPayBill.getLong("org.id");
            long payrollGroupId = agencyPayBill.getLong("payrollgrp.id");
            // A bill is kept only if both its organization and its payroll group pass; for
            // example, with allowed orgs {1} and groups {7}, a bill with org 1 and group 8 is
            // dropped.
            Boolean isPerm =
                (orgPermIdSet == null || orgPermIdSet.contains(orgId)) &&
                    (payRollGrpIds == null || payRollGrpIds.contains(payrollGroupId));
            if (isPerm) {
                newAgencyPayBillIdSet.add(Id);
            }
        }
        return newAgencyPayBillIdSet;
    }

    /**
     * 币别确认弹窗关闭后的事件
     *
     * @param event
     *            关闭事件
     */
    private void toCreatePayBillAfterSplit(ClosedCallBackEvent event) {
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
        // A null return map, such as one from a dialog closed without a choice, ends the flow
        // without creating anything.
        if (returnData != null) {
            Boolean result = (Boolean)returnData.get("result");
            OperateOption option = OperateOption.create();
            // The flag makes beforeCreateAgency treat the re-invoked operation as confirmed
            // instead of starting the checks again.
            option.setVariableValue(AFTERCONFIRM_CREATEAGENCY, "true");
            if (result != null && result) {
                Boolean issplit = (Boolean)returnData.get("issplit");
                // The dialog's issplit answer is passed to the operation as the isSplitCur string
                // "true" or "false"; a missing value counts as false.
                if (issplit != null && issplit) {
                    option.setVariableValue("isSplitCur", Boolean.TRUE.toString());
                } else {
                    option.setVariableValue("isSplitCur", Boolean.FALSE.toString());
                }
                this.getView().invokeOperation(OP_CREATEAGENCY, option);
            }
        }
    }

    /**
     * 生成代发单完成后，展示生成结果
     */
    private void afterCreateAgency(AfterDoOperationEventArgs args) {
        // Collects every error or validation message, suppresses the framework's own message, and
        // shows a custom result dialog instead.
        OperationResult operationResult = args.getOperationResult();
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateName = formOperate.getOperateName().getLocaleValue();
        List<String> failList = new ArrayList<>(10);
        List<IOperateInfo> errorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo errorInfo : errorOrValidateInfo) {
            failList.add(errorInfo.getMessage());
        }
        operationResult.setShowMessage(false);
        String pageId = this.getView().getPageId();
        IAppCache appCache = AppCache.get(pageId);
        @SuppressWarnings("unchecked")
        Set<String> billIdSet = appCache.get("billIdSet", Set.class);
        int billCount = 0;
        if (null != billIdSet) {
            billCount = billIdSet.size();
        }
        // Success is counted in detail rows from the operation's success primary keys, not in
        // bills.
        List<Object> successDetailId = operationResult.getSuccessPkIds();
        int successCount = successDetailId.size();
        showAgencyCreateResult(operateName, billCount, successCount, failList);
    }

    /**
     * sql统计实现确认框逻辑
     * 
     */
    private void countOrgAndCur(ListSelectedRowCollection coll) {
        // Counts the selected details that may receive an agency pay bill, and counts distinct
        // organizations, payroll groups and currencies among them, to pick the next step.
        String entityName = "hsas_paydetail";
        Object[] ids = coll.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", ids);
        // A detail qualifies as unpaid with no bill generated and a bank offer state from the
        // listed array, or as having failed payment.
        QFilter payStateUnpayFilter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        payStateUnpayFilter.and("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        payStateUnpayFilter.and("bankofferstatus", "in", BankOfferEnum.getBankOfferArray());
        QFilter payStatePayFailFilter = new QFilter("paystate", "=", PayStateEnum.PAYFAIL.getCode());
        QFilter payStateFilter = payStateUnpayFilter.or(payStatePayFailFilter);
        QFilter casFilter = new QFilter("paysubjecthis.cashintergration", "=", "1");
        // Details that are abandoned, stopped or on hold are excluded through both on-hold
        // filters.
        QFilter abandonFilter = new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode()));
        QFilter stopPayFilter = new QFilter("onholdstatus", "not in",
            new String[] {String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())});
        QFilter detailAbandonFilter = new QFilter("abandonedstatus", "!=", true);
        // Details pass when no bank-card change bill is linked or when that bill's status is "E".
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        modifyBillFilter.or(new QFilter("acctmodifybill.billstatus", "=", "E"));
        // A bank card is required only where ismustbankcard is true, and then the card id must be
        // non-zero.
        QFilter bankCardFilter = new QFilter("ismustbankcard", "=", true);
        bankCardFilter.and(new QFilter("perbankcard.id", "!=", 0L));
        bankCardFilter.or(new QFilter("ismustbankcard", "=", false));
        QFilter[] filters = new QFilter[] {filter, payStateFilter, casFilter, abandonFilter, stopPayFilter,
            detailAbandonFilter, modifyBillFilter, bankCardFilter};
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        String org = "org";
        String grp = "payrollgroup";
        String cur = "paycurrency";
        // All four counts use the same filter array; the last three count distinct values of one
        // field each.
        int idCount = helper.count(filters);
        int orgCount = helper.count(entityName, org, filters, WithDistinctable.get());
        int grpCount = helper.count(entityName, grp, filters, WithDistinctable.get());
        int curCount = helper.count(entityName, cur, filters, WithDistinctable.get());
        // Any zero count means no selected detail qualifies, so the full list of conditions is
        // shown as an error.
        if (idCount > 0 && orgCount > 0 && grpCount > 0 && curCount > 0) {
            // One currency with one organization and group starts creation at once; one currency
            // with several organizations or groups asks for confirmation without the split option.
            if (curCount == 1) {
                if (orgCount == 1 && grpCount == 1) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue(AFTERCONFIRM_CREATEAGENCY, "true");
                    this.getView().invokeOperation(OP_CREATEAGENCY, option);
                } else {
                    openSplitConfirm(getConfirmMsg(true, false), false);
                }
            } else if (orgCount == 1 && grpCount == 1) {
                openSplitConfirm(getConfirmMsg(false, true), true);
            } else {
                openSplitConfirm(getConfirmMsg(true, true), true);
            }
        } else {
            this.getView().showErrorNotification(getCreateAgencyErrorMsg());
            return;
        }
    }

    /**
     * 打开币别确认弹窗
     * 
     * @param msg
     *            币别、机构情况对应的提示信息
     * @param isMulCur
     *            所选明细的收款币别是否含多种
     */
    private void openSplitConfirm(String msg, boolean isMulCur) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencycurconfirm");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        // The split choice is hidden only for a single currency; otherwise the dialog's default
        // display applies.
        if (!isMulCur) {
            para.setCustomParam("isShowSplit", Boolean.FALSE);
        }
        para.setCustomParam("context", msg);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_CURCONFIRM);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    /**
     * 获取多币别、不同组织或核算组情况下的确认提示信息
     * 
     * @param isMulOrgOrGrp
     *            是否含多个机构或核算组
     * @param isMulCur
     *            是否含多个币别
     */
    private String getConfirmMsg(boolean isMulOrgOrGrp, boolean isMulCur) {
        if (isMulCur) {
            if (isMulOrgOrGrp) {
                return ResManager.loadKDString(
                    "检测到符合条件的明细中包含多种收款币种，并且，不同算发薪管理组织或不同薪资核算组的发放明细将会拆分到不同的代发单中，是否继续？", "SWCPayDetailAgencyList_13",
                    SWC_HSAS_FORMPLUGIN, new Object[0]);
            }
            return ResManager.loadKDString("检测到符合条件的明细中包含多种收款币种，是否继续？", "SWCPayDetailAgencyList_12", SWC_HSAS_FORMPLUGIN,
                new Object[0]);
        }
        if (isMulOrgOrGrp) {
            return ResManager.loadKDString("不同的算发薪管理组织或薪资核算组的发放明细将拆分至不同的代发单中，是否继续？", "SWCPayDetailAgencyList_7",
                SWC_HSAS_FORMPLUGIN, new Object[0]);
        }
        // Returns an empty string when neither flag is set; countOrgAndCur never asks for that
        // combination.
        return "";
    }

    /**
     * 展示生成代发单的结果
     * 
     * @param operateName
     *            操作名称
     * @param billCount
     *            代发单的数目
     * @param successCount
     *            成功的明细数目
     * @param failList
     *            错误信息
     */
    private void showAgencyCreateResult(String operateName, int billCount, int successCount, List<String> failList) {
        // With no bill created, the cache is cleared and only an error notification is shown; the
        // result dialog is skipped.
        if (billCount == 0) {
            String msg = ResManager.loadKDString("生成代发单失败。", "SWCPayDetailAgencyList_9", "swc-hsas-formplugin", new Object[0]);
            clearCache();
            getView().showErrorNotification(msg);
            return;
        }
        IListView listView = (IListView)getView();
        // Total is the list's current selection size, so failures are counted as selected rows
        // minus successful details.
        int totalCount = listView.getSelectedRows().size();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agbcreateresult");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        // 共选择{0}条发放明细，{1}条符合条件，成功生成{2}张代发单。{3}条失败
        String title = buildMsg(totalCount, successCount, totalCount - successCount, billCount);
        para.setCustomParam("title", title);
        para.setCustomParam("operateName", operateName);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = failList.size();
        // At most the first five messages go into the HTML block; hasMore tells the dialog that
        // the full list holds more.
        for (int index = 0; index < 5 && index < len; index++) {
            buf.append(failList.get(index)).append("<br/>");
        }
        para.setCustomParam("hasMore", failList.size() > 5);
        para.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        para.setCustomParam("failList", failList);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_AGBCREATERESULT);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    private String buildMsg(Integer totalCount, Integer successCount, Integer failCount, Integer billCount) {
        StringBuilder sb = new StringBuilder();
        String main = ResManager.loadKDString("共选择{0}条发放明细，{1}条符合条件，成功生成{2}张代发单。", "AgencyCreateResultPlugin_0",
            SWC_HSAS_FORMPLUGIN, new Object[0]);
        String err = ResManager.loadKDString("{3}条失败。", "AgencyCreateResultPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
        String format = null;
        // The {3} sentence is appended only when some rows failed, so MessageFormat gets the
        // fourth argument only when the pattern uses it.
        if (failCount != null && failCount > 0) {
            format = sb.append(main).append(err).toString();
            return MessageFormat.format(format, totalCount, successCount, billCount, failCount);
        } else {
            format = sb.append(main).toString();
            return MessageFormat.format(format, totalCount, successCount, billCount);
        }
    }

    /**
     * 代发单生成失败时显示的错误信息
     */
    private String getCreateAgencyErrorMsg() {
        return ResManager.loadKDString(
            "生成代发单失败。明细需满足以下所有条件方可生成代发单：①对接出纳系统-金蝶云星瀚；②付款状态为待付款且不在付款流程中，或付款状态为付款失败；③停缓发状态为空或解除；④银行卡变更状态为空或审批不通过；⑤是否废弃为否；⑥银行卡信息完整。",
            "SWCPayDetailAgencyList_4", "swc-hsas-formplugin", new Object[0]);
    }

    private void clearCache() {
        String pageId = this.getView().getPageId();
        IAppCache cache = AppCache.get(pageId);
        // The three keys are removed from the app cache under this page id, the same place
        // afterCreateAgency and resultCloseEvent read billIdSet from.
        cache.remove("paySubjectAndHisMap");
        cache.remove("seqMap");
        cache.remove("billIdSet");
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releasing the page also clears the app cache entries so they don't outlive the page.
        clearCache();
    }

    /**
     * 打开单据分录限额确认弹窗
     * @param args 所选明细
     */
    private void openPromptConfirm(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        // The selection is stored in the page cache because the dialog's close callback gets no
        // operation arguments to read it from.
        SWCPageCache pageCache = new SWCPageCache(view);
        // 把单据列表选择的明细放入页面缓存
        pageCache.put("listSelectedRowCollection", args.getListSelectedData());
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencyentlimconfirm");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        String format =
            ResManager.loadKDString("代发单单据分录限额为{0}，若数据超过{1}，将根据单据限额自动拆分生成代发单。",
                "SWCPayDetailAgencyList_10", "swc-hsas-formplugin", new Object[0]);
        // Both placeholders are filled with the same 10,000 figure that beforeCreateAgency uses as
        // its threshold.
        String msg = MessageFormat.format(format, "10,000", "10,000");
        para.setCustomParam("msg", msg);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_ENTRYLIMITCONFIRM);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * 分录限额确认弹窗关闭后执行币别、机构统计
     * @param event 关闭事件
     */
    private void toCountOrgAndCurAfterConfirm(ClosedCallBackEvent event) {
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
        if (returnData != null) {
            ListSelectedRowCollection coll = null;
            IFormView view = this.getView();
            SWCPageCache pageCache = new SWCPageCache(view);
            // Reads back the selection stored by openPromptConfirm.
            coll = pageCache.get("listSelectedRowCollection", ListSelectedRowCollection.class);
            Boolean result = (Boolean)returnData.get("result");
            // Counting resumes only when the dialog returned true and the stored selection is
            // still present; otherwise nothing further happens.
            if (result != null && result && coll != null) {
                countOrgAndCur(coll);
            }
        }
    }
}
