/*
 * Handles the bank-card actions on the pay detail list: changing the card, viewing change records
 * and setting the change notice. beforeDoOperation blocks the record query unless the user has
 * view rights on hsas_acctmodifybill. afterDoOperation then sends each action key to its handler.
 * For a card change, the ids the operation accepted are split into valid and invalid through
 * BankAccountModifyHelper, and the valid ones go to the hsas_acctmodifyf7 popup. When that popup
 * closes, closedCallBack reports its result and refreshes the list.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.business.modifybankaccount.view.SetCommonViewProperties;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员发放明细单据列表插件
 */
public class SWCPayDetailAndModifyAcctList extends AbstractListPlugin implements SetCommonViewProperties {
    /**
     * 单据操作前的事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("querybankacctmodified".equals(formOperate.getOperateKey())) {
            // The check only runs for querybankacctmodified; cancelling here stops
            // afterDoOperation from opening the record list.
            boolean permFlag = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_acctmodifybill");
            if (!permFlag) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("您没有“银行卡变更单-发放明细变更”的“查询”权限。","SWCPayDetailAndModifyAcctList_5", "swc-hsas-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Keys not listed fall to default and do nothing, so other list operations pass through
        // untouched.
        switch (operateKey) {
            case "modifybankacct": // 变更银行卡
                viewF7OfModifyBankAccount(args);
                break;
            case "querybankacctmodified": // 查询变更记录
                viewRecordsOfModifiedBankAccount(args);
                break;
            case "setnoticeaftermodified": // 设置变更银行卡通知
                openNoticeViewOfModifyBankAccount();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the close of the card-change popup is handled; it is matched by its action id.
        if ("hsas_acctmodifyf7".equals(actionId)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // The popup returns either the literal "successfully" or a JSON object holding allSize
            // and invalidSize.
            if ("successfully".equals(returnData)) {
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SWCPayDetailAndModifyAcctList_3", "swc-hsas-formplugin",
                    new Object[0]), 2000);
            } else if (returnData != null) {
                JSONObject returnDataJson = JSON.parseObject(returnData);
                String errMsg = ResManager.loadKDString(
                    "共选中{0}条发放明细，{1}条已在付款流程中或已进行停缓发或已在进行银行卡变更或已废弃或不需要银行卡信息，已为您自动排除。",
                    "SWCPayDetailAndModifyAcctList_0", "swc-hsas-formplugin", new Object[0]);
                // Example: {"allSize":5,"invalidSize":2} fills {0} with 5 and {1} with 2, telling
                // the user 2 of the 5 selected details were left out.
                String errTip = MessageFormat.format(errMsg, (Integer) returnDataJson.get("allSize"), (Integer) returnDataJson.get("invalidSize"));
                this.getView().showTipNotification(errTip);
            }
            // The refresh runs for every close of this popup, including a null return, so the list
            // shows updated card-change states.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 点击变更银行卡之后，弹出变更银行卡F7视图
     *
     * @param args
     */
    private void viewF7OfModifyBankAccount(AfterDoOperationEventArgs args) {
        // Only the ids that passed the platform operation are used; ids of rows that failed it
        // never reach the validity check.
        List<Object> successPkIdList = args.getOperationResult().getSuccessPkIds();
        if (successPkIdList == null || successPkIdList.isEmpty()) {
            return;
        }
        // Each id is cast to Long, so the operation must supply Long keys; duplicates collapse in
        // the set.
        Set<Long> allPkIdSet = successPkIdList.stream().map(pkId -> (Long) pkId).collect(Collectors.toSet());
        // < 有效的发放明细ID列表，无效的发放明细ID列表 >
        Set<Long> validPkIdSet = new HashSet<>();
        Set<Long> invalidPkIdSet = new HashSet<>();
        // 根据业务规则区分数据为有效数据 和 无效数据
        separateDataToValidAndInvalid(allPkIdSet, validPkIdSet, invalidPkIdSet);
        // The set stays empty when the helper finds no valid rows; the error was already shown, so
        // no popup opens.
        if (validPkIdSet.isEmpty()) {
            return;
        }
        // 检查是否已配置消息模板
        this.checkMsgTmplHadBeenSet();
        // 设置自定义参数
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(16);
        customParams.put("successPkIdSet", validPkIdSet);
        // Only the count of invalid ids is passed, under the key failedPkIdSet, while the valid
        // ids go over as a set.
        customParams.put("failedPkIdSet", invalidPkIdSet.size());
        openPopupOfF7Name("hsas_acctmodifyf7", this, customParams, true);
    }

