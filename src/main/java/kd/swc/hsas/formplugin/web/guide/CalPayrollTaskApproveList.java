/*
 * Handles payroll approval and reverse approval for a batch of calculation tasks within the shared
 * task-list flow it inherits. It offers the two operations, checks the current user's permission
 * on "hsas_calperson" for each, and runs a selected one by setting the "invokeOperation"
 * page-cache flag and calling the inherited doOperation. Before each task is processed, it cancels
 * tasks whose post-calculation scheme has payroll approval turned off. For reverse approval it may
 * ask the user to confirm. The confirmation callback then re-invokes the operation with a
 * "CallBackInvoke" option so the question is not asked again, or releases the distributed lock if
 * the user declines.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * 批量薪资审批代办列表
 */
public class CalPayrollTaskApproveList extends AbstractCalPayRollTaskList{

    /**
     * Used only to log how long the reverse-approval query takes.
     */
    private static final Log logger = LogFactory.getLog(CalPayrollTaskApproveList.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Approval is listed first, then reverse approval.
        List<CalPersonOperationEnum> calPersonOperationEnums= new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_APPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DISAPPROVE);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum){
        // Only the two approval operations need a permission check; any other value is allowed.
        switch (calPersonOperationEnum){
            case OP_APPROVE:
            case OP_DISAPPROVE:
                // Checks the current request user against the "hsas_calperson" entity using the
                // permission item carried by the enum value.
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),"/UHMBBGZQ65X","hsas_calperson",calPersonOperationEnum.getPermission())?true:false;
            default:
                return true;
        }

    }

    @Override
    protected void execute(){
        //逐个处理薪资审批、反审批请求
        switch (calPersonOperationEnum){
            case OP_APPROVE:
            case OP_DISAPPROVE:
                // The flag is stored before doOperation so it is already in the page cache while
                // the operation runs; any other operation does nothing here.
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
    protected void  beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask){
        // The source is cast to FormOperate so its option can be read for the "CallBackInvoke"
        // marker below.
        final FormOperate formOperate = (FormOperate) args.getSource();
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // A null or non-positive task id skips the scheme check, but the reverse-approval check
        // below still runs.
        if(taskId != null&&taskId > 0) {
            switch (this.calPersonOperationEnum) {
                case OP_APPROVE:
                case OP_DISAPPROVE:
                    //校验核算后处理方案是否启用薪资审批
                    SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                    DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                    // With no post-calculation scheme found, the task is left as it is.
                    if (schemeAfterCalObj != null) {
                        boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                        if (!calapprove) {
                            // The task is marked Cancel and given a message that names the scheme
                            // number.
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。", "CalPayRollTaskApproveBillList_4", "swc-hsas-formplugin", schemeAfterCalObj.getString("number")));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        switch (this.calPersonOperationEnum) {
            case OP_DISAPPROVE:
                // "CallBackInvoke" is only set when confirmCallBack re-invokes the operation, so
                // the confirmation is asked once and not in a loop.
                if (!formOperate.getOption().tryGetVariableValue("CallBackInvoke", new RefObject())) {
                    disapproveValidator(calPayRollTask);
                }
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
        // The callback id is the operation key given to ConfirmCallBackListener, and it maps back
        // to the enum; unrelated ids return early.
        final CalPersonOperationEnum calPersonOperationEnum =  CalPersonOperationEnum.getCalOperationEnum(callBackId);
        if(calPersonOperationEnum==null)
            return;
        final MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        switch (calPersonOperationEnum) {
            case OP_DISAPPROVE:
                // Either OK or Yes counts as consent, since the dialog is shown with OKCancel.
                if (MessageBoxResult.OK.equals(messageBoxResult) || MessageBoxResult.Yes.equals(messageBoxResult)) {
                    final OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    getView().invokeOperation(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey(), operateOption);
                }else{
                    // Declining means the operation will not run, so the lock is released here.
                    this.releaseDistributedLock();
                }
                break;
        }
    }

    private void disapproveValidator(CalPayRollTask calPayRollTask){
        final long startTime = System.currentTimeMillis();
        // Loads the task's calculation persons, selecting only "id", before checking for agency
        // bills.
        queryCalPersonsAndSetCalPersonIds("id", calPayRollTask);
        boolean flag = CalDetailHelper.hasOnHoldReleaseAgencyBill(calPayRollTask.getCalPersons());
        logger.info("反审批查询数据耗时：{}", System.currentTimeMillis() - startTime);
        // The dialog is only shown when a released agency bill exists; otherwise reverse approval
        // goes ahead with no prompt.
        if(flag) {
            final String msg = ResManager.loadKDString("反审批时，会将已解薪的代发单对应数据废弃，确定继续？",
                    "HSASCalTableListPayPlugin_27", "swc-hsas-formplugin", new Object[0]);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey()));
            // The task is marked Confirm rather than Cancel while the user decides, and the answer
            // arrives in confirmCallBack.
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        }
    }
}
