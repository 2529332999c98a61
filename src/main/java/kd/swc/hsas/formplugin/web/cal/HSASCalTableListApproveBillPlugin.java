/*
 * Runs two actions on a list of calculation persons: creating salary approval bills and opening
 * the list of existing ones. beforeDoOperation first checks whether the task's after-calculation
 * scheme has approval turned on. The detail action then opens the approval bill list, filtered
 * either by task or by the bills that contain the selected persons. The create action filters the
 * eligible persons and opens a modal dialog. When that dialog closes, closedCallBack writes the
 * chosen options into each valid task and runs the create operation again with a CallBackInvoke
 * flag, so the second pass skips the dialog. afterDoOperation shows a result form, and closing it
 * opens the new bills by the numbers read from the app cache.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 生成审批单插件类
 *
 */
public class HSASCalTableListApproveBillPlugin extends AbstractCalPersonList {
    
    private static final Log LOGGER = LogFactory.getLog(HSASCalTableListApproveBillPlugin.class);
    /**
     * 定义操作
     *
     * @return list
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Lists the two operations, create approval bill and show approval detail, that the switch
        // statements in this class branch on.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEAPPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_SHOWAPPROVEDETAIL);
        return calPersonOperationEnums;
    }

    /**
     * Only the detail action returns false, so it can run with no rows selected; any other
     * operation, which here means create, returns true.
     */
    @Override
    protected boolean isSelectData() {
        // 查询审批单详情不需要校验表内人员点选
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                return false;
            default:
                return true;
        }
    }

    /**
     * Works in two phases: first the approval-setting check, then the dispatch to the detail or
     * create handler.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        FormOperate formOperate = (FormOperate)args.getSource();
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // The check runs only for a positive task id; with a null or zero id the method goes
        // straight to the dispatch below.
        if (taskId != null && taskId > 0) {
            switch (calPersonOperationEnum) {
                case OP_SHOWAPPROVEDETAIL:
                case OP_CREATEAPPROVE:
                    // 查询审批单详情、生成审批单操作，需校验核算后处理方案中的审批设置
                    SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                    // When no after-calculation scheme is found for the task, the check is skipped
                    // and the operation goes ahead.
                    DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                    if (schemeAfterCalObj != null) {
                        boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                        if (!calapprove) {
                            // Cancels and returns before the dispatch, so neither the detail nor
                            // the create handler runs; the tip names the scheme by its number.
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            getView().showTipNotification(ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。",
                                    "CalPayRollTaskApproveBillList_4", "swc-hsas-formplugin",
                                    schemeAfterCalObj.getString("number")));
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                showApproveDetail(calPayRollTask);
                break;
            case OP_CREATEAPPROVE:
                // 新生成审批单
                OperateOption option = formOperate.getOption();
                // createApproveBill sets CallBackInvoke when it runs the operation again after the
                // dialog is confirmed. When the flag is present, dealCreateApproveInfo is skipped
                // and the operation goes on with the parameters it carries. Without this check the
                // second run would open the dialog again instead of creating the bills.
                if (!option.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    dealCreateApproveInfo(calPayRollTask);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * 生成审批单
     *
     * @param calPayRollTask
     */
    private void dealCreateApproveInfo(CalPayRollTask calPayRollTask) {
        // 定义停发状态人员列表
        Set<String> calPersonOnHoldSet = new HashSet<>(16);
        // Returns a map from person id to calresultid for the eligible rows, and fills
        // calPersonOnHoldSet with the eligible rows that are on hold.
        Map<String, String> calPersonCalTableMap = isHaveValidData(calPayRollTask, calPersonOnHoldSet);

        if (calPersonCalTableMap.isEmpty()) {
            // 无可操作数据
            this.getView().showErrorNotification(ResManager.loadKDString("只可对核算状态为“审批不通过”或“已审核”、停缓发状态为空或“已解薪”、且档案未废弃的核算记录操作生成审批单。",
                "HSASCalTableListApproveBillPlugin_4", "swc-hsas-formplugin"));
            // With no eligible row the operation is cancelled here, so no dialog opens.
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);

            return;
        }
    
        // 生成审批单
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);

        openApproveView(calPayRollTask, calPersonCalTableMap, calPersonOnHoldSet);
    }
    
    /**
     * 判断核算任务中是否包含关联了核算表的核算人员
     */
    private Map<String, String> isHaveValidData(CalPayRollTask calPayRollTask, Set<String> calPersonOnHoldSet) {
        // 获取核算任务包含的人员id
        List<Long> calPersons = calPayRollTask.getCalPersons();
        // Restricts the rows to the task's persons and drops those whose salary file status is
        // "E".
        QFilter filter = new QFilter("id", "in", calPersons);
        filter.and("salaryfile.status", "!=", "E");

        // 核算状态过滤条件
        QFilter filterStatus = new QFilter("calstatus", "in",
            Arrays.asList(CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode()));
        // 增加停发状态过滤条件：停发以外的数据都能生成审核单
        filterStatus
            .and("onholdstatus", "not in", Collections.singletonList(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())));
        // A row is eligible only if its calculation status is AUDIT or APPROVALED_NOT_PASS and its
        // on-hold status is not STATUS_STOPPAY; rows with STATUS_ONHOLD pass and are recorded in
        // the set below.
        filter.and(filterStatus);

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calPersonCol =
                calPersonHelper.queryOriginalCollection("id,calresultid,onholdstatus", new QFilter[] {filter});

        // 得到过滤后的人员id
        Map<String, String> calPersonCalTableMap = new HashMap<>(calPersonCol.size());
        for (DynamicObject calPerson : calPersonCol) {
            // Keys and values are strings. Example: person 1001 with calresultid 2001 and on-hold
            // status ONHOLD gives map {"1001":"2001"} and set {"1001"}.
            calPersonCalTableMap.put(calPerson.getString("id"), calPerson.getString("calresultid"));
            // 填充停发待解薪人员列表
            if (SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
                calPerson.getString("onholdstatus"))) {
                calPersonOnHoldSet.add(calPerson.getString("id"));
            }
        }
        return calPersonCalTableMap;
    }
    
    /**
     * 跳转弹窗
     */
    private void openApproveView(CalPayRollTask calPayRollTask, Map<String, String> calPersonCalTableMap, Set<String> calPersonOnHoldSet) {
        // Builds the modal confirmation form; every parameter it needs is passed as a custom
        // parameter below.
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calviewapprovebill");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setShowTitle(false);
        // 设置缓存参数
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // totalSize counts every person in the task, not only the eligible ones. For 10 persons
        // with 7 eligible, totalSize is 10 while the map holds 7 entries.
        pageCache.put("totalSize", calPayRollTask.getCalPersons().size());
        // 组织 <calpersonid, calresultid> 的map，以备核算表id获取
        show.setCustomParam("calPersonCalTableMap", calPersonCalTableMap);
        // The map is passed as an object, but the on-hold set is passed as a JSON string.
        show.setCustomParam("calPersonOnHoldSet", JSON.toJSONString(calPersonOnHoldSet));
        show.setCustomParam("calTaskId", calPayRollTask.getCalPayRollTaskId().toString());
        // 获取核算任务信息
        DynamicObject calTaskInfo = getCalTaskInfo(calPayRollTask.getCalPayRollTaskId(), "org.id,org.name,payrollgroup,calrulev.id");
        show.setCustomParam("payrollgroupId", calTaskInfo.getLong("payrollgroup.id"));
        show.setCustomParam("orgName", calTaskInfo.getString("org.name"));
        show.setCustomParam("orgId", calTaskInfo.getLong("org.id"));
        show.setCustomParam("calRuleVid", calTaskInfo.getString("calrulev.id"));
        
        // The action id "calapproveviewclose" routes the dialog's close to createApproveBill in
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "calapproveviewclose");
        show.setCloseCallBack(closeCallBack);
        this.getView().showForm(show);

        // 核算任务上下文信息
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // These writes come after showForm because pageId exists only once the form is shown.
        // jumpApproveBillDetail later uses that pageId to find the app cache that holds the bill
        // number.
        operationParam.put("orgId", String.valueOf(calTaskInfo.getLong("org.id")));
        operationParam.put("payrollgroupId", String.valueOf(calTaskInfo.getLong("payrollgroup.id")));
        operationParam.put("orgName", calTaskInfo.getString("org.name"));
        operationParam.put("pageId", show.getPageId());
        operationParam.put("taskId", String.valueOf(calPayRollTask.getCalPayRollTaskId()));
    }
    
    /**
     * 查询审批单明细
     */
    private void showApproveDetail(CalPayRollTask calPayRollTask) {
        // On a failed permission check the task is cancelled and the list is not opened.
        if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
            "hsas_approvebill", "47150e89000000ac")) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            this.getView().showErrorNotification(ResManager
                .loadKDString("您没有“薪资审批单”的“查询”权限。", "CalPayRollTaskApproveBillList_0", "swc-hsas-formplugin"));
            return;
        }
        
        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        // 显示审批单明细
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_approvebill");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        
        // With no persons selected, the list shows all bills of the task; otherwise it shows only
        // the bills that contain the selected persons.
        List<Long> calPersons = calPayRollTask.getCalPersons();
        // 根据查询范围，显示审批单明细
        if (calPersons == null || calPersons.size() < 1) {
            // 获取核算任务下的审批单
            SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
            // caltasks is matched on its base-data id, so a bill that lists this task among
            // several tasks also counts.
            QFilter filter = new QFilter("caltasks.fbasedataid_id", "=", calTaskId);
            
            // 判断当前核算任务下是否有审批单
            if (approveHelper.count(new QFilter[] {filter}) == 0) {
                
                // 无可操作数据
                this.getView().showErrorNotification(ResManager.loadKDString("当前任务未生成审批单，无可查询数据。",
                        "HSASCalTableListApproveBillPlugin_14", "swc-hsas-formplugin"));
                return;
            }
            // Passes the task id and its number as custom parameters of the list instead of a list
            // filter.
            show.setCustomParam("calTaskId", calTaskId);
            // 设置默认的核算任务编号
            show.setCustomParam("defaultTaskNumbers", Collections.singletonList(calPayRollTask.getNumber()));
        } else {
            // 根据人员id集，获取审批单下的主键
            Set<Long> calApproveIdSet = getApproveIdSet(calPersons);
            if (calApproveIdSet.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选记录未生成审批单，无可查询数据。",
                    "HSASCalTableListApproveBillPlugin_6", "swc-hsas-formplugin"));
                return;
            }
            // Limits the list to exactly the bill ids found.
            QFilter calApproveIdFilter = new QFilter("id", "in", calApproveIdSet);
            show.getListFilterParameter().setFilter(calApproveIdFilter);
        }
        this.getView().showForm(show);
    }
    
    /**
     * 获取审批单id
     * 
     * @param calPersons
     * @return
     */
    private Set<Long> getApproveIdSet(List<Long> calPersons) {
        
        // 获取核算人员所在的审批单
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        // Matches the bills whose entry rows reference any of the given persons.
        QFilter filter =
            new QFilter("calentryentity.calpersonid", "in", calPersons);
        
        // 直接查询审批单主键
        DynamicObjectCollection approveCol = approveHelper.queryOriginalCollection("id", new QFilter[] {filter});
        // Collecting to a set keeps each bill once. Example: persons 1 and 2 both in bill 500 give
        // {500}.
        return approveCol.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Null return data means the dialog or result form was closed without confirming.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        String actId = closedCallBackEvent.getActionId();

        switch (actId) {
            // 审批单生成界面点击确定后，获取上下文信息，执行生成审批单操作
            case "calapproveviewclose":
                if (returnData == null) {
                    // 未确认生成，释放锁
                    releaseDistributedLock();
                    return;
                }
                // Only confirmed dialog data reaches createApproveBill.
                createApproveBill(returnData);
                break;
            // 生成审批单成功后，点击跳转到审批单详情
            case "createapproveresultclose":
                if (returnData == null) {
                    return;
                }
                // Opens the created bills only when the result form returns data.
                jumpApproveBillDetail();
                break;
            default:
                break;
        }

    }

    /**
     * 跳转至审批单详情
     */
    private void jumpApproveBillDetail() {
        // Reads the context that createApproveBill stored in the page cache.
        CalPayRollTaskContext calPayRollTaskContext =
            SerializationUtils.fromJsonString(this.getView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<String> approveBillNos = new ArrayList<>(validDatas.size());

        for (CalPayRollTask validData : validDatas) {
            // Each task's cache is found by the pageId saved in openApproveView. The key is the
            // task id followed by "approveBillNo", so task 88 uses "88approveBillNo". The entry is
            // removed once it has been read.
            ISWCAppCache appCache = SWCAppCache.get(validData.getOperationParam().get("pageId"));
            approveBillNos.add(appCache.get(validData.getCalPayRollTaskId() + "approveBillNo", String.class));
            appCache.remove(validData.getCalPayRollTaskId() + "approveBillNo");
        }

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_approvebill");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list gets the collected bill numbers as defaultApproveBillNo.
        parameter.setCustomParam("defaultApproveBillNo", approveBillNos);
        this.getView().showForm(parameter);
    }

    /**
     * 审批单生成界面点击确定后，执行生成审批单操作
     *
     * @param returnData
     */
    private void createApproveBill(Map<String, Object> returnData) {
        // Clears the keys left by an earlier run in this page's app cache before starting a new
        // one.
        IAppCache appCache = AppCache.get(this.getView().getPageId());
        appCache.remove("approveBillNo");
        appCache.remove("allCalTableIdList");
        // 审批单模板id
        Long approveBillTplId = (Long) returnData.get("approveBillTplId");
        // 是否全部生成审批单
        Boolean isAll = (Boolean) returnData.getOrDefault("isAll", Boolean.FALSE);
        // 是否允许停发数据生成审批单，默认不允许
        Boolean isOnHold = (Boolean) returnData.getOrDefault("isOnHold", Boolean.FALSE);
        // 核算人员，默认为空字符串
        String calPersons = (String) returnData.getOrDefault("calPersons", "");
        // Missing keys default to false or to an empty string.
        String errorCustomMsg = (String) returnData.getOrDefault("errorCustomMsg", "");
        // Finds the template's history record: boid equals the chosen template id, datastatus is
        // "1", and BaseDataHisHelper adds its version filter. The id of that record is passed on
        // as approveBillTplHisId.
        SWCDataServiceHelper approveBillTplHisHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter approveBillTplHisFilter = new QFilter("boid", "=", approveBillTplId);
        approveBillTplHisFilter.and(new QFilter("datastatus", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(approveBillTplHisFilter);
        DynamicObject approveBillTplHisDy = approveBillTplHisHelper.queryOne("id", new QFilter[]{approveBillTplHisFilter});
        Long approveBillTplHisId = approveBillTplHisDy.getLong("id");


        // 将生成参数传入每个核算任务的生成审批单操作
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        // Runs the create operation once for each valid task, each time with that task's own
        // parameter map.
        for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            Map<String, String> operationParam = validData.getOperationParam();
            operationParam.put("approveBillTplId", String.valueOf(approveBillTplId));
            operationParam.put("approveBillTplHisId", String.valueOf(approveBillTplHisId));
            operationParam.put("isAll", String.valueOf(isAll));
            operationParam.put("isOnHold", String.valueOf(isOnHold));
            operationParam.put("calPersons", calPersons);
            operationParam.put("errorCustomMsg", errorCustomMsg);

            // 往操作中带一个标识
            OperateOption option = OperateOption.create();
            // beforeDoOperation recognizes the CallBackInvoke flag. Every operation parameter,
            // including the context written in openApproveView, is copied into the option's
            // variables.
            option.setVariableValue("CallBackInvoke", "true");
            operationParam.forEach(option::setVariableValue);
            this.getView().invokeOperation(CalPersonOperationEnum.OP_CREATEAPPROVE.getOperationKey(), option);
        }
        // Saved after the loop, so the context stored in the page cache has the parameters written
        // above; jumpApproveBillDetail reads it back.
        this.getView().getPageCache().put("calPayRollTaskContext",
            SerializationUtils.toJsonString(calPayRollTaskContext));

    }

    /**
     * 批量生成审批单结果提示
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // With no result there is nothing to report.
        if (operationResult == null) {
            return;
        }
        FormOperate formOperate = (FormOperate)args.getSource();

        // The platform's own message is turned off, and the custom result form below shows
        // instead.
        if (CalPersonOperationEnum.OP_CREATEAPPROVE.getOperationKey().equals(opKey)) {
            // 设置不自动弹出提示框
            operationResult.setShowMessage(false);
            String operateName = ResManager.loadKDString("生成审批单", "HSASCalTableListApproveBillPlugin_7",
                "swc-hsas-formplugin");
            // 批量生成审批单提示
            showCreatePayDetailResult(operationResult, operateName);
        }
    }

    /**
     * 批量生成审批单提示
     *
     * @param operationResult
     * @param operateName
     */
    private void showCreatePayDetailResult(OperationResult operationResult, String operateName) {
        // Failures are derived as total minus successes. Example: 10 records with 8 successes
        // gives 2 failures and the title "共10条核算记录，成功生成审批单8条，失败2条。"
        int total = operationResult.getBillCount();
        int successSize = operationResult.getSuccessPkIds().size();
        int fail = total - successSize;

        String format;
        // The branch picks the resource key by whether any record failed; both keys take the same
        // three arguments.
        if (fail == 0) {
            format = ResManager.loadKDString("共{0}条核算记录，成功生成审批单{1}条，失败{2}条。",
                "HSASCalTableListApproveBillPlugin_11", "swc-hsas-formplugin");
        } else {
            format = ResManager.loadKDString("共{0}条核算记录，成功生成审批单{1}条，失败{2}条。",
                "HSASCalTableListApproveBillPlugin_9", "swc-hsas-formplugin");
        }
        String title = MessageFormat.format(format, total, successSize, fail);
        showOperationResult(operationResult, operateName, title, successSize);
    }

    /**
     * 批量生成审批单提示
     *
     * @param operationResult
     * @param operateName
     */
    private void showOperationResult(OperationResult operationResult, String operateName, String title, int successSize) {
        // Takes the message of every error or validation info in the result, in order.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        List<String> failList = errorInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        // 显示操作提示信息
        FormShowParameter parameters = getCreateApproveOperationResult(operateName, title, failList, successSize);
        // The action id "createapproveresultclose" routes the result form's close to
        // jumpApproveBillDetail.
        parameters.setCloseCallBack(new CloseCallBack(this, "createapproveresultclose"));
        this.getView().showForm(parameters);
    }

    private FormShowParameter getCreateApproveOperationResult(String operateName, String title, List<String> failList,
        int successSize) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_creatapproveresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        parameters.setCustomParam("title", title);
        // Wraps at most the first five messages in a scrolling div, each followed by <br/>.
        // Example: 7 failures show 5 messages, set hasMore to true, and still pass all 7 in
        // failList.
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = failList.size();
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(failList.get(i)).append("<br/>");
        }
        parameters.setCustomParam("hasMore", failList.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", failList);
        parameters.setCustomParam("successSize", successSize);
        return parameters;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Removes this page's cached bill-number and table-id entries when the page is released,
        // so they do not outlive the page.
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        appCache.remove("approveBillNo");
        appCache.remove("allCalTableIdList");
    }
}