    /**
     * 查询银行卡变更消息模板是否已设置
     */
    private void checkMsgTmplHadBeenSet() {
        int msgTmplCount = BankAccountModifyHelper.queryMsgTmplCount();
        if (msgTmplCount == 0) {
            String errMsg = ResManager.loadKDString("未设置银行卡通知模板，将无法向员工发送银行卡变更通知。",
                    "SWCPayDetailAndModifyAcctList_1", "swc-hsas-formplugin", new Object[0]);
            getView().showTipNotification(errMsg);
        }
    }

    /**
     * 根据业务规则区分数据为有效数据 和 无效数据
     *
     * @param allPkIdSet     所有的
     * @param validPkIdSet   有效的
     * @param invalidPkIdSet 无效的
     */
    private void separateDataToValidAndInvalid(Set<Long> allPkIdSet, Set<Long> validPkIdSet, Set<Long> invalidPkIdSet) {
        // 创建银行卡变更过滤事件
        BankAccountModifyFilterEvent filterEvent = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        // The filter event is passed into the query, and its invalid message is read afterwards if
        // nothing qualifies.
        DynamicObject[] pkDyObjArr = BankAccountModifyHelper.queryValidPkIdList(allPkIdSet, filterEvent);
        // A null or empty result means every selected detail failed the rules. The custom message
        // from the event is used when present, otherwise the default text.
        if (pkDyObjArr == null || pkDyObjArr.length == 0) {
            // 【TIP】错误信息提示格式：选中明细未审批完成、或已在付款流程中、或已进行停缓发、或已在进行银行卡变更、或已废弃、或不需要银行卡信息，无法变更银行卡。
            String msg = filterEvent.getInvalidMessage();
            msg = SWCStringUtils.isEmpty(msg) ? ResManager.loadKDString("选中明细未审批完成、或已在付款流程中、或已进行停缓发、或已在进行银行卡变更、或已废弃、或不需要银行卡信息，无法变更银行卡。",
                    "SWCPayDetailAndModifyAcctList_2", "swc-hsas-formplugin", new Object[0]) : msg;
            getView().showErrorNotification(msg);
            return;
        }
        // 有效的发放明细ID列表
        for (DynamicObject pkDyObj : pkDyObjArr) {
            validPkIdSet.add(pkDyObj.getLong("id"));
        }
        //  哪些发放明细不满足条件
        allPkIdSet.forEach(pkId -> {
            if (!validPkIdSet.contains(pkId)) {
                invalidPkIdSet.add(pkId);
            }
        });
    }

    /**
     * 点击查询变更记录之后，弹出查询记录视图
     *
     * @param args
     */
    private void viewRecordsOfModifiedBankAccount(AfterDoOperationEventArgs args) {
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // With no row selected, the record list opens with no filterIdSet and so is not limited to
        // particular bills.
        if (!selectedRows.isEmpty()) {
            Set<Long> bankAccountBillPKIdSet = getBankAccountBillPkIdList(selectedRows.getPrimaryKeyValues());
            // Rows are selected but none is linked to a change bill, so the list is not opened.
            if (bankAccountBillPKIdSet.isEmpty()) {
                String errMsg = ResManager.loadKDString("所选明细无关联变更单，无可查询记录。",
                        "SWCPayDetailAndModifyAcctList_4", "swc-hsas-formplugin", new Object[0]);
                getView().showErrorNotification(errMsg);
                return;
            }
            showParameter.setCustomParam("filterIdSet", bankAccountBillPKIdSet);
        }
        showParameter.setFormId("hsas_bceditbilllist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The flag and parent page id tell the opened hsas_bceditbilllist page it was opened from
        // this pay detail list.
        showParameter.setCustomParam("isFromPayDetail", "1");
        showParameter.setParentPageId(getView().getPageId());
        getView().showForm(showParameter);
    }

    /**
     * 根据人员发放明细ID列表，获取相关联银行卡变更单据ID列表
     *
     * @param payDetailIdArr 人员发放明细ID列表
     * @return 相关联银行卡变更单据ID列表
     */
    private Set<Long> getBankAccountBillPkIdList(Object[] payDetailIdArr) {
        // The primary keys must be Long; the set removes duplicates before the helper query.
        Set<Long> payDetailIdSet = Arrays.asList(payDetailIdArr).stream().map(id -> (Long) id).collect(Collectors.toSet());
        DynamicObjectCollection bankAccountBillInfo = BankAccountModifyHelper.getBankAccountBillPkIdList(payDetailIdSet);
        // Each returned row's id is a change bill id; several details linked to one bill give one
        // entry.
        return bankAccountBillInfo.stream().map(info -> info.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 点击设置变更通知之后，弹出银行卡变更设置通知视图
     */
    private void openNoticeViewOfModifyBankAccount() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_acctmodifymsg");
        // The notice settings form opens modally with no parameters or callback, so nothing is
        // refreshed on close.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

}
