/*
 * Runs two list operations on the payroll persons of a calculation task: generating business data
 * and withdrawing it. beforeDoOperation stores the task id in the page cache and checks
 * permission, the after-calculation scheme, the generation config and which persons qualify, in
 * that order. checkPersonStatus saves the qualifying ids in validIdList and in the page cache; the
 * callbacks read them back from there. For generation, closedCallBack on the config modal starts
 * the work, registers a background task and opens a progress modal. For withdrawal,
 * confirmCallBack deletes the data in parallel batches of 1000, then reports results from the
 * service caches and releases the distributed lock.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.genbizdata.DelGenBizDataTask;
import kd.swc.hsas.business.genbizdata.GenBizDataService;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description 核算名单生成业务数据和撤回业务数据插件
 */
public class CalPersonGenBizDataPlugin extends AbstractCalPersonList {

    private static final Log logger = LogFactory.getLog(CalPersonGenBizDataPlugin.class);

    /**
     * Set in checkPersonStatus to the count of all persons on the task, not only the qualifying
     * ones, and passed to the config form as "totalcnt".
     */
    private Integer totalCnt;

    /** 符合当前操作条件的核算人员id */
    private List<Long> validIdList;

    /**
     * A person qualifies for withdrawal only when bizdatagenstatus equals this value; generation
     * instead requires the literal "1", so no person can qualify for both.
     */
    private static final String GENED_STATUS = "2";

    /**
     * Set at the start of beforeDoOperation; checkPersonStatus and openGenBizDataForm read this
     * field, so they depend on that assignment having run first.
     */
    private Long taskId;

    /**
     * The two operations this plugin handles; each branch below switches on the same two values.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_GENBIZDATA);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELBIZDATA);
        return calPersonOperationEnums;
    }

    /**
     * Both handled operations report as mutually exclusive. The paths that end them here call
     * releaseDistributedLock: cancelling the config modal, or any answer to the withdrawal confirm
     * box.
     */
    @Override
    protected boolean operationMutex(){
        switch (calPersonOperationEnum) {
            case OP_GENBIZDATA:
            case OP_DELBIZDATA:
                return true;
            default:return false;
        }
    }

