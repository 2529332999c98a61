/*
 * Drives the bank-offer actions on the pay-detail list: generating a bank offer for one or several
 * banks, invalidating exported offers, and opening the template and log lists. Each action is
 * intercepted in beforeDoOperation, which counts the eligible selected rows, cancels the operation
 * and opens a chain of modal forms. Each form's close is routed back through closedCallBack or
 * confirmCallBack by a callback id to start the next step. Between steps the eligible count and
 * eligible ids are kept in the page cache. Invalidation ends by invoking a real batch operation,
 * whose result afterDoOperation reports before refreshing the list.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferFilterEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.paydetail.IBankOfferExtPlugin;
import kd.swc.hsas.business.bankoffer.BankOfferExportService;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public class SWCPayDetailBankOfferList extends AbstractListPlugin {
    private static final String BANK_OFFER = "donothing_bankoffer";// 生成银行报盘
    private static final String BANK_OFFERMUL = "donothing_bankoffermul";// 生成多家银行报盘
    private static final String BANK_OFFER_INVALID = "donothing_bankoffer_invalid";// 报盘失效
    private static final String BANK_OFFER_LOG = "donothing_openlog";// 查看生成报盘日志
    private static final String BANK_OFFER_TPL = "donothing_opentpl";// 报盘管理
    private static final String OP_BANK_OFFER_INVALID = "batch_bankoffer_invalid";// 操作报盘失效
    private static final String CALLBACKID_BANKOFFERINVALIDREASON = "callbackid_bankofferinvalidreason";// 失效原因二次确认回调
    private static final String CALLBACKID_BANKOFFERSELECT = "callbackid_bankofferselect";// 获取银行卡信息回调
    private static final String CALLBACKID_BANKOFFERSECOND = "callbackid_bankoffersecond";// 二次弹框回调[批量报盘]
    private static final String CALLBACKID_BANKOFFERSECONDMUL = "callbackid_bankoffersecondMul";// 二次弹框回调-多家银行
    /**
     * Close-callback id of the export progress form; closing that form only refreshes the list.
     */
    private static final String CALLBACKID_BANKOFFEREXPORT = "callbackid_bankofferexport";
    private static final String CALLBACKID_BANKOFFERINVALIDSECOND = "callbackid_bankofferinvalidsecond";// 报盘失效二次弹框回调
    /**
     * Page-cache key for the eligible-row count, written in beforeDoOperation and read back in
     * operationExportData after the select form closes.
     */
    private static final String BANKOFFERNUM = "bankOfferNum";

    /**
     * Intercepts the list buttons before the platform runs them. Only the template and log
     * branches let the operation go on, and only when permission passes; the offer and
     * invalidation branches are cancelled inside openConfirmForm or checkInvalidValue.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        Object[] ids = listSelectedRowCollection.getPrimaryKeyValues();
        switch (operateKey) {
            case BANK_OFFER:// 生成银行报盘
            case BANK_OFFERMUL:
                // Total counts every selected row, while the query below returns only rows that
                // pass the state filters, so the difference is the number of rejected rows.
                int totalNum = ids.length;
                DynamicObjectCollection bankOfferCol = this.getBankOfferColByIds(ids);
                // Collects the distinct bank categories of the eligible rows' agent-pay banks;
                // these later narrow the bank choices in the select forms.
                Set<Long> bankOfferColIds = bankOfferCol.stream()
                    .map(bankOffer -> bankOffer.getLong("agentpaybank.bank_cate")).collect(Collectors.toSet());
                int enableNum = bankOfferCol.size();
                // Opens a form here, but later steps run only after that form closes, so the cache
                // writes below are already in place when closedCallBack needs them.
                this.openConfirmForm(totalNum, enableNum, args, bankOfferColIds);
                getView().getPageCache().put(BANKOFFERNUM, String.valueOf(enableNum));
                List<String> list =
                    bankOfferCol.stream().map(bankOffer -> bankOffer.getString("id")).collect(Collectors.toList());
                // Stores the eligible ids as a comma-joined string; operationExportData splits it
                // back into longs, so an empty eligible set stores an empty string.
                getView().getPageCache().put("ids", String.join(",", list));
                break;
            case BANK_OFFER_INVALID:
                // Counts the selected rows that may be invalidated; checkInvalidValue then either
                // rejects or asks for confirmation, cancelling the operation in both cases.
                int enableInvalidNum = this.getBankOfferInvalidCountByIds(ids);// 可以操作个数
                this.checkInvalidValue(enableInvalidNum, args);
                break;
            case BANK_OFFER_TPL:
                checkViewPermByUserId("hsas_bankoffertpl", args);
                // checkViewPermByUserId cancels the args when the user lacks view permission, so
                // the template list is opened only when permission passes.
                if (args.isCancel()) {
                    break;
                }
                ListShowParameter show = new ListShowParameter();
                show.setBillFormId("hsas_bankoffertpl");
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(show);
                break;
            case BANK_OFFER_LOG:
                checkViewPermByUserId("hsas_bankreportlog", args);
                if (args.isCancel()) {
                    break;
                }
                // The log list is opened only after the same permission check on the log entity.
                openExportLogForm("hsas_bankreportlog");
                break;
            default:
                break;
        }
    }

    /**
     * Handles the real invalidation operation started by operationInvalidData and reports how many
     * rows it changed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate formOperate = (FormOperate)event.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult;
        switch (operateKey) {
            case OP_BANK_OFFER_INVALID:
                operationResult = event.getOperationResult();
                // Suppresses the platform's default result message because openInvalidConfirmForm
                // shows its own success notice or result form.
                operationResult.setShowMessage(false);
                int totalNum = operationResult.getBillCount();
                // Rows not among the success ids count as failures; for example, a bill count of 5
                // with 3 success ids gives 2 failures.
                int enableNum = operationResult.getSuccessPkIds().size();
                this.openInvalidConfirmForm(totalNum, enableNum);
                // Refreshes the list so that changed offer states show at once.
                this.getView().invokeOperation("refresh");
                break;
            case BANK_OFFER_INVALID:
            default:
                break;
        }

    }

    /**
     * Replaces the default action of the log-number hyperlink with a list of the offer records
     * that contain the focused pay detail.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (SWCStringUtils.equals("bankofferlog_number", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancels the default navigation before the permission check, so a user without view
            // permission gets nothing from the click.
            args.setCancel(true);
            if (!SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_bankreportlog")) {
                return;
            }
            IListView listView = (IListView)this.getView();
            // The focused row's primary key is the pay-detail id, which is matched against the
            // paydetail field of the record entries.
            Long logId = (Long)listView.getFocusRowPkId();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferrrec");
            QFilter filter = new QFilter("entryentity.paydetail", "=", logId);
            DynamicObject[] dynamicObjects = helper.query("id", new QFilter[] {filter});
            // No record holds this pay detail, so an error is shown instead of opening an empty
            // list.
            if (dynamicObjects.length == 0) {
                String errorTips =
                    ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTips);
                return;
            }
            List<Long> logIds =
                Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_bankreportlog");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Passes every matching record id to the log list under this custom parameter.
            show.setCustomParam("defaultLogNumbers", logIds);
            this.getView().showForm(show);
        }
    }

    /**
     * Continues the modal chains: a second confirmation leads to a bank select form, a bank
     * selection leads to the export, and an entered reason leads to invalidation. Each step runs
     * only when the returned map is present and its isOk flag is true.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnData;
        java.util.List<BankOfferSelectTplDTO> selectBankList;
        switch (actionId) {
            case CALLBACKID_BANKOFFERSECOND:
                returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
                // A null map means the form was closed without returning data, and the chain stops
                // there.
                if (returnData != null && (boolean)returnData.get("isOk")) {
                    Set<Long> bankOfferColIds = (Set<Long>)returnData.get("bankOfferColIds");
                    this.openBankOfferSelectForm(bankOfferColIds);
                }
                break;
            case CALLBACKID_BANKOFFERSECONDMUL:
                returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
                if (returnData != null && (boolean)returnData.get("isOk")) {
                    Set<Long> bankOfferColIds = (Set<Long>)returnData.get("bankOfferColIds");
                    // The multi-bank path opens a different select form, which receives bank
                    // categories recomputed from the database.
                    this.openBankOfferSelectMulFormNew(bankOfferColIds);
                }
                break;
            case CALLBACKID_BANKOFFERSELECT:
                returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
                if (returnData != null && (boolean)returnData.get("isOk")) {
                    // The select form returns the chosen offer templates, which are handed to the
                    // export.
                    selectBankList = (java.util.List<BankOfferSelectTplDTO>)returnData.get("bankOfferData");
                    operationExportData(selectBankList);
                }
                break;
            case CALLBACKID_BANKOFFEREXPORT:
                // Closing the progress form refreshes the list so that new offer states are shown.
                this.getView().invokeOperation("refresh");
                break;
            case CALLBACKID_BANKOFFERINVALIDREASON:
                returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
                if (returnData != null && (boolean)returnData.get("isOk")) {
                    this.operationInvalidData((String)returnData.get("reason"));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Handles the OK/Cancel box opened by checkInvalidValue; only a Yes answer opens the
     * invalidation-reason form.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_BANKOFFERINVALIDSECOND:
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    // The reason form's close id matches CALLBACKID_BANKOFFERINVALIDREASON, so
                    // closedCallBack receives the reason it returns.
                    this.openForm((Map)null, "hsas_bankofferinvareason", "callbackid_bankofferinvalidreason");
                }
                break;
            default:
                break;
        }

    }

    /**
     * 检查查看权限
     */
    private void checkViewPermByUserId(String entryName, BeforeDoOperationEventArgs args) {
        // Checks view permission on the given entity under a fixed application id.
        boolean permFlag = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", entryName);
        // With a null args the check has no effect, because there is nothing to cancel.
        if (!permFlag && args != null) {
            args.setCancel(true);
        }
    }

    /**
     * 银行报盘操作
     */
    private void operationExportData(java.util.List<BankOfferSelectTplDTO> selectBankList) {
        // 可以操作个数
        String totalNum = this.getView().getPageCache().get(BANKOFFERNUM);
        // A fresh random record id links the progress form to the export service run started
        // below.
        String recordId = UUID.randomUUID().toString();
        this.getView().getPageCache().put("recordId", recordId);
        String ids = this.getView().getPageCache().get("ids");
        // Rebuilds the eligible ids cached by beforeDoOperation; a missing or empty cache entry
        // would make the split or the parse throw.
        List<Long> idList = Arrays.stream(ids.split(",")).map(Long::parseLong).collect(Collectors.toList());

        Map<String, Object> map = new HashMap(16);
        map.put("totalNum", totalNum);
        map.put("recordId", recordId);
        // The modal progress form receives the eligible total and the record id; its close
        // callback refreshes the list.
        this.openForm(map, "hsas_exportbankprogress", CALLBACKID_BANKOFFEREXPORT);

        BankOfferExportService service = new BankOfferExportService();
        // The export runs after the progress form is requested and receives the same map the form
        // was given.
        service.checkPayDetailByBankOfferTpl(idList, selectBankList, recordId, getView(), map);
    }

    /**
     * 报盘失效操作
     */
    private void operationInvalidData(String invalidReason) {
        // Passes the reason to the batch operation as an option variable; afterDoOperation then
        // reports the result.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("invalidReason", invalidReason);
        this.getView().invokeOperation(OP_BANK_OFFER_INVALID, operateOption);
    }

    /**
     * 报盘失效 校验 可操作数量
     */
    private int getBankOfferInvalidCountByIds(Object[] ids) {
        // A row can be invalidated only if it is selected, not paid, already exported and not
        // abandoned.
        QFilter filter = new QFilter("id", "in", ids);

        filter.and(new QFilter("paystate", QCP.not_equals, PayStateEnum.PAID.getCode()));// 付款状态不为已付款
        filter.and(new QFilter("bankofferstatus", QCP.equals, BankOfferEnum.EXPORTED.getCode()));// 银行报盘为已导出

        // Abandoned status may be false or null, so both values count as not abandoned.
        QFilter abandonedFilter = new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE);// 废弃状态false
        abandonedFilter.or(new QFilter("abandonedstatus", QCP.is_null, null));
        filter.and(abandonedFilter);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        return helper.count(new QFilter[] {filter});
    }

    /**
     * 报盘失效 校验
     */
    private void checkInvalidValue(int enableNum, BeforeDoOperationEventArgs args) {
        // With no eligible rows the error lists the conditions and the operation is cancelled.
        if (0 == enableNum) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                "报盘失效失败，只能失效“付款状态”不为“已付款”，“银行报盘状态”为“已导出”，并且“未废弃”的明细。", "SWCPayDetailBankOfferList_1", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Otherwise a confirmation is shown, and its answer arrives in confirmCallBack.
        this.getView().showConfirm(ResManager.loadKDString(
            "请确认明细在报盘文件中均未付款，避免重复支付。报盘失效后，可对明细再次导出报盘或对接出纳付款。确定继续？", "SWCPayDetailBankOfferList_5", "swc-hsas-formplugin", new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_BANKOFFERINVALIDSECOND));
        // Cancelled in both branches, so the invalidation itself runs only later through
        // operationInvalidData.
        args.setCancel(true);
        return;
    }

    /**
     * 报盘失效 打开结果弹框
     */
    private void openInvalidConfirmForm(int totalNum, int enableNum) {
        // No failures gives a plain success notice; any failure opens the result form with all
        // three counts.
        int unEnableNum = totalNum - enableNum;
        if (0 == unEnableNum) {
            this.getView().showSuccessNotification(ResManager.loadKDString("报盘失效成功。", "SWCPayDetailBankOfferList_2",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }
        this.openInvalidResultForm(totalNum, enableNum, unEnableNum);

    }

    /**
     * 导出校验
     */
    private DynamicObjectCollection getBankOfferColByIds(Object[] ids) {
        // Builds the default filter event, lets extensions adjust it, then turns it into one
        // combined state filter.
        BankOfferFilterEvent filterEvent = this.getBankOfferFilterEvent();
        QFilter stateFilter = getPayStateFilter(filterEvent);// 其他过滤条件
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(10);
        QFilter filter = new QFilter("id", QCP.in, ids);
        filterList.add(filter);
        // A null state filter leaves only the id condition, so every selected row would count as
        // eligible.
        if (stateFilter != null) {
            filterList.add(stateFilter);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Reads the bank category through agentpaybank to feed the bankOfferColIds set built in
        // beforeDoOperation.
        DynamicObjectCollection bankOfferCol = helper.queryOriginalCollection(
            "id,agentpaybank,agentpaybank.bank_cate", filterList.toArray(new QFilter[0]));
        return bankOfferCol;
    }

    /**
     * Builds the default eligibility conditions, one per field, keyed by each filter's property
     * name so that an extension can replace or remove a condition by field.
     */
    private BankOfferFilterEvent getBankOfferFilterEvent() {
        // 明细中的过滤条件
        QFilter payStateFilter = new QFilter("paystate", QCP.equals, PayStateEnum.UNPAY.getCode());
        // 支持过滤条件
        QFilter paySubjectFilter = new QFilter("paysubjecthis.cashintergration", QCP.equals, " ");
        // On-hold status passes when it is released or blank.
        QFilter onHoldFilter =
            new QFilter("onholdstatus", QCP.equals, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        onHoldFilter.or(new QFilter("onholdstatus", QCP.equals, " "));
        QFilter agencyFilter =
            new QFilter("agencypaystate", QCP.equals, AgencyPayStateEnum.NOT_GENERATE.getCode());

        Map<String, QFilter> fieldFilterMap = new HashMap<String, QFilter>(16);
        fieldFilterMap.put(payStateFilter.getProperty(), payStateFilter);
        fieldFilterMap.put(paySubjectFilter.getProperty(), paySubjectFilter);
        fieldFilterMap.put(onHoldFilter.getProperty(), onHoldFilter);
        fieldFilterMap.put(agencyFilter.getProperty(), agencyFilter);
        BankOfferFilterEvent filterEvent = new BankOfferFilterEvent(fieldFilterMap);
        // Called before the event is returned, so any extension changes are already in the map
        // when getPayStateFilter reads it.
        beforeBankOfferFilter(filterEvent);
        return filterEvent;
    }

    /**
     * Combines the event's field filters into one filter and optionally allows failed payments. By
     * default this yields unpaid AND on-hold released-or-blank AND agency state not generated.
     */
    public static QFilter getPayStateFilter(BankOfferFilterEvent filterEvent) {
        // A null event yields a null filter, so the caller applies no state condition.
        if (filterEvent == null) {
            return null;
        }
        Map<String, QFilter> fieldFilterMap = filterEvent.getFieldFilterMap();
        QFilter extFilter = null;
        // 设置过滤条件
        if (!CollectionUtils.isEmpty(fieldFilterMap)) {
            Iterator iterator = fieldFilterMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, QFilter> filterEntry = (Map.Entry)iterator.next();
                // 跳过标准条款的过滤条件
                if (StringUtils.equals(filterEntry.getKey(), "paysubjecthis.cashintergration")) {
                    continue;
                }
                // The first kept filter becomes the base, and each later one is ANDed onto it, so
                // the HashMap's iteration order does not change the logic.
                extFilter = (QFilter)(extFilter == null ? filterEntry.getValue()
                    : ((QFilter)extFilter).and(filterEntry.getValue()));
            }
        }

        // 是否明细报盘失败要支持（1、支持则其他过滤条件+付款失败支持条件；2、不支持则直接返回其他过滤条件）
        QFilter presetFilterForPayFail = new QFilter("paystate", QCP.equals, PayStateEnum.PAYFAIL.getCode());
        // 停缓发状态为已解除或空
        presetFilterForPayFail.and("onholdstatus", QCP.in,
            new String[] {String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()), " "});
        QFilter stateFilter;
        // When the event allows failed payments, rows with a payment-failed state and released or
        // blank on-hold status also qualify, ORed onto the other conditions.
        if (filterEvent.isPayFailEffect()) {
            // If no field filters are left, the failed-payment condition becomes the whole filter.
            stateFilter = extFilter == null ? presetFilterForPayFail : ((QFilter)extFilter).or(presetFilterForPayFail);
        } else {
            stateFilter = extFilter;
        }

        return stateFilter;
    }

    /**
     * 报盘校验前，由高级客开配置对报盘过滤条件等进行配置
     */
    private void beforeBankOfferFilter(BankOfferFilterEvent event) {
        // Wraps a default implementation in an HR plugin proxy so that the extension point named
        // by the string can act on the event.
        IBankOfferExtPlugin extPlugin = new BankOfferExtPlugin();
        HRPluginProxy<IBankOfferExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(extPlugin, IBankOfferExtPlugin.class,
            "kd.sdk.swc.hsas.formplugin.extpoint.paydetail.IBankOfferExtPlugin#beforeBankOfferFilter", null);
        // The callback returns null because only the changes to the event matter.
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.beforeBankOfferFilter(event);
            return null;
        });
    }

    /**
     * 校验可报盘数量并打开银行卡选择弹框
     */
    private void openConfirmForm(int totalNum, int enableNum, BeforeDoOperationEventArgs args,
        Set<Long> bankOfferColIds) {
        // 如果是全部错误，弹框
        if (0 == enableNum) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                "银行报盘失败。明细需要满足以下所有条件，才可生成银行报盘：①付款状态为待付款；②未对接出纳系统；③银行报盘状态为未导出/已失效；④银行卡信息完整；⑤未停缓发或停缓发已解薪；⑥未废弃；⑦未发起银行卡信息变更。",
                "SWCPayDetailBankOfferList_0", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // For example, 10 selected rows with 7 eligible give 3 rejected rows, which triggers the
        // second confirmation with those counts.
        int unEnableNum = totalNum - enableNum;
        // 如果有错误，二次弹框
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        // When some rows are rejected, the user confirms in a second form first; the chosen
        // callback id keeps the single-bank and multi-bank paths apart.
        if (unEnableNum > 0) {
            this.openSecondConfirmForm(totalNum, enableNum, unEnableNum, operateKey, bankOfferColIds);
            args.setCancel(true);
            return;
        }
        // 直接弹框
        // 银行报盘单个
        if ("donothing_bankoffer".equals(operateKey)) {
            this.openBankOfferSelectForm(bankOfferColIds);
        }
        // 银行报盘多个
        if ("donothing_bankoffermul".equals(operateKey)) {
            this.openBankOfferSelectMulFormNew(bankOfferColIds);
        }
        // The operation is always cancelled, because the export itself is driven by the callback
        // chain.
        args.setCancel(true);
        return;
    }

    /**
     * 二次弹框
     */
    private void openSecondConfirmForm(int totalNum, int enableNum, int unEnableNum, String operateKey,
        Set<Long> bankOfferColIds) {
        Map<String, Object> map = new HashMap<String, Object>(16);
        map.put("totalNum", totalNum);
        map.put("enableNum", enableNum);
        map.put("unEnableNum", unEnableNum);
        map.put("agentpaybankIds", bankOfferColIds);
        // Any key other than the single-bank key goes to the multi-bank callback.
        String callBackId = operateKey.equals("donothing_bankoffer") ? CALLBACKID_BANKOFFERSECOND : CALLBACKID_BANKOFFERSECONDMUL;
        this.openForm(map, "hsas_bankoffersecconfim", callBackId);
    }

    /**
     * 银行卡选择弹框
     */
    private void openBankOfferSelectForm(Set<Long> bankOfferColIds) {
        // The category ids go to the select form as the customMap parameter.
        Map<String, Set<Long>> map = Maps.newHashMapWithExpectedSize(16);
        map.put("bankOfferColIds", bankOfferColIds);
        this.openForm(map, "hsas_bankofferselconfim", CALLBACKID_BANKOFFERSELECT);
    }

    /**
     * 银行卡选择弹框
     */
    private void openBankOfferSelectMulForm() {
        this.openForm((Map)null, "hsas_bankoffermulconfim", CALLBACKID_BANKOFFERSELECT);
    }

    /**
     * 银行卡选择弹框
     */
    private void openBankOfferSelectMulFormNew(Set<Long> bankOfferColIds) {
        // 查询需要处理的列表数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // 过滤列表数据 基于条件结合
        QFilter filter = getBankQFilter();
        // Rows are matched by the full eligibility filter and by membership in the given bank
        // categories.
        QFilter idFilter = new QFilter("agentpaybank.bank_cate", QCP.in, bankOfferColIds);
        DynamicObject[] payDetailArr =
            helper.query("id,approvebill,agentpaybank,agentpaybank.id,agentpaybank.bank_cate,agentpaybank.bank_cate.id",
                new QFilter[] {filter, idFilter});
        Map<String, Set<Long>> map = Maps.newHashMapWithExpectedSize(16);
        // The distinct bank-category ids of the matched rows become the choices in the multi-bank
        // form.
        Set<Long> agentpaybankIds = Arrays.stream(payDetailArr)
            .map(payDetail -> payDetail.getLong("agentpaybank.bank_cate.id")).collect(Collectors.toSet());
        map.put("agentpaybankIds", agentpaybankIds);
        this.openForm(map, "hsas_bankoffermulconfim", CALLBACKID_BANKOFFERSELECT);
    }

    /**
     * Builds a fixed eligibility filter: unpaid, agency payment not generated, offer not exported
     * or invalidated, not abandoned, no cash integration, on-hold null, blank or released, and no
     * account-change bill.
     */
    public static QFilter getBankQFilter() {
        QFilter filter = new QFilter("paystate", QCP.equals, PayStateEnum.UNPAY.getCode());
        // 代发付款状态为未生成
        QFilter agencyStateFilter = new QFilter("agencypaystate", QCP.equals, AgencyPayStateEnum.NOT_GENERATE.getCode());
        filter.and(agencyStateFilter);
        // 银行报盘状态为未导出或已失效
        QFilter bankofferstatus = new QFilter("bankofferstatus", QCP.in,
            new String[] {String.valueOf(BankOfferEnum.UNDEXPORT.getCode()),
                String.valueOf(BankOfferEnum.INVALIDED.getCode())});
        filter.and(bankofferstatus);
        // 废弃状态不为true
        QFilter abandonFilter = new QFilter("abandonedstatus", QCP.not_equals, Boolean.TRUE);
        filter.and(abandonFilter);
        // 支持性校验
        QFilter paySubjectFilter = new QFilter("paysubjecthis.cashintergration", QCP.equals, " ");
        filter.and(paySubjectFilter);
        // 停缓发状态
        QFilter onHoldFilter = new QFilter("onholdstatus", QCP.in,
            new String[] {null, " ", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())});
        filter.and(onHoldFilter);
        // 未发起银行卡变更
        QFilter modifyBillFilter = new QFilter("acctmodifybill", QCP.equals, 0L);
        filter.and(modifyBillFilter);
        // 银行卡控制条件未处理
        QFilter isNeedBankCardQFilter = new QFilter("ismustbankcard", QCP.equals, Boolean.TRUE);
        isNeedBankCardQFilter.and("perbankcard.id", QCP.not_equals, 0L);
        return filter;
    }

    /**
     * 报盘失效结果弹框
     */
    private void openInvalidResultForm(int totalNum, int enableNum, int unEnableNum) {
        String title =
            ResManager.loadKDString("共{0}条发放明细，{1}条报盘失效成功，{2}条失败。", "SWCPayDetailBankOfferList_3", "swc-hsas-formplugin", new Object[0]);
        // Fills the three placeholders in order: total, succeeded, failed.
        title = MessageFormat.format(title, totalNum, enableNum, unEnableNum);
        String failMsg =
            ResManager.loadKDString("只可对付款状态不为“已付款”、银行报盘状态为“已导出”、“未废弃”的明细操作报盘失效。",
                "SWCPayDetailBankOfferList_4", "swc-hsas-formplugin", new Object[0]);
        // Uses a single fixed reason line for all failures, not one line per row.
        FormShowParameter parameters =
            SWCShowFormServiceHelper.getOperationResultParameter(null, title, Collections.singletonList(failMsg));
        this.getView().showForm(parameters);

    }

    /**
     * Opens a modal form, passing the map as customMap only when it has entries and registering
     * the close callback only when an id is given.
     */
    private void openForm(Map map, String formId, String callBackId) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId(formId);
        para.getOpenStyle().setShowType(ShowType.Modal);

        // The callback targets this plugin, so closedCallBack gets the id when the form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);

        if (map != null && !map.isEmpty()) {
            para.setCustomParam("customMap", map);
        }
        if (callBackId != null) {
            para.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(para);
    }

    /**
     * Opens the given entity's list in a new main tab using the standard list form.
     */
    private void openExportLogForm(String formId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId(formId);
        showParameter.setFormId("bos_list");
        getView().showForm(showParameter);
    }

}
