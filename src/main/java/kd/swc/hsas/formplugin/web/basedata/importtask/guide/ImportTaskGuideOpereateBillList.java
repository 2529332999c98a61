/*
 * Drives the operation buttons on a list of staged rows ("hsas_temporarydata") that belong to one
 * import task; the task id, name, creator, template, org and write type arrive as custom
 * parameters of the list page. beforeDoOperation first checks the button's permission. It then
 * routes import, pre-processing, check, write, reverse-write, audit, unaudit, delete and report
 * actions to private methods, which guard on the task status read by checkTaskStatus and on verify
 * records still at status 1. Each long-running action saves a verify record that also sets a new
 * task status, registers a background task and caches its id under the verify record id. It then
 * starts the work on a thread pool or through a remote hscs service and opens a modal progress
 * page, whose closing reaches closedCallBack and refreshes the list.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.importtaskguide.DataPreDealTask;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.common.constants.ImportTaskConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * The plugin has no instance fields, so every handler rereads the import task id and the other
 * inputs from the page's custom parameters.
 */
public class ImportTaskGuideOpereateBillList extends SWCCoreBaseBillList {

    private static final Log logger = LogFactory.getLog(ImportTaskGuideOpereateBillList.class);

    /**
     * Operation keys compared with FormOperate.getOperateKey() in beforeDoOperation,
     * checkHaveButtonPerm and afterDoOperation.
     */
    private static final String DONOTHING_DATAPREDEAL = "donothing_datapredeal";

    private static final String DONOTHING_CHECK = "donothing_check";

    private static final String DONOTHING_IMPORT = "donothing_import";

    /**
     * Close-callback ids. IMPORTDATA belongs to the import start form and the other three to
     * progress pages. WRITEIN and UNWRITEIN also serve as callback ids for their progress pages.
     */
    private static final String IMPORTDATA = "importData";

    private static final String CHECKPROGRESS = "checkprogress";

    private static final String DATAPREDEAL = "dataPreDeal";

    private static final String IMPORTINGDATA = "importingData";

    private static final String VIEW_VERIFYREPORT = "donothing_viewverifyreport";

    private static final String AUDIT = "donothing_audit";

    private static final String UNAUDIT = "donothing_unaudit";

    private static final String WRITEIN = "donothing_writein";

    private static final String UNWRITEIN = "donothing_unwritein";

    /**
     * MessageFormat templates for the reverse-write cache entries. {0} is the verify record id,
     * and the second slot holds a calculation task id for the batch-list key and a batch index for
     * the id-chunk key. Callers pass String.valueOf values, so MessageFormat does not group the
     * digits of long ids.
     */
    private static String UNWRITE_PARAM_CALTASK = "unwrite_param_caltask_{0}";


    private static String UNWRITE_PARAM_TEMPORARY_BATCH = "unwrite_param_temporary_batch_{0}_{1}";


    private static String UNWRITE_PARAM_TEMPORARYID = "unwrite_param_temporaryid_{0}_{1}";

    /**
     * Operation types of verify records shown per tab in openVerifyReportView. Pre-processing and
     * check save types 0 and 1, and write and reverse-write save types 2 and 3, as the
     * saveVerifyRecord calls show.
     */
    private static final Set<String> OPERATIONTYPE_SET_DEALANDCHECK = new HashSet<>(2);

    private static final Set<String> OPERATIONTYPE_SET_APPROVEANDWRITE = new HashSet<>(2);

    static{
        OPERATIONTYPE_SET_DEALANDCHECK.add("0");
        OPERATIONTYPE_SET_DEALANDCHECK.add("1");

        OPERATIONTYPE_SET_APPROVEANDWRITE.add("2");
        OPERATIONTYPE_SET_APPROVEANDWRITE.add("3");
    }

