/*
 * Regenerates pay details for the calculation records linked to the selected rows, and does it in
 * two steps. Clicking recreatedetail is cancelled and only opens a confirmation. Choosing Yes
 * invokes op_recreatedetail, and the list page id is set as an option variable on that operation.
 * When the operation ends, afterDoOperation reads three entries from the cache keyed by that page
 * id. These are calTaskPersonIdMap, isError and totalCalPersonSet. It calls the hscs service once
 * per calculation task, shows a summary dialog and removes the three entries.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.PayDetailResult;

public class SWCPayDetailResendList extends AbstractListPlugin {

    private static final String RESEND_PAYDETAIL = "recreatedetail";

    private static final String OP_RESEND_PAYDETAIL = "op_recreatedetail";

    private static final String CALLBACKID_RESENDPAYDETAIL = "callbackid_resendpaydetail";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
            case OP_RESEND_PAYDETAIL:
                // The page id lets the operation share the page-scoped cache that afterDoOperation
                // reads back.
                formOperate.getOption().setVariableValue("pageId", this.getView().getPageId());
                break;
            case RESEND_PAYDETAIL:
                openCheckForm();
                // The button itself never runs; the real work waits for confirmCallBack to invoke
                // op_recreatedetail.
                args.setCancel(true);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
            // 重新生成发放明细
            case OP_RESEND_PAYDETAIL:
                OperationResult operationResult = args.getOperationResult();
                ISWCAppCache cache = SWCAppCache.get(this.getView().getPageId());
                String calTaskPersonIdMap = (String) cache.get("calTaskPersonIdMap", String.class);
                PayDetailResult result = resendPayDetail(calTaskPersonIdMap);
                // The platform's default result message is switched off; one of the branches below
                // decides what the user sees.
                operationResult.setShowMessage(false);
                List<String> failList = new ArrayList<>(10);
                Boolean isError = (Boolean)cache.get("isError", Boolean.class);
                // A missing flag counts as no error.
                isError = (isError == null) ? Boolean.FALSE : isError;
                String errorMsg = ResManager.loadKDString("重新生成明细失败。选中明细关联的核算记录生成的所有明细满足以下所有条件，才可重新生成明细："
                        + "①付款状态为“暂存”，且不在审批流程中的发放明细；或付款状态为“待付款”，且未在付款流程中；"
                        + "或付款状态为“付款失败”；"
                        + "②停缓发状态为空或“解”；"
                        + "③银行卡变更状态为空或审批不通过；"
                        + "④是否废弃为“否”。",
                    "SWCPayDetailResendList_1", "swc-hsas-formplugin", new Object[0]);
                // A null result means the cache held no task map, or an empty one. The user then
                // sees the rule text if isError is set, or else the plain operation result.
                if (result == null) {
                    if (isError) {
                        this.getView().showErrorNotification(errorMsg);
                    } else {
                        this.getView().showOperationResult(operationResult);
                    }
                    clear(cache);
                    return;
                }
                // With isError set, the rule text is put first in the list of failures shown next
                // to the service errors.
                if (isError) {
                    failList.add(errorMsg);
                }
                String totalCalPersonSet = (String) cache.get("totalCalPersonSet", String.class);
                // The total is the number of distinct entries in the cached set, which is used as
                // the count of linked calculation records.
                Integer totalNum = ((Set) JSON.parseObject(totalCalPersonSet, Set.class)).size();
                String operateName  = formOperate.getOperateName().getLocaleValue();
                showResendPayDetailResult(operateName, result, failList, totalNum);
                // The cache is cleared in both exit paths so a later run does not read stale
                // entries.
                clear(cache);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_RESENDPAYDETAIL:
                // Any answer other than Yes leaves the data unchanged.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.getView().invokeOperation(OP_RESEND_PAYDETAIL);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 重新生成明细 resendPayDetail
     * @param calTaskPersonIdMap
     * @return
     */
    private PayDetailResult resendPayDetail(String calTaskPersonIdMap) {
        if (SWCStringUtils.isEmpty(calTaskPersonIdMap)) {
            return null;
        }
        // An empty or missing string already returned null; an empty map also returns null, so
        // callers treat both alike.
        Map<Long, List<Long>> calTaskMap = (Map) JSON.parseObject(calTaskPersonIdMap, Map.class);
        // 如果map为空，则直接返回空值
        if (calTaskMap.isEmpty()) {
            return null;
        }
        PayDetailResult result = PayDetailResult.getInstance();
        // Each calculation task gets its own service call with the RESEND type; addResult merges
        // all results into one.
        calTaskMap.forEach((calTaskId, calPersonIdList) -> {
            // 按核算任务调用hscs服务，重新生成人员发放明细
            List<Long> idList = calPersonIdList.stream().distinct().collect(Collectors.toList());
            PayDetailResult resendResult = (PayDetailResult)SWCMServiceUtils.invokeSWCService("hscs", "IPayDetailService", "synCreatePayDetail", new Object[] {idList, CreatePayDetailType.RESEND, calTaskId});
            result.addResult(resendResult);
        });
        return result;
    }

    /**
     * 弹出重新生成明细结果弹框
     * @param operateName
     * @param operationResult
     * @param failList
     * @param totalNum
     */
    private void showResendPayDetailResult(String operateName, PayDetailResult operationResult, List<String> failList, Integer totalNum) {
        failList.addAll(operationResult.getErrorList());
        int successCount = operationResult.getSuccessNum();
        // Failures are derived, not counted: a total of 10 with 7 successes reports 3 failures.
        int failCount = totalNum - successCount;
        // 选中明细关联核算记录共{0}条，{1}条成功，{2}条失败。
        String format = ResManager.loadKDString("选中明细关联核算记录共{0}条，{1}条成功，{2}条失败。",
            "HSASCalTableListPayPlugin_4", "swc-hsas-formplugin", new Object[0]);
        String title = MessageFormat.format(format, totalNum, successCount, failCount);
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
        this.getView().showForm(parameters);
        // The list refreshes after the dialog opens so replaced details show their new state.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 打开确认提示框
     */
    private void openCheckForm() {
        this.getView().showConfirm(ResManager.loadKDString("系统将对您选中的明细关联的所有核算记录，重新获取人员薪资档案中最新的薪资发放设置生成发放明细。旧的明细数据将被废弃。确定继续？",
                "SWCPayDetailResendList_0", "swc-hsas-formplugin", new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_RESENDPAYDETAIL));
    }

    /**
     * 清除缓存
     * @param cache
     */
    private void clear(ISWCAppCache cache){
        // Removes the cache entries afterDoOperation reads, which matters because the cache is
        // keyed by the long-lived page id.
        cache.remove("totalCalPersonSet");
        cache.remove("isError");
        cache.remove("calTaskPersonIdMap");
    }
}
