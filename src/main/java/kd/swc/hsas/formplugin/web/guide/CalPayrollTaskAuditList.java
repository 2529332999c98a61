/*
 * Handles payroll audit and reverse audit for a batch of calculation tasks within the inherited
 * task-list flow. It offers both operations, checks permission on "hsas_calperson", and runs a
 * selected one through the "invokeOperation" page-cache flag and the inherited doOperation.
 * Reverse audit always stops first to ask for confirmation. The confirmation callback re-invokes
 * the operation with a "CallBackInvoke" option so it goes through without asking again, or
 * releases the distributed lock.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * 薪资核算任务审核列表
 */
public class CalPayrollTaskAuditList extends AbstractCalPayRollTaskList{

    /**
     * Declared for this class.
     */
    private static final Log logger = LogFactory.getLog(CalPayrollTaskAuditList.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums= new ArrayList<>();
        // Audit is listed first, then reverse audit.
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_AUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_UNAUDIT);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum){
        switch (calPersonOperationEnum){
            case OP_AUDIT:
            case OP_UNAUDIT:
                // Checks the current request user against "hsas_calperson" with the enum's
                // permission item; any other operation is allowed.
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),"/UHMBBGZQ65X","hsas_calperson",calPersonOperationEnum.getPermission())?true:false;
            default:
                return true;
        }

    }

    @Override
    protected void execute(){
        //逐个处理薪资审核、反审核请求
        switch (calPersonOperationEnum){
            case OP_AUDIT:
            case OP_UNAUDIT:
                // Sets the page-cache flag before doOperation so it is present while the operation
                // runs; any other operation does nothing.
                getPageCache().put("invokeOperation","true");
                this.doOperation();
                break;
        }
    }

    /**
     * 执行其他业务操作前置校验
     *
     * @param args
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Reading the option reveals whether this call came from confirmCallBack.
        OperateOption operateOption = formOperate.getOption();

        switch (this.calPersonOperationEnum){
            case OP_UNAUDIT:
                // Without "CallBackInvoke" this is the first attempt, so the user is asked to
                // confirm; audit itself is never checked here.
                if(!operateOption.tryGetVariableValue("CallBackInvoke", new RefObject())){
                    unAuditValidator(args,calPayRollTask);
                }
            default:
                break;
        }
    }

    /**
     * 消息框事件处理
     * @param messageBoxClosedEvent
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        final CalPersonOperationEnum calPersonOperationEnum =  CalPersonOperationEnum.getCalOperationEnum(callBackId);
        if (calPersonOperationEnum == null) {
            return;
        }
        switch (calPersonOperationEnum) {
            case OP_UNAUDIT:
                // Only Yes re-invokes the reverse audit; any other result releases the lock.
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    // When this check returns true, the lock is released and the operation is not
                    // re-invoked.
                    boolean checkFlag = SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), true);
                    if (checkFlag) {
                        this.releaseDistributedLock();
                        return;
                    }
                    OperateOption operateOption = OperateOption.create();
                    // The marker makes beforeDoOperation skip unAuditValidator on the second run.
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    getView().invokeOperation(CalPersonOperationEnum.OP_UNAUDIT.getOperationKey(),operateOption);
                } else {
                    this.releaseDistributedLock();
                }
        }
    }

    /**
     * 反审核校验
     * @param args
     * @param calPayRollTask
     */
    private void unAuditValidator(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask){
        //反审核时，会删除生成的发放明细和分摊明细，同时废弃掉报盘失效、已解薪、银行卡变更中的发放明细
        getView().showConfirm(ResManager.loadKDString("反审核时，会删除生成的发放明细和分摊明细，同时废弃掉报盘失效、已解薪、银行卡变更中的发放明细，是否确认?",
                    "HSASCalTableList_118", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, new ConfirmCallBackListener(this.calPersonOperationEnum.getOperationKey()));
        // The task is marked Confirm and the current operation is cancelled; it only resumes if
        // confirmCallBack re-invokes it.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        args.setCancel(true);
    }


}
