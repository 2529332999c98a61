/*
 * Base list plugin for bank-card operations that chains modal forms through one callback
 * dispatcher. openNewPage and openHisChangePage open "hsas_perbankcardext". When it closes with a
 * person id, closedCallBack opens the pay-setting confirm form. When that form returns,
 * updatePaySetting starts a progress form, and its result opens the pay-setting list. Deletion
 * uses a three-button confirm whose choice becomes variables on the "donothing_delete" operation.
 * openUpdatePaySettingConfirmForm and updatePaySetting each stop with an error notification when
 * the user lacks the pay-setting permission.
 */
package kd.swc.hsas.formplugin.web.bankcardoperating;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisAttachmentTool;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class BankCardOpUpdateSettingPlugin extends SWCDataBaseList {

    /**
     * Action ids for the close callbacks of the add and change forms; closedCallBack switches on
     * them.
     */
    protected static final String CONFIRMADDFORM = "confirmaddform";
    protected static final String CONFIRMCHANGEFORM = "confirmchangeform";
    /**
     * Used as the confirm callback id, as the operation key invoked after confirmation, and as an
     * option variable name.
     */
    protected static final String DONOTHING_DELETE = "donothing_delete";
    /**
     * Option variable set only when the user picks delete-and-update.
     */
    protected static final String UPDATEPAYSETTING = "updatepaysetting";

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // The add and change branches do the same thing: the returned "person" value is cast
            // to Long and wrapped as a one-element list.
            case CONFIRMADDFORM:
                Map<String,Object> returnData = (Map<String,Object>) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    openUpdatePaySettingConfirmForm(Collections.singletonList((Long) returnData.get("person")));
                }
                // Refresh runs even when no data came back, e.g. the form was closed without
                // saving. It is invoked right after the confirm form is shown, not after that form
                // closes.
                getView().invokeOperation("refresh");
                break;
            case CONFIRMCHANGEFORM:
                Map<String,Object> chreturnData = (Map<String,Object>) closedCallBackEvent.getReturnData();
                if (chreturnData != null) {
                    openUpdatePaySettingConfirmForm(Collections.singletonList((Long) chreturnData.get("person")));
                }
                getView().invokeOperation("refresh");
                break;
            case "hsas_paysettingupdateprog"://更新发放设置进度条
                UpdatePaySettingService service = new UpdatePaySettingService();
                Map<String,Object> listErrorDate = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // The progress form's return map is passed unchanged to openPaySettingList.
                service.openPaySettingList(this.getView(), listErrorDate);
                break;
            case "hsas_paysettingconfirm"://“是否按照新银行重算未发放记录”弹窗确认调用方法
                Map<String,Object> returndata = (Map<String,Object>) closedCallBackEvent.getReturnData();
                // A null return means the confirm form closed without a result, so no pay-setting
                // update starts.
                if(returndata != null) {
                    List<Long> returnCalPersonIdList = (List<Long>) returndata.get("calPersonIdList");
                    this.updatePaySetting(returnCalPersonIdList,(Boolean) returndata.get("ismanuallymodify"));
                }
                break;
           default:
        }
    }

    /**
     * 删除确认回调：选“确定”仅删除，选“删除并更新发放设置”则删除后同时更新发放设置。
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The parent's confirm handling runs first; this method only adds the "donothing_delete"
        // case.
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(DONOTHING_DELETE, messageBoxClosedEvent.getCallBackId())) {
                // Button mapping is set in deleteSecondConfirm. No is labelled "确定" and only
                // deletes. Yes is labelled "删除并更新发放设置" and also sets UPDATEPAYSETTING. Cancel
                // matches neither branch, so nothing is invoked.
                if(messageBoxClosedEvent.getResult() == MessageBoxResult.No){
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(DONOTHING_DELETE, "true");
                    this.getView().invokeOperation(DONOTHING_DELETE, operateOption);
                }
                if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(DONOTHING_DELETE, "true");
                    operateOption.setVariableValue(UPDATEPAYSETTING, "true");
                    this.getView().invokeOperation(DONOTHING_DELETE, operateOption);
                }
        }
    }

    protected void openNewPage(Long personId,Long employeeId) {

        // The add permission is checked here, before the form opens; the form is then opened with
        // setHasRight(true).
        boolean permFlag = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X" ,"hrpi_perbankcard", "47156aff000000ac");
        if (!permFlag) {
            // 验证无新增权限
            String tips = SWCPermissionServiceHelper.getNoPermTips(ResManager
                        .loadKDString("银行卡", "PerBankCardExtListPlugin_2", "swc-hsas-formplugin", new Object[0]), ResManager
                        .loadKDString("新增", "BankCardOpUpdateSettingPlugin_3", "swc-hsas-formplugin", new Object[0]));
            this.getView().showErrorNotification(tips);
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setHasRight(true);
        showParameter.setFormId("hsas_perbankcardext");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The add form receives both ids as custom params. Its close returns through
        // CONFIRMADDFORM.
        showParameter.setCustomParam("employee",employeeId);
        showParameter.setCustomParam("personid",personId);
        showParameter.setCloseCallBack(new CloseCallBack(this,CONFIRMADDFORM));
        this.getView().showForm(showParameter);
      }

    /**
     * Overload that always passes hasRight as true. pkId is an "hrpi_perbankcard" key.
     */
    protected void openHisChangePage(Long pkId, Boolean isUpdate){
        //有权限打开新的单据,传入的id是hrpi_perbankcard
        openHisChangePage(pkId,isUpdate,true);
    }

    /**
     * Opens the same form as openNewPage but in change mode; its close returns through
     * CONFIRMCHANGEFORM. setHasRight is always true here, and the caller's flag travels separately
     * as the "isHasRight" custom param.
     */
    protected void openHisChangePage(Long pkId, Boolean isUpdate,boolean hasRight) {
        BillShowParameter showChangeParameter = new BillShowParameter();
        showChangeParameter.setFormId("hsas_perbankcardext");
        showChangeParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCHANGEFORM));
        showChangeParameter.getOpenStyle().setShowType(ShowType.Modal);
        showChangeParameter.setHasRight(true);
        Map<String, Object> customParams = new HashMap(16);
        customParams.put("isChange", Boolean.TRUE);
        customParams.put("isUpdate", isUpdate);
        customParams.put("isHasRight", hasRight);
        customParams.put("pkId", pkId);
        // The same key is sent as both "pkId" and "boid".
        customParams.put("boid", pkId);
        customParams.put("fromPage", "fromHisAction");
        showChangeParameter.setCustomParams(customParams);
        String entityNumber = "hrpi_perbankcard";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // If a non-line-time temp record exists for this boid, attachments are loaded by that
        // record's id; otherwise they are loaded by pkId.
        DynamicObject tempDy = HisCommonEntityRepository.getNonLineTimeTempByBoid(serviceHelper,pkId);
        HisAttachmentTool.putAttachmentsIntoCustomParam(entityNumber, HRObjectUtils.isEmpty(tempDy) ? pkId : tempDy.getLong("id"), showChangeParameter);
        this.getView().showForm(showChangeParameter);
    }

    /**
     * Shows a confirm whose text embeds the selected row count, formatted with Locale.ROOT. For
     * example, 3 rows gives "删除选中的3条记录后…". The answer returns to confirmCallBack under
     * DONOTHING_DELETE.
     */
    protected void deleteSecondConfirm(int selectedRowsSize) {
        // 删除前二次确认，可选择是否同时更新发放设置
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DONOTHING_DELETE, this);
        String confirmTip = String
          .format(Locale.ROOT, ResManager
                    .loadKDString("删除选中的%s条记录后，将无法恢复，确定要删除记录？", "PerBankCardInSFListPlugin_3", "swc-hsas-formplugin", new Object[0]),selectedRowsSize);
        // The labels replace the default Yes, No and Cancel texts, so Yes means delete and update
        // and No means delete only.
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager
                .loadKDString("删除并更新发放设置", "BankCardOpUpdateSettingPlugin_0", "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager
                .loadKDString("确定", "BankCardOpUpdateSettingPlugin_1", "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
                .loadKDString("取消", "BankCardOpUpdateSettingPlugin_2", "swc-hsas-formplugin", new Object[0]));
        this.getView()
               .showConfirm(confirmTip, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * 校验“更新发放设置”权限后，打开进度条更新发放设置
     */
    protected void updatePaySetting(List<Long> personIdList,Boolean isManuallyModify) {
        // Checks the same fixed permission id as openUpdatePaySettingConfirmForm.
        boolean permFlag = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X" ,"hrpi_perbankcard", "2=R55S=NFOZB");
        if(!permFlag) {
                // 验证无更新发放设置权限
                String tips = SWCPermissionServiceHelper.getNoPermTips(ResManager
                        .loadKDString("银行卡", "PerBankCardExtListPlugin_2", "swc-hsas-formplugin", new Object[0]), ResManager
                        .loadKDString("更新发放设置", "PerBankCardExtListPlugin_3", "swc-hsas-formplugin", new Object[0]));
                this.getView().showErrorNotification(tips);
                return;
        }
        UpdatePaySettingService service = new UpdatePaySettingService();
        CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_paysettingupdateprog");
        // The progress form closes into closedCallBack under "hsas_paysettingupdateprog", which
        // opens the pay-setting list. isManuallyModify is passed through as received.
        service.openProgressAndUpdatePaySetting(this.getView(),closeCallBack,personIdList,isManuallyModify);
    }

    /**
     * 在发放设置中，控制是否按照新银行信息重新计算现有的“人员核算结果”和“个税预处理”。
     * 仅当从银行卡界面打开时，执行此方法。
     */
    protected void openUpdatePaySettingConfirmForm(List<Long> calPersonIdList) {
        // Because of this check, a user without the permission never sees the confirm form and so
        // never reaches updatePaySetting.
        boolean permFlag = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X" ,"hrpi_perbankcard", "2=R55S=NFOZB");
        if(!permFlag) {
                // 验证无更新发放设置权限
                String tips = SWCPermissionServiceHelper.getNoPermTips(ResManager
                        .loadKDString("银行卡", "PerBankCardExtListPlugin_2", "swc-hsas-formplugin", new Object[0]), ResManager
                        .loadKDString("更新发放设置", "PerBankCardExtListPlugin_3", "swc-hsas-formplugin", new Object[0]));
                this.getView().showErrorNotification(tips);
                return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("hsas_paysettingconfirm");
        CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_paysettingconfirm");
        showParameter.setCloseCallBack(closeCallBack);
        // The confirm form gets the person ids and a from-bank-card flag. On close, closedCallBack
        // reads "calPersonIdList" and "ismanuallymodify" from its return map.
        showParameter.setCustomParam("isFromBankCard", Boolean.TRUE);
        showParameter.setCustomParam("calPersonIdList", calPersonIdList);
        this.getView().showForm(showParameter);
    }

}