    /**
     * Returns false; the callbacks refresh the list themselves through invokeOperation("refresh")
     * once the modal or confirm box is done.
     */
    @Override
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        return false;
    }

    /**
     * 校验后打开生成业务数据配置页或撤回业务数据确认框
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        taskId = calPayRollTask.getCalPayRollTaskId();
        // A missing or non-positive task id ends the method silently, without setting a cancel
        // state or caching anything.
        if (taskId == null || taskId <= 0) {
            return;
        }
        // The scheme is read before the switch and may be null; checkGenBizDataEnable lets a null
        // scheme pass.
        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
        //取核算后处理方案
        DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);

        // 取任务id，存入pageCache
        IPageCache pageCache = this.getView().getPageCache();
        // Kept as a string in the page cache because confirmCallBack and pageRelease read the id
        // from there instead of from the field.
        pageCache.put("taskId", taskId + "");

        switch (calPersonOperationEnum) {
            case OP_GENBIZDATA:
            case OP_DELBIZDATA:
                // 判断权限
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson",
                    calPersonOperationEnum.getPermission())) {
                    // A failed permission check shows an error and returns without setting the
                    // Cancel state. The later checks set Cancel themselves before they return
                    // false.
                    String msg = ResManager.loadKDString("无“核算名单”的“{0}”权限，请联系管理员。", "CalPersonGenBizDataPlugin_7",
                        "swc-hsas-formplugin", new Object[] {calPersonOperationEnum.getOperationName()});
                    getView().showErrorNotification(msg);
                    return;
                }
                // check 是否生成业务数据 true生成 false不生成
                boolean enableCheck = checkGenBizDataEnable(calPayRollTask, schemeAfterCalObj);
                if (!enableCheck) {
                    return;
                }
                // 判断是否有生成业务数据的配置
                boolean confCheck = checkHasGenBizDataConfig(calPayRollTask);
                if (!confCheck) {
                    return;
                }
                // 判断在核算名单上是否存在着符合条件的人员
                boolean dataCheck = checkPersonStatus(calPayRollTask);
                if (!dataCheck) {
                    return;
                }
                break;
            default:
                break;
        }

        // Confirm is set only after every check has passed; any failed check has already returned.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        switch (calPersonOperationEnum) {
            case OP_GENBIZDATA:
                GenBizDataService service = new GenBizDataService();
                // Clears any earlier progress cache for this task, so the new run's progress does
                // not begin from stale counts.
                service.removeCacheProgress(taskId);
                openGenBizDataForm();
                break;
            case OP_DELBIZDATA:
                openDelBizDataConfirm();
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String backKey = event.getActionId();
        Object returnData = event.getReturnData();
        // Close of the config modal: non-null return data means confirm, null means cancel.
        if (SWCStringUtils.equals("genbizdatamodal", backKey)) {
            if (returnData != null) { // 点击确认
                // The map is expected to carry "gendate", "validIdList" and "taskId"; a missing
                // date ends the method without releasing the lock.
                Map<String, Object> dataMap = (Map<String, Object>)returnData;
                if (dataMap == null || dataMap.size() == 0) {
                    return;
                }
                Object gendate = dataMap.get("gendate");
                if (gendate == null) {
                    return;
                }
                List<Long> personIdList = (List<Long>)dataMap.get("validIdList");
                Long taskid = (Long)dataMap.get("taskId");
                GenBizDataService genBizDataService = new GenBizDataService();
                // Uses the first valid task in the context only to supply the name for the
                // background task.
                CalPayRollTask calPayRollTask = getCalPayRollTaskContext().getValidDatas().get(0);
                // The background task and the progress modal open only when genBizData returns
                // true; on false nothing further is shown here.
                boolean genStatus = genBizDataService.genBizData(taskid, personIdList, (Date)gendate, Boolean.FALSE, new ArrayList<>(0));
                if (genStatus) {
                    // 初始化后台任务
                    initFloatingTask(taskid, personIdList.size(), calPayRollTask.getName());
                    // The progress modal closes with the action id "genbizdataprogress", which
                    // triggers the list refresh below.
                    openGenBizDataProgress(personIdList.size(), taskid);
                }
            } else {
                // 如果点击了取消，需要释放锁
                releaseDistributedLock();
            }
        } else if (SWCStringUtils.equals("genbizdataprogress", backKey)) {
            // The list is refreshed after the progress modal closes.
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();

        GenBizDataService service = new GenBizDataService();

        IPageCache pageCache = this.getView().getPageCache();
        String taskIdStr = pageCache.get("taskId");
        // With no cached task id the method returns before releasing the lock and before the
        // refresh at the end.
        if (SWCStringUtils.isEmpty(taskIdStr)) {
            return;
        }
        Long taskid = Long.valueOf(taskIdStr);

        if (SWCStringUtils.equals("confirmDelGenBizData", callBackId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // 判断权限
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "432CBM42/J+D")) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("无“核算名单”的“撤回业务数据”权限，请联系管理员。", "CalPersonGenBizDataPlugin_12",
                            "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                String validPersonIdListStr = pageCache.get("validPersonIdList");
                // The ids were serialized into the page cache by checkPersonStatus during
                // beforeDoOperation.
                List<Long> personIdList = (List<Long>)SerializationUtils.deSerializeFromBase64(validPersonIdListStr);
                // Splits the ids into batches of at most 1000. For example, 2500 ids give batches
                // of 1000, 1000 and 500, so three tasks run and the latch starts at 3.
                List<List<Long>> partition = Lists.partition(personIdList, 1000);
                try {
                    // 最多等待10分钟
                    CountDownLatch countDownLatch = new CountDownLatch(partition.size());
                    ThreadPool threadpool = SWCThreadPoolFactory.getCommonAsyncThreadpool();
                    for (List<Long> personIds : partition) { // 此处对personIds做批次
                        DelGenBizDataTask delTask =
                            new DelGenBizDataTask(personIds, taskid, RequestContext.get(), countDownLatch);
                        threadpool.submit(delTask);
                    }
                    // Blocks the page thread for up to 10 minutes. A timeout is only logged, and
                    // the result caches below are read anyway.
                    boolean await = countDownLatch.await(10, TimeUnit.MINUTES);
                    if (await) {
                        logger.info("delgenbizdatatask success.");
                    } else {
                        logger.info("delgenbizdatatask error.");
                    }
                } catch (InterruptedException exception) {
                    // An interruption is logged and not rethrown, so reporting and lock release
                    // still happen.
                    logger.error("delgenbizdatatask call error", exception);
                }

                // Failure messages include those written by checkPersonStatus for persons that did
                // not qualify, in addition to any from the delete tasks.
                List<String> cacheFailMsg = service.getCacheFailMsg(taskid);
                // 读取撤回进度缓存，有失败信息时展示后清除
                Map<String, Integer> delBizDataCache = service.getDelBizDataProgressCache(taskid);
                // Counts come from the progress cache that checkPersonStatus seeded via
                // cacheDelBizDataProgress and the tasks may update.
                Integer totalCnt = delBizDataCache.get("total");
                Integer successCnt = delBizDataCache.get("success");
                Integer failCnt = delBizDataCache.get("fail");

                // Success is shown only when there are no failure messages. The failure and
                // progress caches are cleared only in the else branch, after the result form is
                // built.
                if (SWCListUtils.isEmpty(cacheFailMsg)) {
                    getView().showSuccessNotification(ResManager.loadKDString("撤回成功。", "CalPersonGenBizDataPlugin_5",
                        "swc-hsas-formplugin", new Object[0]));
                } else {
                    String msg =
                        ResManager.loadKDString("共{0}薪资档案，成功{1}条，失败{2}条。", "GenBizDataProgressPlugin_1", "swc-hsas-formplugin",
                            new Object[] {totalCnt, successCnt, failCnt});
                    FormShowParameter resultParameter = SWCShowFormServiceHelper
                        .getOperationResultParameter(CalPersonOperationEnum.OP_DELBIZDATA.getOperationName(), msg,
                            cacheFailMsg);
                    getView().showForm(resultParameter);

                    service.removeCacheFailMsg(taskid);
                    service.removeCacheDelGenBizDataProgress(taskid);
                }
                // 保存OP日志
                saveOpLog(true, CalPersonOperationEnum.OP_DELBIZDATA.getOperationName());
            }
            // Runs for any answer to the withdrawal confirm box, including cancel, so the lock is
            // freed either way.
            releaseDistributedLock();
        }
        // The refresh runs for every confirm callback with a cached task id, not just the
        // withdrawal one.
        getView().invokeOperation("refresh");
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        super.pageRelease(eventObject);

        // The task id comes from the page cache, so this clears the progress cache only if
        // beforeDoOperation reached the point of caching it.
        GenBizDataService service = new GenBizDataService();

        IPageCache pageCache = this.getView().getPageCache();
        String taskIdStr = pageCache.get("taskId");
        if (SWCStringUtils.isEmpty(taskIdStr)) {
            return;
        }
        Long taskid = Long.valueOf(taskIdStr);

        // 页面关闭时删除进度缓存
        service.removeCacheProgress(taskid);
    }

    private void openDelBizDataConfirm() {
        String message = ResManager.loadKDString("对选中记录撤回在本薪资核算任务中已经生成的业务数据，确定要撤回吗？",
            "CalPersonGenBizDataPlugin_4", "swc-hsas-formplugin", new Object[0]);
        ConfirmCallBackListener listener = new ConfirmCallBackListener("confirmDelGenBizData", this);
        // The answer arrives in confirmCallBack under the id "confirmDelGenBizData".
        getView().showConfirm(message, MessageBoxOptions.OKCancel, listener);
    }

    /**
     * Writes one operation log entry. The success flag chooses the description text, while the
     * name bridge is fixed to the withdrawal text. Logging errors are swallowed and logged at info
     * level.
     */
    public void saveOpLog(boolean success, String opName) {
        // success: true记录操作成功，false记录操作失败
        MultiLangEnumBridge opDescBridge;
        if (success) {
            opDescBridge = new MultiLangEnumBridge("操作成功。", "CalPersonGenBizDataPlugin_9", "swc-hsas-formplugin");
        } else {
            opDescBridge = new MultiLangEnumBridge("操作失败。", "CalPersonGenBizDataPlugin_10", "swc-hsas-formplugin");
        }
        try {
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("撤回业务数据", "CalPersonOperationEnum_41", "swc-hsbp-common");
            SWCOpLogServiceHelper.addOpLog(getView(), opName, opNameBridge, null, opDescBridge, null);
        } catch (Exception exception) {
            logger.info("addLog error");
        }
    }

    /**
     * 初始化后台任务
     */
    private void initFloatingTask(Long taskId, int total, String taskName) {
        // Parameters for the background task record: the task id, the qualifying person count and
        // the current time as start time.
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("生成业务数据-{0}", "CalPersonGenBizDataPlugin_3", "swc-hsas-formplugin",
            new Object[] {taskName});
        params.put("progressType", "22");
        params.put("taskId", taskId);
        params.put("totalcnt", total);
        params.put("starttime", SWCDateTimeUtils.format(new Date()));
        // The background task is tied to this page's id.
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_genbizdata", name, true,
            getView().getPageId(), params);
        // 保存任务id在缓存中
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_bggroud_taskid_%s", taskId));
        appCache.put("bgTaskId", bgTaskId);
    }

    /** 打开进度条 */
    private void openGenBizDataProgress(Integer validCnt, Long taskid) {
        // The progress modal gets the same count and task id as the background task, plus its own
        // start time.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("totalcnt", validCnt);
        showParameter.setCustomParam("taskId", taskid);
        showParameter.setCustomParam("starttime", SWCDateTimeUtils.format(new Date()));
        CloseCallBack closeCallBack = new CloseCallBack(this, "genbizdataprogress");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 判断核算名单中是否存在符合当前操作条件的人员，并缓存符合条件的人员id
     */
    private boolean checkPersonStatus(CalPayRollTask calPayRollTask) {
        // Filters the task's persons for the current operation. Any failure sets the Cancel state
        // and shows a tip; on success it caches the qualifying ids.
        List<Long> calPersons = calPayRollTask.getCalPersons();
        GenBizDataService genBizDataService = new GenBizDataService();
        String peritemId;
        if (CalPersonOperationEnum.OP_GENBIZDATA == calPersonOperationEnum) {//生成业务数据
            peritemId = "43+730XBEQJ9";
        } else {//撤回业务数据
            peritemId = "432CBM42/J+D";
        }
        // Loads the person records under the permission item for the current operation. An empty
        // result is treated as no data permission, not as an empty list.
        List<DynamicObject> calPersonObjs = genBizDataService.getCalPersonObjs(calPersons, peritemId);
        String message = "";
        if (SWCListUtils.isEmpty(calPersonObjs)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            message =
                ResManager.loadKDString("您没有该数据的“{0}”权限，请联系管理员。", "CalPersonGenBizDataPlugin_8", "swc-hsas-formplugin",
                    new Object[] {calPersonOperationEnum.getOperationName()});
            getView().showTipNotification(message);
            return false;
        }
        // Calculation states that count as audited or in any approval stage, including approval
        // not passed; only these allow generation.
        List<String> approvedStatusList = Arrays.asList(CalStateEnum.AUDIT.getCode(),
            CalStateEnum.WAIT_APPROVALED.getCode(), CalStateEnum.APPROVALING.getCode(), CalStateEnum.APPROVAL.getCode(),
            CalStateEnum.APPROVALED_NOT_PASS.getCode(), CalStateEnum.APPROVALED.getCode());
        List<DynamicObject> genValidPersonList = Lists.newArrayListWithExpectedSize(10);
        List<DynamicObject> delValidPersonList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject calPersonObj : calPersonObjs) {
            String calStatus = calPersonObj.getString("calstatus");
            String bizDataGenStatus = calPersonObj.getString("bizdatagenstatus");
            // Example: five permitted persons, three in an approved state with status "1" and two
            // with GENED_STATUS. Generation gets 3 ids; withdrawal gets 2 ids, plus 3 cached
            // failure messages.
            if (approvedStatusList.contains(calStatus)
                && SWCStringUtils.equals("1", bizDataGenStatus)) {
                genValidPersonList.add(calPersonObj);
            }
            if (SWCStringUtils.equals(GENED_STATUS, bizDataGenStatus)) {
                delValidPersonList.add(calPersonObj);
            }
        }
        // Only the list matching the current operation decides the result. An empty list sets
        // message, which ends the method at the notification check below.
        if (CalPersonOperationEnum.OP_GENBIZDATA == calPersonOperationEnum) {
            if (SWCListUtils.isEmpty(genValidPersonList)) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                message = ResManager.loadKDString("没有符合要求的数据，请选择已经审核后且未生成业务数据的数据。", "CalPersonGenBizDataPlugin_1",
                    "swc-hsas-formplugin", new Object[0]);
            } else {
                validIdList = genValidPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            }
        }
        if (CalPersonOperationEnum.OP_DELBIZDATA == calPersonOperationEnum) {
            if (SWCListUtils.isEmpty(delValidPersonList)) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                message = ResManager.loadKDString("没有符合要求的数据，请选择业务数据状态为“已生成”的数据。", "CalPersonGenBizDataPlugin_2",
                    "swc-hsas-formplugin", new Object[0]);
            } else {
                validIdList = delValidPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
                // 未生成业务数据的人员写入失败信息缓存
                if (!SWCListUtils.isEmpty(genValidPersonList)) {
                    List<String> errMsgList = Lists.newArrayListWithExpectedSize(10);
                    for (DynamicObject personObj : genValidPersonList) {
                        String fileNumber = personObj.getString("filenumber");
                        errMsgList.add(ResManager.loadKDString("{0}：生成业务数据状态为“已生成”，才能进行撤销操作。", "CalPersonGenBizDataPlugin_11",
                            "swc-hsas-formplugin", new Object[] {fileNumber}));
                    }
                    genBizDataService.updateFailMsgToCache(errMsgList, taskId);
                }

                // Seeds the withdrawal progress cache with the number of permitted persons and the
                // number already recorded as failed, before the delete tasks run.
                genBizDataService.cacheDelBizDataProgress(taskId, calPersonObjs.size(), genValidPersonList.size());
            }
        }
        if (SWCStringUtils.isNotEmpty(message)) {
            getView().showTipNotification(message);
            return false;
        }
        // Reached only with a non-empty validIdList. The id list is serialized to Base64 because
        // the page cache stores strings.
        totalCnt = calPersons.size();
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("totalCnt", totalCnt + "");
        pageCache.put("validPersonIdList", SerializationUtils.serializeToBase64(validIdList));
        return true;
    }

    /**
     * 检查是否生成业务数据 true生成 false不生成
     */
    private boolean checkGenBizDataEnable(CalPayRollTask calPayRollTask, DynamicObject schemeAfterCalObj) {
        // A null scheme skips the check and allows the operation; only a scheme with genbizdata
        // switched off blocks it.
        if (schemeAfterCalObj != null) {
            boolean genbizdata = schemeAfterCalObj.getBoolean("genbizdata");
            if (!genbizdata) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                getView().showTipNotification(
                    ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用生成业务数据业务。", "CalPersonGenBizDataPlugin_0",
                        "swc-hsas-formplugin", new Object[] {schemeAfterCalObj.getString("number")}));
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否有生成业务数据的配置
     */
    private boolean checkHasGenBizDataConfig(CalPayRollTask calPayRollTask) {
        GenBizDataService service = new GenBizDataService();
        // Looks up the config through the task id. A null result blocks both generation and
        // withdrawal.
        DynamicObject genBizDataConfObj = service.getGenBizDataConfByTask(calPayRollTask.getCalPayRollTaskId());
        if (genBizDataConfObj == null) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showTipNotification(
                ResManager.loadKDString("该核算任务的核算场景未配置生成业务数据。", "CalPersonGenBizDataPlugin_6",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /** 打开配置页 */
    private void openGenBizDataForm() {
        FormShowParameter showParameter = new FormShowParameter();
        // The modal returns "gendate", "validIdList" and "taskId" to closedCallBack under the
        // action id "genbizdatamodal".
        showParameter.setFormId("hsas_genbizdataconf");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("totalcnt", totalCnt);
        showParameter.setCustomParam("validIdList", validIdList);
        showParameter.setCustomParam("taskId", taskId);
        showParameter.setCustomParam("taskName", taskId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "genbizdatamodal");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

}
