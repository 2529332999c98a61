/*
 * Handles the payroll calculation person list's five operations: creating pay details, viewing pay
 * details, deleting details, approving and disapproving. beforeDoOperation checks the selected
 * task's after-calculation scheme and other preconditions. For pay-detail creation, doOperation
 * publishes an asynchronous message and opens a processing board; closing it shows a result form
 * through closedCallBack, and closing that refreshes the list. A disapproval that affects released
 * agency bills first asks for confirmation, and confirmCallBack re-invokes the operation with a
 * CallBackInvoke option so the check is skipped on the second pass. Every method switches on the
 * inherited calPersonOperationEnum and reads the inherited calPayRollTaskContext.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.service.calperson.ProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.mq.BatchPayDetailPublisher;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算表列表插件
 *
 */
public class HSASCalTableListPayPlugin extends AbstractCalPersonList {

    /**
     * Builds a new list on each call holding exactly the five operations that the switches below
     * handle.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {

        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEPAY);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWPAYDETAIL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELDETAIL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_APPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DISAPPROVE);
        return calPersonOperationEnums;
    }

    /**
     * Viewing pay details is the only case that returns false, so it is the one operation reported
     * as non-mutex; the other four return true.
     */
    @Override
    protected boolean operationMutex() {
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                return false;
            default:
                return true;
        }
    }

    /**
     * 自定义操作调用,业务上层api
     */
    @Override
    protected void execute() {
        // Viewing opens details for the first valid task only, so with several valid tasks the
        // rest are ignored here. Delete only sets the page-cache flag "invokeOperation"; approve
        // and disapprove do nothing in this method.
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                openPayDetailList(calPayRollTaskContext.getValidDatas().get(0));
                break;
            case OP_DELDETAIL:
                getPageCache().put("invokeOperation", "true");
                break;
            case OP_CREATEPAY:
                doOperation();
                break;
            default:
                break;
        }
    }

    /**
     * 是否校验follow 是否必须选择行
     */
    @Override
    protected boolean isSelectData() {
        // Viewing needs no selected rows because openPayDetailList falls back to querying by task
        // when the person list is null or empty.
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                return false;
            default:
                return true;
        }
    }

    /**
     * 在doOperation中需要区分单个数据操作和多个数据操作的，执行doOperation逻辑之前的校验等操作写在这个方法中
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // Runs two checks in order: scheme rules when the task id is positive, then
        // operation-specific rules. An early return from the first check skips the second.
        FormOperate formOperate = (FormOperate) args.getSource();

        Long taskId = calPayRollTask.getCalPayRollTaskId();

        // A null, zero or negative task id skips the scheme checks entirely and goes straight to
        // the second switch.
        if (taskId != null && taskId > 0) {

            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
            DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);

            switch (calPersonOperationEnum) {
                case OP_VIEWPAYDETAIL:
                case OP_DELDETAIL:
                case OP_CREATEPAY:
                    // A task with no after-calculation scheme passes; only a scheme whose number
                    // differs from "1010_S" cancels the three pay-detail operations.
                    if (schemeAfterCalObj != null) {
                        String schemeAfterCalNumber = schemeAfterCalObj.getString("number");
                        if (!SWCStringUtils.equals("1010_S", schemeAfterCalNumber)) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            // 该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。
                            getView().showTipNotification(ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                                    "CalPayrollTaskSalarySlipList_9", "swc-hsas-formplugin", new Object[]{schemeAfterCalObj.getString("number")}));
                            return;
                        }
                    }
                    break;

                case OP_APPROVE:
                case OP_DISAPPROVE:
                    // Approve and disapprove need the scheme's calapprove flag; a missing scheme
                    // again passes.
                    if (schemeAfterCalObj != null) {
                        boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                        if (!calapprove) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            // 该核算任务的核算后处理方案{0}中未启用薪资审批业务。
                            getView().showTipNotification(ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。",
                                    "CalPayRollTaskApproveBillList_4", "swc-hsas-formplugin", new Object[]{schemeAfterCalObj.getString("number")}));
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        switch (calPersonOperationEnum) {
            case OP_CREATEPAY:
                Long calTaskId = calPayRollTask.getCalPayRollTaskId();
                //判断计算规则下是否有实发项目
                if (!hasPayOutItem(calTaskId)) {
                    calPayRollTask.setValidatorResult(false);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("当前计算规则下无实发项目，无法生成明细。", "HSASCalTableListPayPlugin_25", "swc-hsas-formplugin", new Object[0]));
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                // The task id goes into the operation parameters as a string under "caltaskid".
                calPayRollTask.getOperationParam().put("caltaskid", calTaskId.toString());
                // The task is set to Confirm and the detail-creation message is published right
                // here, from the validation step.
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                doOperation();
                break;
            case OP_DISAPPROVE:
                // The CallBackInvoke variable exists only when confirmCallBack re-invokes the
                // operation, so the released-bill check runs on the user's first attempt only.
                if (!formOperate.getOption().tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    disapproveValidator(calPayRollTask);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
        switch (calPersonOperationEnum) {
            case OP_APPROVE:
            case OP_DISAPPROVE:
                // After approval or disapproval, each valid task's status is updated from its new
                // state.
                for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
                    PayrollTaskHelper.updateCalPayRollTaskStatus(validData.getCalPayRollTaskId());
                }
                break;
            default:
                break;
        }
    }


    /**
     * 发布生成发放明细消息并打开处理看板
     */
    public void doOperation() {
        // Only the first valid task's persons and id go into the message; the whole context is
        // still passed to the board.
        CalPayRollTask calPayRollTask = calPayRollTaskContext.getValidDatas().get(0);
        ProcessHandler processHandler = new DefaultProcessHandler();
        Map<String, Object> param = new HashMap<>(16);
        param.put("calPersonList", calPayRollTask.getCalPersons());
        param.put("calPayRollTaskId", calPayRollTask.getCalPayRollTaskId());
        // The context trace id is sent as batchId, so the published batch and the board share one
        // identifier.
        param.put("batchId", calPayRollTaskContext.getTraceId());

        // NORMAL type and the hsas_calperson entity name describe the source rows of the detail
        // creation.
        param.put("createPayDetailType", CreatePayDetailType.NORMAL);
        param.put("entityName", "hsas_calperson");

        //异步创建明细
        BatchPayDetailPublisher.publishBatchPayDetailMsg(param);
        Map<String, Object> processHandlerParam = new HashMap<>(2);
        // The callback id "processCloseCallBack" routes the board's close back to closedCallBack
        // below.
        processHandlerParam.put("closeCallBack", new CloseCallBack(this, "processCloseCallBack"));
        // The context is passed to the board as a JSON string rather than as an object.
        processHandlerParam.put("calPayRollTaskContext",
                SerializationUtils.toJsonString(calPayRollTaskContext));

        // The board title is the localized pattern with %s replaced by the current operation's
        // name, formatted with Locale.ROOT.
        processHandler.open(getView(), String.format(Locale.ROOT, ResManager.loadKDString("薪资核算%s看板",
                "AbstractCalPayRollTaskList_0", "swc-hsas-formplugin",
                new Object[0]), calPersonOperationEnum.getOperationName()), processHandlerParam);
    }

    private void disapproveValidator(CalPayRollTask calPayRollTask) {
        // Checks whether any selected calculation person has an on-hold agency bill that has
        // already been released.
        boolean flag = CalDetailHelper.hasOnHoldReleaseAgencyBill(calPayRollTask.getCalPersons());
        // 如果已经有发薪的了, 需要二次确认
        if (flag) {
            // 反审批时，会将已解薪的代发单对应数据废弃，确定继续？
            String msg = ResManager.loadKDString("反审批时，会将已解薪的代发单对应数据废弃，确定继续？",
                    "HSASCalTableListPayPlugin_27", "swc-hsas-formplugin", new Object[0]);
            // The confirm dialog's callback id is the disapprove operation key, which
            // confirmCallBack switches on.
            getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey()));
            // The task is marked Confirm only when the prompt is shown; otherwise its cancel state
            // is left as it was.
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Handles only the "disapprove" callback id; any other id is ignored.
        switch (e.getCallBackId()) {
            case "disapprove":
                // OK or Yes re-runs disapproval with CallBackInvoke set, so beforeDoOperation
                // skips the check. Any other answer releases the inherited distributed lock
                // instead.
                if (MessageBoxResult.OK.equals(e.getResult()) || MessageBoxResult.Yes.equals(e.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    getView().invokeOperation(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey(), operateOption);
                } else {
                    releaseDistributedLock();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        // The parent's close handling runs first, before this plugin's own action ids are checked.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object data = event.getReturnData();
        switch (actionId) {
            case "processCloseCallBack":
                // A null return value means the board closed with nothing to report, so no result
                // form opens.
                if (data != null) {
                    // 弹出执行结果
                    FormShowParameter calOperationResultForm =
                            CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_caloperationresult");
                    calOperationResultForm.setCustomParam("calPayRollTaskContext", data);
                    calOperationResultForm
                            .setCloseCallBack(new CloseCallBack(this, "hsas_caloperationresult"));
                    getView().showForm(calOperationResultForm);
                }
                break;
            case "hsas_caloperationresult":
                // 刷新
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the pay-detail list in a new main tab. With selected persons it filters by their
     * employee numbers; otherwise it filters by the task's number and dates.
     */
    private void openPayDetailList(CalPayRollTask calPayRollTask) {
        String defaultTaskNumber = calPayRollTask.getNumber();
        List<Long> calPersons = calPayRollTask.getCalPersons();
        Map<String, Date> payrollDateMap = new HashMap<>(16);
        List<String> defaultTaskNumbers = new ArrayList<>();
        // 选中了核算人员时按人员查询明细, 否则只按核算任务查询明细列表
        if (calPersons != null && !calPersons.isEmpty()) {
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_paydetail");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // Loads the selected calculation-table rows by id to read pay state, on-hold state,
            // employee, task and period.
            QFilter filter = new QFilter("id", "in", calPersons);
            HSASCalListService service = new HSASCalListService();
            DynamicObject[] dyObjs = service.queryCalTableForShowDetail(new QFilter[]{filter});
            List<String> defaultEmpNumbers = new ArrayList<>();
            //停缓发且未生成明细的人员
            Map<Long, String> onHoldDatasMap = new HashMap<>(dyObjs.length);
            boolean isCreateDetail = false;
            Date belongperiod = null;
            // belongperiod is overwritten on every row, and the begin and end dates on every
            // qualifying row. When rows span tasks, the last row read decides them.
            for (DynamicObject dyObj : dyObjs) {
                String paystatus = dyObj.getString("paystatus");
                belongperiod = dyObj.getDate("belongperiod");
                // Any of these five pay states counts as having a pay detail; UNCREATE and other
                // states do not.
                if (SWCStringUtils.equals(PayStateEnum.UNPAY.getCode(), paystatus)
                        || SWCStringUtils.equals(PayStateEnum.PAYING.getCode(), paystatus)
                        || SWCStringUtils.equals(PayStateEnum.PAID.getCode(), paystatus)
                        || SWCStringUtils.equals(PayStateEnum.PREPAREPAY.getCode(), paystatus)
                        || SWCStringUtils.equals(PayStateEnum.PAYFAIL.getCode(), paystatus)) {
                    isCreateDetail = true;
                    String empNumber = dyObj.getString("salaryfile.employee.empnumber");
                    String taskNumber = dyObj.getString("caltask.number");
                    // Employee and task numbers are added once each, so repeated rows add nothing.
                    if (!defaultEmpNumbers.contains(empNumber)) {
                        defaultEmpNumbers.add(empNumber);
                    }
                    if (!defaultTaskNumbers.contains(taskNumber)) {
                        defaultTaskNumbers.add(taskNumber);
                    }
                    Date startDate = dyObj.getDate("caltask.startdate");
                    Date enddate = dyObj.getDate("caltask.enddate");
                    payrollDateMap.put("beginDate", startDate);
                    payrollDateMap.put("endDate", enddate);
                }
                String onholdstatus = dyObj.getString("onholdstatus");
                if (SWCStringUtils.isNotEmpty(onholdstatus) &&
                        SWCStringUtils.equals(PayStateEnum.UNCREATE.getCode(), paystatus)) {
                    onHoldDatasMap.put(dyObj.getLong("id"), dyObj.getString("salaryfile.employee.empnumber"));
                }
            }

            // The helper adds on-hold employees whose details exist despite their UNCREATE state.
            // For example, emp A PAID plus on-hold emp B with a detail row gives [A, B] and opens
            // the list.
            if (confirmAbandonPayDetails(defaultEmpNumbers, onHoldDatasMap)) {
                isCreateDetail = true;
            }

            // If no row had a qualifying state and no on-hold detail was found, an error is shown
            // instead of an empty list.
            if (isCreateDetail) {
                show.setCustomParam("defaultTaskNumber", defaultTaskNumber);
                show.setCustomParam("defaultEmpNumbers", defaultEmpNumbers);
                show.setCustomParam("defaultTaskNumbers", defaultTaskNumbers);
                show.setCustomParam("defaultTaskDate", SWCDateTimeUtils.format(belongperiod));
                show.setCustomParam("defaultDateMap", payrollDateMap);
                // Both branches pass abandonedstatus "0" along with the task number, employee and
                // task numbers, and dates.
                show.setCustomParam("abandonedstatus", "0");
                getView().showForm(show);
            } else {
                // 所选记录未生成明细，无可查询数据。
                String msg = ResManager.loadKDString("所选记录未生成明细，无可查询数据。",
                        "HSASCalTableListPayPlugin_6", "swc-hsas-formplugin", new Object[0]);
                getView().showErrorNotification(msg);
            }
            // Returning here keeps the task-only branch below from also opening a list.
            return;
        }
        // In this branch the task record supplies the payroll date and period bounds, since no
        // persons were selected.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", calPayRollTask.getCalPayRollTaskId());
        String selectProperties = "id,payrolldate," + "startDate,enddate,number";
        DynamicObject calTask = helper.queryOne(selectProperties, new QFilter[]{filter});
        // defaultTaskDate here comes from the task's payroll date, while the person branch uses
        // the rows' belongperiod.
        Date payrolldate = calTask.getDate("payrolldate");

        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_paydetail");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("defaultTaskNumber", defaultTaskNumber);

        String taskNumber = calTask.getString("number");
        // defaultTaskNumbers is still empty in this branch, so it always ends up holding just this
        // task's number.
        if (!defaultTaskNumbers.contains(taskNumber)) {
            defaultTaskNumbers.add(taskNumber);
        }
        show.setCustomParam("defaultTaskDate", SWCDateTimeUtils.format(payrolldate));

        Date startDate = calTask.getDate("startDate");
        Date enddate = calTask.getDate("enddate");
        payrollDateMap.put("beginDate", startDate);
        payrollDateMap.put("endDate", enddate);
        show.setCustomParam("defaultTaskNumbers", defaultTaskNumbers);
        show.setCustomParam("defaultDateMap", payrollDateMap);
        show.setCustomParam("abandonedstatus", "0");
        getView().showForm(show);
    }

    /**
     * Returns true when any pay detail exists for the on-hold rows. It also appends the matching
     * employee numbers to defaultEmpNumbers in place, so the caller sees them.
     */
    private boolean confirmAbandonPayDetails(List<String> defaultEmpNumbers,
                                             Map<Long, String> onHoldDatasMap) {
        boolean isHavingAbanPayDetails = false;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("caltableid", "in", onHoldDatasMap.keySet());

        // Looks up pay details whose caltableid is one of the on-hold row ids.
        DynamicObject[] payDetailsObjs = helper.query("id,caltableid", new QFilter[]{qFilter});

        // A single matching detail sets the result to true, even when its employee is already
        // listed.
        if (null != payDetailsObjs && payDetailsObjs.length > 0) {
            isHavingAbanPayDetails = true;
            for (DynamicObject payDetailsObj : payDetailsObjs) {
                Long id = payDetailsObj.getLong("caltableid");
                // The detail's caltableid came from the filter's key set, so the lookup finds the
                // stored employee number.
                String empNumber = onHoldDatasMap.get(id);
                if (!defaultEmpNumbers.contains(empNumber)) {
                    defaultEmpNumbers.add(empNumber);
                }
            }
        }
        return isHavingAbanPayDetails;
    }

    /**
     * Loads the calculation rule entries of the task's rule version and returns true at the first
     * entry flagged ispayoutitem.
     */
    private boolean hasPayOutItem(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProperties = "calrulev.calruleitementry.ispayoutitem";
        DynamicObject taskInfo = helper.queryOne(selectProperties, calTaskId);
        DynamicObjectCollection ent = taskInfo.getDynamicObjectCollection("calrulev.calruleitementry");

        // A null entry collection, an empty one, or one with no flagged entry gives false, which
        // cancels pay-detail creation.
        if (ent != null) {
            for (DynamicObject dynamicObject : ent) {
                boolean ispayoutitem = dynamicObject.getBoolean("ispayoutitem");
                if (ispayoutitem) {
                    return true;
                }
            }
        }
        return false;
    }
}