    /**
     * Runs before every list operation. A missing permission cancels the operation at once.
     * Otherwise the option is read so audit and unaudit can skip their selection check when the
     * batch-completed variable is set. Handlers cancel only on some branches; writeIn and
     * unWriteIn never call setCancel.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Long importTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("importTaskId");
        String creatorId = (String) this.getView().getFormShowParameter().getCustomParam("creator");
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        if(!checkHaveButtonPerm(opKey)){
            args.setCancel(true);
            return;
        }
        // Null when the operation carries the batchop_completed variable; only the audit and
        // unaudit branches look at it.
        OperateOption operateOption = this.batchOpCompleted(formOperate);

        switch (opKey){
            case DONOTHING_IMPORT:
                opeanImportStartPage();
                break;
            case DONOTHING_DATAPREDEAL:
                preDealData(importTaskId,args,Long.parseLong(creatorId));
                break;
            case DONOTHING_CHECK:
                checkData(importTaskId,args);
                break;
            // Delete is refused for a closed task, or while a verify record of this task is still
            // at status 1; a running task status alone does not block it.
            case "delete":
                String msg = ResManager.loadKDString("\u5f53\u524d\u5bfc\u5165\u4efb\u52a1\u6b63\u5728\u6267\u884c\u6821\u9a8c\uff0c\u65e0\u6cd5\u8fdb\u884c\u5220\u9664\u64cd\u4f5c\u3002",
                        "ImportTaskGuideOpereateBillList_9","swc-hsas-formplugin");
                if(checkTaskStatus(false,true)) {
                    args.setCancel(true);
                    break;
                }
                if(checkIsChecking(importTaskId,msg)){
                    args.setCancel(true);
                }
                break;
            case VIEW_VERIFYREPORT:
                // A closed task returns here without cancelling, so only the report form is
                // skipped.
                if(checkTaskStatus(false,true)) {
                    return;
                }
                openVerifyReportView();
                break;
            case AUDIT:
                    // Proceeds when the batch is already completed or when at least one selected
                    // row is at data status 3; otherwise the audit is cancelled.
                    if (operateOption == null || checkUpdateStatusData(getSelectedDataIdList(), "3")) {
                        break;
                    } 
                args.setCancel(true);
                break;
            case UNAUDIT:
                // Same rule as audit, with data status 4 as the required source status.
                if (operateOption == null || checkUpdateStatusData(getSelectedDataIdList(), "4")) {
                    break;
                }
                args.setCancel(true);
                break;
            case WRITEIN:
                writeIn(importTaskId);
                break;
            case UNWRITEIN:
                unWriteIn(importTaskId,getSelectedDataIdList());
                break;
            default:
                break;
        }
    }

    /**
     * After delete, the task status is updated through the one-argument ImportTaskUtils form, with
     * no explicit status, because rows were removed. After audit or unaudit, a success notice is
     * shown and the list is refreshed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        if("delete".equals(opKey)){
            Long importTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("importTaskId");
            ImportTaskUtils.updateImportTaskStatus(importTaskId);
        }else if(AUDIT.equals(opKey)){
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5ba1\u6838\u6210\u529f\u3002",
                    "ImportTaskGuideOpereateBillList_31","swc-hsas-formplugin"));
            this.getView().invokeOperation("refresh");
        }else if(UNAUDIT.equals(opKey)){
            this.getView().showSuccessNotification(ResManager.loadKDString("\u53cd\u5ba1\u6838\u6210\u529f\u3002",
                    "ImportTaskGuideOpereateBillList_32","swc-hsas-formplugin"));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 执行校验
     * @param importTaskId
     * @param args
     */
    private void checkData(Long importTaskId, BeforeDoOperationEventArgs args){
        // A running or closed task stops here with a message but without cancelling the operation;
        // a verify record still at status 1 cancels it.
        if(checkTaskStatus(true, true)){
            return;
        }
        String msg = ResManager.loadKDString("\u5f53\u524d\u5bfc\u5165\u4efb\u52a1\u6b63\u5728\u6267\u884c\u6821\u9a8c\uff0c\u65e0\u6cd5\u8fdb\u884c\u6267\u884c\u6821\u9a8c\u64cd\u4f5c\u3002",
                "ImportTaskGuideOpereateBillList_7","swc-hsas-formplugin");
        if(checkIsChecking(importTaskId,msg)){
            args.setCancel(true);
            return;
        }
        // Only rows at data status 1 or 2 are counted, and that count becomes the total for the
        // verify record, the background task and the progress page. A count of zero cancels with
        // an error.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask.id","=",importTaskId);
        filter.and("datastatus", "in", Arrays.asList("1", "2"));
        int count = helper.count(new QFilter[] {filter});
        if(count == 0 ){
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("\u6240\u6709\u6570\u636e\u7684\u6570\u636e\u72b6\u6001\u90fd\u4e0d\u662f\u5df2\u9884\u5904\u7406\u72b6\u6001\uff0c\u65e0\u6cd5\u8fdb\u884c\u6267\u884c\u6821\u9a8c\u3002",
                    "ImportTaskGuideOpereateBillList_6","swc-hsas-formplugin"));
            return;
        }
        Date startTime = new Date();
        String writeTaskType = (String) this.getView().getFormShowParameter().getCustomParam("writetasktype");
        // Saves a verify record of operation type 1 and sets the task status to 4. Status 4 is one
        // of the values that makes checkTaskStatus(true, …) refuse the next action.
        Long verifyRecordId = saveVerifyRecord(count,importTaskId,startTime, "1", "4");
        // The same verifyId and progressType values are later passed to openProgressPage for this
        // run.
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u6267\u884c\u6821\u9a8c-%s",
                "ImportTaskGuideOpereateBillList_3","swc-hsas-formplugin");
        String importTaskName = (String) this.getView().getFormShowParameter().getCustomParam("importTaskName");
        // The localized name has one %s, which is filled with the task name; Locale.ROOT keeps the
        // formatting independent of the user's locale.
        name = String.format(Locale.ROOT,name,importTaskName);
        params.put("importTaskId",importTaskId);
        params.put("verifyId",String.valueOf(verifyRecordId));
        params.put("totalCount",count);
        params.put("startTime", SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "4");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_importtaskguide_datacheck",
                name, true, this.getView().getPageId(),params);
        // The background task id is cached under a key built from the verify record id, so it can
        // be looked up from the verifyId alone.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        appCache.put("bgTaskId", bgTaskId);
        // The check runs in the hscs IImportTaskService.hisDataCheck, which receives the verify
        // record id, the task id and the write type; the progress page opens after this call
        // returns.
        SWCMServiceUtils.invokeSWCService("hscs","IImportTaskService","hisDataCheck",
                new Object[] {verifyRecordId,importTaskId,writeTaskType});
        String caption = ResManager.loadKDString("\u6570\u636e\u6821\u9a8c", "ImportTaskGuideOpereateBillList_18","swc-hsas-formplugin");
        openProgressPage(count,importTaskId,"4",CHECKPROGRESS,caption,verifyRecordId.toString());
    }

    /**
     * 是否存在执行中的校验记录，存在时提示 msg
     * @param importTaskId
     * @param msg
     * @return
     */
    private boolean checkIsChecking(Long importTaskId,String msg){
        // A verify record at status 1 marks a run in progress. saveVerifyRecord always creates
        // records at status 1, so each action started here blocks the next one until that record
        // leaves status 1. Returns true and shows msg as a tip in that case.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        QFilter filter = new QFilter("importtask","=",importTaskId);
        filter.and("status", "=", "1");
        int count = helper.count(new QFilter[] {filter});
        if(count>0){
            this.getView().showTipNotification(msg);
            return true;
        }
        return false;
    }

    /**
     * 保存校验记录并更新导入任务状态
     * @param totalCount
     * @param importTaskId
     * @param startTime
     * @param operationType
     * @param taskStatus
     */
    private Long saveVerifyRecord(int totalCount,Long importTaskId,Date startTime, String operationType, String taskStatus){
        // The id comes from DB.genLongId before saving, so it is known up front and can be
        // returned for cache keys and service parameters.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        DynamicObject obj = helper.generateEmptyDynamicObject();
        Long verifyRecordId = DB.genLongId("t_hsas_verifyrecord");
        obj.set("id",verifyRecordId);
        obj.set("reportnum", CalHelper.getReportNum());
        obj.set("importtask",importTaskId);
        obj.set("totalcount", totalCount);
        obj.set("starttime", startTime);
        obj.set("status", "1");
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("createtime",new Date());
        obj.set("modifier", RequestContext.get().getCurrUserId());
        obj.set("modifytime", new Date());
        obj.set("operationtype", operationType);
        // requiresNew commits the record and the task status in their own transaction, apart from
        // any surrounding one. On failure both are rolled back and a KDBizException carrying the
        // full stack trace is thrown, so callers stop before a background task is created.
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.saveOne(obj);
            ImportTaskUtils.updateImportTaskStatus(importTaskId, taskStatus);
        } catch (Exception e) {
            logger.error("save error,",e);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }finally {
            txHandle.close();
        }
        return verifyRecordId;
    }

    /**
     * 数据预处理
     * @param importTaskId
     * @param args
     * @param creatorId
     */
    private void preDealData(Long importTaskId,BeforeDoOperationEventArgs args,Long creatorId){
        // Same guards as checkData: a running or closed task returns without cancelling, and a
        // pending verify record cancels.
        if(checkTaskStatus(true, true)){
            return;
        }
        String msg = ResManager.loadKDString("\u5f53\u524d\u5bfc\u5165\u4efb\u52a1\u6b63\u5728\u6267\u884c\u6821\u9a8c\uff0c\u65e0\u6cd5\u8fdb\u884c\u6570\u636e\u9884\u5904\u7406\u3002",
                "ImportTaskGuideOpereateBillList_8","swc-hsas-formplugin");
        if(checkIsChecking(importTaskId,msg)){
            args.setCancel(true);
            return;
        }
        // Collects the ids of rows at data status 0, ordered by payroll group, scene, period type
        // name and period name descending; the chunks below keep that order.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        String fields = "id";
        QFilter filter = new QFilter("importtask","=",importTaskId);
        filter.and("datastatus", "=", "0");
        String order = "payrollgroup,payrollscene,periodtypename,periodname desc";
        DynamicObjectCollection result  = helper.queryOriginalCollection(fields,new QFilter[] {filter},order);
        if(result.size() == 0 ){
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("\u6240\u6709\u6570\u636e\u7684\u6570\u636e\u72b6\u6001\u90fd\u4e0d\u662f\u5df2\u5bfc\u5165\u72b6\u6001\uff0c\u65e0\u6cd5\u8fdb\u884c\u6570\u636e\u9884\u5904\u7406\u3002",
                    "ImportTaskGuideOpereateBillList_0","swc-hsas-formplugin"));
            return;
        }
        helper.setEntityName("hbss_empgroup");
        // Reads the default employee group by ImportTaskConstants.DEFAULT_EMPGROUPID; its name is
        // handed to every DataPreDealTask.
        DynamicObject empObj = helper.queryOriginalOne("id,name", ImportTaskConstants.DEFAULT_EMPGROUPID);
        String writeTaskType = (String) this.getView().getFormShowParameter().getCustomParam("writetasktype");
        List<Long> idList = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Saves a verify record of operation type 0 and moves the task to status 3, which
        // checkTaskStatus treats as running.
        Long verifyRecordId = saveVerifyRecord(result.size(),importTaskId,new Date(), "0", "3");
        ImportTaskUtils.updateImportTaskStatus(importTaskId, "3");

        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u6570\u636e\u9884\u5904\u7406-%s",
                "ImportTaskGuideOpereateBillList_4","swc-hsas-formplugin");
        String importTaskName = (String) this.getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT,name,importTaskName);
        params.put("importTaskId",importTaskId);
        params.put("verifyId",String.valueOf(verifyRecordId));
        params.put("totalCount",result.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "3");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_importtaskguide_predeal",
                name, true, this.getView().getPageId(),params);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        appCache.put("bgTaskId", bgTaskId);

        // Ids are split into lists of at most 1000 through SWCListUtils.split, and each list is
        // submitted as its own DataPreDealTask on the history-data thread pool. The current
        // RequestContext, creator, verify record id and write type go with each task.
        List<List<Long>> splitIdList = SWCListUtils.split(idList, 1000);
        for (List<Long> tempIdList : splitIdList){
            SWCThreadPoolFactory.getHisdataIntegrateThreadpool().submit(new DataPreDealTask(tempIdList, creatorId, RequestContext.get(),importTaskId,verifyRecordId,writeTaskType,empObj.getString("name")) );
        }
        String caption = ResManager.loadKDString("\u6570\u636e\u9884\u5904\u7406\u770b\u677f", "ImportTaskGuideOpereateBillList_17","swc-hsas-formplugin");
        // The progress page opens right after the tasks are submitted.
        openProgressPage(result.size(),importTaskId,"3",DATAPREDEAL,caption,String.valueOf(verifyRecordId));
    }

    /**
     * Refuses only a closed task. It then opens the import form modally and forwards the list's
     * task name, template, task id, write type and org; the form's return data is handled in
     * closedCallBack under IMPORTDATA.
     */
    private void opeanImportStartPage(){
        if(checkTaskStatus(false, true)){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(false);
        formShowParameter.setFormId("hsas_taskguideimport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("importTaskName",this.getView().getFormShowParameter().getCustomParam("importTaskName"));
        formShowParameter.setCustomParam("migrationtplId",this.getView().getFormShowParameter().getCustomParam("migrationtplId"));
        formShowParameter.setCustomParam("importTaskId",this.getView().getFormShowParameter().getCustomParam("importTaskId"));
        formShowParameter.setCustomParam("writetasktype",this.getView().getFormShowParameter().getCustomParam("writetasktype"));
        formShowParameter.setCustomParam("orgId", this.getView().getFormShowParameter().getCustomParam("orgId"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Maps each guarded operation key to a permission item on hsas_importtask under a single app
     * id and asks SWCPermissionServiceHelper.hasPerm. A missing permission shows an error and
     * returns false. Keys not listed here, such as refresh, always pass.
     */
    private boolean checkHaveButtonPerm(String operateKey){
        boolean flag = true;
        switch (operateKey){
            case DONOTHING_IMPORT:
                if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "2PAWH9DYXXLZ")){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u201d\u7684\u201c\u5bfc\u5165\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                            "ImportTaskGuideOpereateBillList_1","swc-hsas-formplugin"));
                    flag = false;
                }
                break;
            case "delete":
                if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "4715e1f1000000ac")){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u201d\u7684\u201c\u5220\u9664\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                            "ImportTaskGuideOpereateBillList_2","swc-hsas-formplugin"));
                    flag = false;
                }
                break;
            case DONOTHING_DATAPREDEAL:
                if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "2PAWI4KR1R18")){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u201d\u7684\u201c\u6570\u636e\u9884\u5904\u7406\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "ImportTaskGuideOpereateBillList_21","swc-hsas-formplugin"));
                    flag = false;
                }
                break;
            case DONOTHING_CHECK:
                if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "2PAWOQ7PIDRD")){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u201d\u7684\u201c\u6267\u884c\u6821\u9a8c\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "ImportTaskGuideOpereateBillList_22","swc-hsas-formplugin"));
                    flag = false;
                }
                break;
            case VIEW_VERIFYREPORT:
                if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "2PAWR=M+=PVS")){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u201d\u7684\u201c\u67e5\u770b\u62a5\u544a\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "ImportTaskGuideOpereateBillList_23","swc-hsas-formplugin"));
                    flag = false;
                }
                break;
            case WRITEIN:
                if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "2PAWPH3B1PUM")){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u201d\u7684\u201c\u5199\u5165\u5386\u53f2\u6570\u636e\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "ImportTaskGuideOpereateBillList_24","swc-hsas-formplugin"));
                    flag = false;
                }
                break;
            case UNWRITEIN:
                if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "2PAWQHQVKI08")){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u201d\u7684\u201c\u53cd\u5199\u5165\u5386\u53f2\u6570\u636e\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "ImportTaskGuideOpereateBillList_25","swc-hsas-formplugin"));
                    flag = false;
                }
                break;
            case AUDIT:
                if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "47162f66000000ac")){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u201d\u7684\u201c\u5ba1\u6838\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "ImportTaskGuideOpereateBillList_26","swc-hsas-formplugin"));
                    flag = false;
                }
                break;
            case UNAUDIT:
                if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "47165e8e000000ac")){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u201d\u7684\u201c\u53cd\u5ba1\u6838\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "ImportTaskGuideOpereateBillList_27","swc-hsas-formplugin"));
                    flag = false;
                }
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * The import form returns a map with isOk, totalCount, importTaskId and cacheKey. On success a
     * progress page of type 22 opens with cacheKey as its verifyId, since this plugin saves no
     * verify record for imports. Every other callback id only refreshes the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if(IMPORTDATA.equals(actionId)){
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if(returnData == null){
                return;
            }
            if((Boolean) returnData.get("isOk")){
                int totalCount = Integer.parseInt(returnData.get("totalCount").toString());
                Long importTaskId = (Long) returnData.get("importTaskId");
                String cacheKey = (String) returnData.get("cacheKey");
                String caption = ResManager.loadKDString("\u5bfc\u5165\u770b\u677f", "ImportTaskGuideOpereateBillList_33","swc-hsas-formplugin");
                openProgressPage(totalCount,importTaskId,"22",IMPORTINGDATA,caption,cacheKey);
            }
        }else if(IMPORTINGDATA.equals(actionId)){
            this.getView().invokeOperation("refresh");
        }else if(CHECKPROGRESS.equals(actionId) || DATAPREDEAL.equals(actionId)){
            this.getView().invokeOperation("refresh");
        }else if(WRITEIN.equals(actionId)){
            this.getView().invokeOperation("refresh");
        }else if(UNWRITEIN.equals(actionId)){
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Opens the verify-record list in a new main tab, filtered to this task and sorted newest
     * start time first.
     */
    private void openVerifyReportView(){
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_list");
        show.setBillFormId("hsas_verifyrecord");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Long importTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("importTaskId");
        show.setCustomParam("importTaskId",importTaskId);
        QFilter filter = new QFilter("importtask.id","=",importTaskId);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        // 按当前页签过滤操作类型
        String tabKey = (String) getView().getFormShowParameter().getCustomParam("tabKey");
        QFilter operationTypeFilter = null;
        // A tabKey of dealandcheck keeps operation types 0 and 1, and approveandwrite keeps 2 and
        // 3; any other value adds no type filter.
        switch (tabKey) {
            case "dealandcheck":
                operationTypeFilter = new QFilter("operationtype", "in",
                        OPERATIONTYPE_SET_DEALANDCHECK);
                break;
            case "approveandwrite":
                operationTypeFilter = new QFilter("operationtype", "in",
                        OPERATIONTYPE_SET_APPROVEANDWRITE);
                break;
            default:
                break;
        }
        if (operationTypeFilter != null) {
            filters.add(operationTypeFilter);
        }
        
        show.setListFilterParameter(new ListFilterParameter(filters,"starttime desc"));
        // The page id joins the current page id and the task id, so the report tab has a fixed id
        // for each list page and task.
        show.setPageId(this.getView().getPageId()+"_"+importTaskId);
        this.getView().showForm(show);
    }

    /**
     * Casts the view to ListView and each selected row's primary key to Long.
     */
    private List<Long> getSelectedDataIdList(){
        ListSelectedRowCollection listSelectedData = ((ListView) this.getView()).getSelectedRows();
        List<Long> selectedIdList = listSelectedData.stream().map(
                selectData -> (Long)selectData.getPrimaryKeyValue()).collect(Collectors.toList());
        return selectedIdList;
    }

    /**
     * Returns true only when the task is neither running nor closed, something is selected, and at
     * least one selected row has fromStatus. For example, selecting three rows of which one is at
     * status 3 lets audit proceed.
     */
    private boolean checkUpdateStatusData(List<Long> selectedDataIdList, String fromStatus){
        if(checkTaskStatus(true, true)){
            return false;
        }
        if(CollectionUtils.isEmpty(selectedDataIdList)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                    "ImportTaskGuideOpereateBillList_10","swc-hsas-formplugin"));
            return false;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("id","in", selectedDataIdList);
        filter.and(new QFilter("datastatus","=",fromStatus));

        boolean checkResult = helper.count(new QFilter[] {filter}) > 0;
        if(!checkResult){
            // Only fromStatus 4 (unaudit) and 3 (audit) have a message; any other value returns
            // false silently.
            if (SWCStringUtils.equals(fromStatus, "4")) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4ec5\u80fd\u53cd\u5ba1\u6838\u6570\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838\u7684\u6570\u636e\u3002",
                        "ImportTaskGuideOpereateBillList_28","swc-hsas-formplugin"));
            }else if(SWCStringUtils.equals(fromStatus, "3")) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4ec5\u80fd\u5ba1\u6838\u6570\u636e\u72b6\u6001\u4e3a\u6821\u9a8c\u6210\u529f\u7684\u6570\u636e\u3002",
                        "ImportTaskGuideOpereateBillList_29","swc-hsas-formplugin"));
            }
        }
        return checkResult;
    }

    /**
     * Every staged row of the task must be at data status 4 or 5, and any other status aborts with
     * an error before anything is saved. For example, statuses 4, 5, 4 give two ids to write;
     * statuses 4, 2 write nothing.
     */
    private void writeIn(Long importTaskId){
        if(checkTaskStatus(true, true)){
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask","=",importTaskId);
        DynamicObjectCollection temporaryDatas = helper.queryOriginalCollection("id,datastatus", new QFilter[] {filter});

        if(CollectionUtils.isEmpty(temporaryDatas)){
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u6570\u636e\u3002",
                    "ImportTaskGuideOpereateBillList_30","swc-hsas-formplugin"));
            return;
        }

        List<Long> effectiveIdList = new ArrayList<>(temporaryDatas.size());
        for(DynamicObject temporaryData : temporaryDatas){
            String dataStatus = temporaryData.getString("datastatus");

            if(SWCStringUtils.equals("4", dataStatus)){
                // 已审核的数据参与写入，已写入的数据跳过
                effectiveIdList.add(temporaryData.getLong("id"));
                continue;
            }

            if(!SWCStringUtils.equals(dataStatus, "5")){
                this.getView().showErrorNotification(ResManager.loadKDString("\u5bfc\u5165\u8bb0\u5f55\u7684\u6570\u636e\u72b6\u6001\u5747\u4e3a\u201c\u5df2\u5ba1\u6838\u201d\u624d\u53ef\u8fdb\u884c\u5199\u5165\u3002",
                        "ImportTaskGuideOpereateBillList_11","swc-hsas-formplugin"));
                return;
            }
        }
        // If every row is already at 5, the list is empty and the method ends here with a tip.
        if(CollectionUtils.isEmpty(effectiveIdList)){
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u6570\u636e\u3002",
                    "ImportTaskGuideOpereateBillList_30","swc-hsas-formplugin"));
            return;
        }

        Date startTime = new Date();
        // Saves a verify record of operation type 2 and moves the task to status 5; this runs
        // before the transaction below opens.
        Long verifyRecordId = saveVerifyRecord(effectiveIdList.size(), importTaskId, startTime, "2", "5");
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u5199\u5165-%s",
                "ImportTaskGuideOpereateBillList_5","swc-hsas-formplugin");
        String importTaskName = (String) this.getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT,name,importTaskName);
        params.put("importTaskId",importTaskId);
        params.put("verifyId",String.valueOf(verifyRecordId));
        params.put("totalCount",effectiveIdList.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "5");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_importtaskguide_write",
                name, true, this.getView().getPageId(),params);
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        bgAppCache.put("bgTaskId", bgTaskId);

        boolean isFail =false;
        // The task status update, cache seeding and service call share one new transaction. If the
        // call throws, the status update is rolled back, the verify record saved earlier is
        // removed and the task status is recalculated from its data.
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.setEntityName("hsas_importtask");
            DynamicObject importTask = helper.queryOne("id,taskstatus,modifytime,modifier",
                    new QFilter[]{new QFilter("id", "=", importTaskId)});
            importTask.set("modifytime",startTime);
            importTask.set("modifier", RequestContext.get().getCurrUserId());
            importTask.set("taskstatus", "5");
            helper.updateOne(importTask);

            // Seeds progress entries under a key built from the task id: the total, zero failure
            // and success counts, and isCancel false.
            ISWCAppCache appCache = SWCAppCache.get(MessageFormat.format("dataWriteIn_progress_{0}",importTaskId));
            appCache.put("totalCount", effectiveIdList.size());
            appCache.put("failCount", 0);
            appCache.put("successCount", 0);
            appCache.put("isCancel", false);
            SWCMServiceUtils.invokeSWCService("hscs","IImportTaskService","writeIn", new Object[] {importTaskId,verifyRecordId});
        } catch (Exception exception) {
            logger.error("调用写入服务失败：",exception);
            txHandle.markRollback();
            this.getView().showErrorNotification(ResManager.loadKDString("调用微服务失败，请联系相关人员处理。",
                    "ImportTaskGuideOpereateBillList_12","swc-hsas-formplugin"));
            isFail = true;
        }finally {
            txHandle.close();
        }
        // Runs after the transaction has closed. The verify record was committed by its own
        // requiresNew transaction in saveVerifyRecord, so the rollback does not remove it and it
        // is deleted explicitly here.
        if(isFail){
            new SWCDataServiceHelper("hsas_verifyrecord").deleteOne(verifyRecordId);
            ImportTaskUtils.updateImportTaskStatus(importTaskId);
        }
        // The progress page opens only when the service call did not throw.
        if(!isFail){
            String caption = ResManager.loadKDString("写入看板", "ImportTaskGuideOpereateBillList_19","swc-hsas-formplugin");
            openProgressPage(effectiveIdList.size(),importTaskId,"5",WRITEIN,caption,String.valueOf(verifyRecordId));
        }
    }

    /**
     * Works only on the selected rows of this task at data status 5; if none match, it returns
     * without a message.
     */
    private void unWriteIn(Long importTaskId, List<Long> selectedDataIdList){
        if(checkTaskStatus(true, true)){
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask","=",importTaskId);
        filter.and(new QFilter("id","in", selectedDataIdList));
        filter.and("datastatus", "=", "5");
        DynamicObjectCollection temporaryDatas = helper.queryOriginalCollection("id,datastatus,caltask.id",
                new QFilter[] {filter});
        if(CollectionUtils.isEmpty(temporaryDatas)){
            return;
        }

        // 记录反写前的任务状态
        helper.setEntityName("hsas_importtask");
        DynamicObject importTask = helper.queryOriginalOne("taskstatus",
                new QFilter[]{new QFilter("id", "=", importTaskId)});
        // The status is read before saveVerifyRecord switches it to 6, so the cached preTaskStatus
        // holds the status from before this run.
        String preTaskStatus = importTask.getString("taskstatus");

        Date startTime = new Date();
        // Saves a verify record of operation type 3 and moves the task to status 6.
        Long verifyRecordId = saveVerifyRecord(temporaryDatas.size(), importTaskId, startTime, "3", "6");
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1\u53cd\u5199\u5165-%s",
                "ImportTaskGuideOpereateBillList_34","swc-hsas-formplugin");
        String importTaskName = (String) this.getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT,name,importTaskName);
        params.put("importTaskId",importTaskId);
        params.put("verifyId",String.valueOf(verifyRecordId));
        params.put("totalCount",temporaryDatas.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "6");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_importtaskguide_unwrite",
                name, true, this.getView().getPageId(),params);
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        bgAppCache.put("bgTaskId", bgTaskId);

        boolean isFail =false;
        // No transaction wraps this block. On any exception, including one from the service call,
        // the task status is set to 1, the verify record is kept, and no progress page opens.
        try {
            ISWCAppCache appCache = SWCAppCache.get(MessageFormat.format("dataUnWriteIn_progress_{0}",importTaskId));
            appCache.put("totalCount", temporaryDatas.size());
            appCache.put("isCancel", false);
            appCache.put("failCount", 0);
            appCache.put("successCount", 0);
            appCache.put("preTaskStatus",preTaskStatus);
            // cacheUnWriteParam logs and swallows its own errors, so a failure there does not stop
            // the service call.
            cacheUnWriteParam(appCache, verifyRecordId, temporaryDatas);
            SWCMServiceUtils.invokeSWCService("hscs","IImportTaskService","unWriteIn", new Object[] {importTaskId,verifyRecordId});
        } catch (Exception exception) {
            logger.error("调用反写服务失败：",exception);
            this.getView().showErrorNotification(ResManager.loadKDString("调用微服务失败，请联系相关人员处理。",
                    "ImportTaskGuideOpereateBillList_12","swc-hsas-formplugin"));
            isFail = true;
            ImportTaskUtils.updateImportTaskStatus(importTaskId, "1");
        }
        if(!isFail){
            String caption = ResManager.loadKDString("反写入看板", "ImportTaskGuideOpereateBillList_20","swc-hsas-formplugin");
            openProgressPage(temporaryDatas.size(),importTaskId,"6",UNWRITEIN,caption,String.valueOf(verifyRecordId));
        }
    }

    /**
     * 缓存反写时所需要的数据，按核算任务分批存放临时表数据id
     * @param appCache 缓存
     * @param verifyRecordId 校验记录id
     * @param temporaryDatas  临时表数据集合
     */
    private void cacheUnWriteParam(ISWCAppCache appCache, Long verifyRecordId, DynamicObjectCollection temporaryDatas){
        // Groups the temporary ids by calculation task id (caltask.id), keeping the query order
        // within each group.
        Map<Long, List<Long>> temporaryIdListMap = new HashMap<>(16);
        Set<Long> calTaskIdSet = new HashSet<>(16);
        List<Long> temporaryIdList;
        for(DynamicObject temporaryData : temporaryDatas){
            Long calTaskId = temporaryData.getLong("caltask.id");
            calTaskIdSet.add(calTaskId);
            Long temporaryId = temporaryData.getLong("id");
            temporaryIdList = temporaryIdListMap.computeIfAbsent(calTaskId, (key) -> new ArrayList<>(10));
            temporaryIdList.add(temporaryId);
        }
        try {
            // Stores the set of calculation task ids as JSON under the key for this verify record.
            appCache.put(MessageFormat.format(UNWRITE_PARAM_CALTASK, String.valueOf(verifyRecordId)),
                    JSONUtils.toString(calTaskIdSet));

            List<Integer> batchIndexList;
            int startIndex;
            int endIndex;
            List<Long> partIdList;
            int batchCount;
            // batchIndex keeps counting across all calculation tasks, so each chunk key is unique
            // within one verify record. With task A in 3 chunks and task B in 1, A gets 0, 1, 2
            // and B gets 3, in the HashMap's iteration order.
            int batchIndex = 0;
            for (Map.Entry<Long, List<Long>> entry : temporaryIdListMap.entrySet()){
                Long calTaskId = entry.getKey();
                temporaryIdList = entry.getValue();

                if(CollectionUtils.isEmpty(temporaryIdList)){
                    continue;
                }
                // Chunks hold 10000 ids each. batchCount is size/10000+1 and the end index is
                // clamped to the size. For 25000 ids, batchCount is 3 and the chunks cover 0–9999,
                // 10000–19999 and 20000–24999.
                batchCount = temporaryIdList.size()/10000+1;
                batchIndexList = new ArrayList<>(batchCount);
                for(int index = 0; index < batchCount; index++){
                    startIndex = index*10000;
                    endIndex = startIndex+10000;
                    if(endIndex > temporaryIdList.size()){
                        endIndex = temporaryIdList.size();
                    }
                    partIdList = temporaryIdList.subList(startIndex, endIndex);

                    batchIndexList.add(batchIndex);
                    appCache.put(MessageFormat.format(UNWRITE_PARAM_TEMPORARYID,String.valueOf(verifyRecordId),String.valueOf(batchIndex)),
                            JSONUtils.toString(partIdList));
                    batchIndex++;
                }
                // For each calculation task, the list of its chunk indexes is stored, so its id
                // chunks can be found from the verify record id and the task id.
                appCache.put(MessageFormat.format(UNWRITE_PARAM_TEMPORARY_BATCH,String.valueOf(verifyRecordId),String.valueOf(calTaskId)),
                        JSONUtils.toString(batchIndexList));
            }
        }catch (Exception exception){
           logger.error("缓存反写参数信息失败",exception);
        }
    }

    /**
     * Opens the shared modal progress form with the run's total, task id, verifyId, the current
     * time and progressType as custom parameters; callers use progressType 3, 4, 5, 6 and 22.
     * closeCalBackId decides which closedCallBack branch runs when the form closes.
     */
    private void openProgressPage(int totalCount,Long importTaskId,String progressType,String closeCalBackId,String caption,String verifyId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_datacheckprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("importTaskId",importTaskId);
        formShowParameter.setCustomParam("totalCount",totalCount);
        formShowParameter.setCustomParam("verifyId",verifyId);
        formShowParameter.setCustomParam("startTime",SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        formShowParameter.setCustomParam("progressType",progressType);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closeCalBackId));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 校验单据任务状态
     * @param checkIsRunning 校验是否正在执行中
     * @param checkIsClosed 校验是否已经关闭
     * @return  true 为满足校验条件
     */
    private boolean checkTaskStatus(boolean checkIsRunning,boolean checkIsClosed){
        // Reads taskstatus fresh from the database on each call. With checkIsRunning, statuses 3,
        // 4, 5, 6 and 9 return true with a tip; statuses 3 to 6 are exactly the ones the actions
        // here set through saveVerifyRecord. With checkIsClosed, status 7 or 8 returns true with
        // an error, and the running check is applied first.
        Long importTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("importTaskId");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject importTask = helper.queryOriginalOne( "id,taskstatus",
                new QFilter[]{new QFilter("id", "=", importTaskId)});
        String taskStatus = importTask.getString("taskstatus");
        String msg = null;

        if(checkIsRunning){
            if(SWCStringUtils.equals(taskStatus,"4")){
                msg = ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u540e\u53f0\u6267\u884c\u6821\u9a8c\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                        "ImportTaskGuideOpereateBillList_13","swc-hsas-formplugin");
            }else if(SWCStringUtils.equals(taskStatus,"3")){
                msg = ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u540e\u53f0\u6267\u884c\u9884\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                        "ImportTaskGuideOpereateBillList_14","swc-hsas-formplugin");
            }else if(SWCStringUtils.equals(taskStatus,"6")){
                msg = ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u540e\u53f0\u6267\u884c\u53cd\u5199\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                        "ImportTaskGuideOpereateBillList_15","swc-hsas-formplugin");
            }else if(SWCStringUtils.equals(taskStatus,"5")){
                msg = ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u540e\u53f0\u6267\u884c\u5199\u5165\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                        "ImportTaskGuideOpereateBillList_16","swc-hsas-formplugin");
            }else if(SWCStringUtils.equals(taskStatus,"9")){
                msg = ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u540e\u53f0\u6267\u884c\u6e05\u9664\u4e2d\u95f4\u8868\u6570\u636e\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                        "ImportTaskGuideOpereateBillList_36","swc-hsas-formplugin");
            }
            if(msg != null){
                this.getView().showTipNotification(msg);
                return true;
            }
        }
        if(checkIsClosed){
            if(SWCStringUtils.equals(taskStatus,"7") || SWCStringUtils.equals(taskStatus,"8") ){
                msg = ResManager.loadKDString("\u4efb\u52a1\u5df2\u5173\u95ed\uff0c\u65e0\u6cd5\u64cd\u4f5c\u3002",
                        "ImportTaskGuideOpereateBillList_35","swc-hsas-formplugin");
                this.getView().showErrorNotification(msg);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the option holds a batchop_completed variable, logging it, and otherwise
     * returns the option itself; beforeDoOperation uses null to skip the audit and unaudit
     * selection checks.
     */
    private OperateOption batchOpCompleted(FormOperate formOperate){
        OperateOption option = formOperate.getOption();
        if(option.tryGetVariableValue("batchop_completed", new RefObject<>())){
            logger.info("operate batch execute completed");
            return null;
        }
        return option;
    }
}
