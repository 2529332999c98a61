/*
 * Handles result-cover operations on the payroll-calculation person list: item conversion followed
 * by result cover, proration cover, spreadsheet import for either cover type, and views of import
 * logs, change logs and covered data. beforeDoOperation dispatches on calPersonOperationEnum to a
 * check-and-open method. That method validates the task and persons, may take a task operation
 * lock, and caches prepared data in the app cache "calResultCover_<taskId>" under keys suffixed
 * with this page's id. It then opens a dialog. closedCallBack routes dialog results back, either
 * to the next step or to lock release and cache cleanup. For imports, doImport parses the file and
 * creates the log synchronously, then hands row processing to a thread pool while a progress
 * dialog polls the shared progress map.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportLogHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

/**
 * @Description 核算人员列表-计算结果覆盖相关操作：结果覆盖、分段结果覆盖、导入、查看导入数据、查看修改日志、查看覆盖数据
 */
public class CalPersonResultCoverOperateList extends AbstractCalPersonList {
    // 初始化log
    private static final Log logger = LogFactory.getLog(CalPersonResultCoverOperateList.class);
    /**
     * 参数：薪酬项目转换弹窗的打开类型
     */
    private static final String SALARYITEM_COVER_OPEN_TYPE = "openType";
    /**
     * 参数：导入页弹窗的actionId
     */
    private static final String IMPORTDATA = "importData";
    /**
     * 参数：导入中弹窗的actionId
     */
    private static final String IMPORTINGDATA = "importingData";
    private static final int fixHeadHeight = 8;

    /**
     * readExcelData sends every row whose row number is at most this value to the header list and
     * each later row to the data list. importData later reads header entry index 2 as the column
     * row when it writes the error file.
     */
    private static final int FIX_ROWS = 2;
    /**
     * Cap on the number of valid persons for result cover, checked only when warnings are on. For
     * example, 20000 valid persons pass, while 20001 produce a tip and stop the operation.
     */
    private static final int PERSON_SIZE = 20000;

    /**
     * 操作key放入操作集合
     *
     * @return
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Seven operations are handled here. Each one has a branch in beforeDoOperation, and
        // operationMutex and isSelectData classify each of them.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CAL_RESULT_COVER);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_IMPORT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEW_IMPORT_DATA);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEW_OP_LOG);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEW_COVER_DATA);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_PRORATION_COVER);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_IMPORT_PRORATION);
        return calPersonOperationEnums;
    }

    /**
     * 根据操作类型判断是否需要操作互斥
     * @return
     */
    @Override
    protected boolean operationMutex() {
        // The two cover operations and the two import operations need mutual exclusion on the
        // task. The three view operations do not.
        switch (calPersonOperationEnum) {
            case OP_CAL_RESULT_COVER:
            case OP_IMPORT:
            case OP_PRORATION_COVER:
            case OP_IMPORT_PRORATION:
                return true;
            default:
                return false;
        }
    }


    /**
     * 根据操作类型判断需不需要选择核算人员
     *
     * @return
     */
    @Override
    protected boolean isSelectData() {
        // Imports and views work on the whole task and need no selected persons. Result cover and
        // proration cover fall to the default and require a selection.
        boolean flag = true;
        switch (calPersonOperationEnum) {
            case OP_IMPORT:
            case OP_IMPORT_PRORATION:
            case OP_VIEW_IMPORT_DATA:
            case OP_VIEW_OP_LOG:
            case OP_VIEW_COVER_DATA:
                flag = false;
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * 弹窗返回
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The base handling runs first. The branches below then pick the follow-up by the actionId
        // given when each dialog was opened.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The salary-item conversion dialog closed. openCoverView decides whether to continue to
        // the cover list or clean up.
        if ("hsas_coversalaryitem".equals(actionId)) {
            //转换后结果
            openCoverView(event);
        } else if ("hsas_calresultcoverlist".equals(actionId)
                || IMPORTINGDATA.equals(actionId)) {
            // Closing the cover list or the import progress dialog ends the operation. The list is
            // refreshed to show new results, the distributed lock is released, and the per-page
            // cached person data is removed so that a later operation rebuilds it.
            getView().invokeOperation("refresh");
            releaseDistributedLock();
            cleanCachePersonData();
        } else if (IMPORTDATA.equals(actionId)) {
            //导入
            openImportProcessView(event);
        }
    }

    /**
     * 操作执行前对核算人员的校验
     *
     * @param args
     * @param calPayRollTask
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // 缓存当前页面的pageId
        this.cachePageId();
        // Each check-and-open branch sets the task's cancel state to Confirm only after its checks
        // pass and its dialog is opened. Failure paths either leave it unchanged or set it to
        // Cancel.
        switch (calPersonOperationEnum) {
            case OP_CAL_RESULT_COVER:
                //检测人员的等符合条件后打开结果转换界面
                checkAndOpenItemTransView(calPayRollTask);
                break;
            case OP_IMPORT:
                //检测人员符合，打开导入界面
                checkAndOpenImportView(calPayRollTask);
                break;
            //检测人员符合，打开分段结果覆盖界面
            case OP_PRORATION_COVER:
                checkAndOpenCoverView(calPayRollTask);
                break;
            //检测人员符合，打开分段结果导入界面
            case OP_IMPORT_PRORATION:
                checkAndOpenProrationImportView(calPayRollTask);
                break;
            case OP_VIEW_IMPORT_DATA:
                openViewImportDataList();
                break;
            case OP_VIEW_OP_LOG:
                openViewOpLogList();
                break;
            case OP_VIEW_COVER_DATA:
                openViewCoverDataList();
                break;
            default:
                break;
        }
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        // After the base release, the per-page cache entries for this task are dropped, so data
        // keyed by a closed page does not linger in the shared app cache.
        super.pageRelease(eventObject);
        cleanCachePersonData();
    }

    /**
     * Proration import takes the task lock under the OP_IMPORT key, the same key the plain-import
     * close path releases. If an import is already running or the task is busy, the lock just
     * taken is released. coverType "1" marks the import page as proration import.
     */
    private void checkAndOpenProrationImportView(CalPayRollTask calPayRollTask) {
        if (checkLock(calPayRollTask.getCalPayRollTaskId(), CalPersonOperationEnum.OP_IMPORT)) {
            return;
        }
        if (checkImporting(calPayRollTask)) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), CalPersonOperationEnum.OP_IMPORT.getOperationKey());
            return;
        }
        checkAndCachePersonIdForImport(calPayRollTask);
        openImportPage("1");
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
    }

    /**
     * Plain result-cover import only checks for running calculations and unfinished imports before
     * caching persons. coverType "2" marks the import page as result-cover import.
     */
    private void checkAndOpenImportView(CalPayRollTask calPayRollTask) {
        if (checkImporting(calPayRollTask)) {
            return;
        }
        checkAndCachePersonIdForImport(calPayRollTask);
        openImportPage("2");
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
    }

    /**
     * Locks the task under the result-cover key before building proration data. The lock is
     * released when the check fails or throws, so a refused attempt does not block later
     * operations. Cover type "1" opens the cover list in proration mode.
     */
    private void checkAndOpenCoverView(CalPayRollTask calPayRollTask) {
        if (checkLock(calPayRollTask.getCalPayRollTaskId(), CalPersonOperationEnum.OP_CAL_RESULT_COVER)) {
            return;
        }
        try {
            boolean check = checkAndCacheProrationData(calPayRollTask, true, false);
            if (check) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                openCaLResultCoverView("1");
            } else {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            }
        } catch (Exception exception) {
            logger.error("proration cover error", exception);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
        }
    }

    /**
     * The conversion cache is cleared first so that the dialog does not show item mappings, index
     * or search text from an earlier attempt on this page. Persons are then checked with warnings
     * on and without select-all.
     */
    private void checkAndOpenItemTransView(CalPayRollTask calPayRollTask){
        // 1. 清除转换前缓存
        cleanCache();
        // 2. 检查人员并且缓存数据
        boolean flag = checkCalStatusAndCacheData(calPayRollTask, true, false);
        // 3. 校验完成后，打开转换弹窗
        if (flag) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
            openSalaryItemTransView(calPayRollTask,"1");
        }
    }

    /**
     * The import page returns null when the user closes it without confirming. In that case the
     * cached person ids are removed and both the distributed lock and the OP_IMPORT task lock are
     * released. On confirm, doImport returns the parsed row count, which becomes the progress
     * dialog's total.
     */
    private void openImportProcessView(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (event.getReturnData() != null) {
            if ((Boolean) returnData.get("isOk")) {
                String coverType = String.valueOf(returnData.get("coverType"));
                String url = String.valueOf(returnData.get("url"));
                String fullPath = String.valueOf(returnData.get("fullPath"));
                int total = doImport(coverType, url, fullPath, this.getCalTaskId(), getView().getPageId());
                // 打开导入进度界面
                openImportingView(total,coverType);
            }
        } else {
            // 导入页关闭按钮
            cleanCachePersonData();
            releaseDistributedLock();
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getCalTaskId()), CalPersonOperationEnum.OP_IMPORT.getOperationKey());
        }
    }

    /**
     * openSalaryItemTransView always passes openType "1", so a confirmed conversion continues to
     * the cover list with type "2", which is plain result cover. A null return means the dialog
     * was closed, so the lock and cached persons are dropped.
     */
    private void openCoverView(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (event.getReturnData() != null) {
            if ((Boolean) returnData.get("isOk") && SWCStringUtils.equals("1", returnData.get(SALARYITEM_COVER_OPEN_TYPE).toString())) {
                openCaLResultCoverView("2");
            }
        } else {
            // 点击关闭谈框
            releaseDistributedLock();
            cleanCachePersonData();
        }
    }

    /**
     * 执行导入
     *
     * @param coverType
     * @param url
     * @param fullPath
     * @param taskId
     * @param pageId
     * @return
     */
    public int doImport(String coverType, String url, String fullPath, Long taskId, String pageId) {
        // Runs on the request thread up to the hand-off. It parses the file, creates the import
        // log, seeds the progress map and reads descriptive info and precision, then queues the
        // row processing and returns at once. The caller therefore gets the total before any row
        // has been imported.
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);
        // 任务名称：计算结果覆盖导入
        String billFormName = ResManager.loadKDString("计算结果覆盖导入", "CalPersonResultCoverOperateList_5", "swc-hsas-formplugin", new Object[0]);
        // 判断个税申报开关
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        // 解析文件
        long st = System.currentTimeMillis();
        logger.info("CalPersonResultCoverOperateList.readExcelData begin");
        this.readExcelData(url, dataHead, dataRow);
        // 创建导入日志，并初始化导入进度
        Object logId = HSASCalTableImportLogHelper.create(getCacheKey("hsas_calperson", pageId), billFormName, taskId, coverType, dataRow.size());
        String cacheKey;
        // coverType "2" keeps progress under the result-cover key and any other value uses the
        // proration key. importData repeats the same choice, so its progress updates land in the
        // entry created here.
        if (SWCStringUtils.equals("2", coverType)) {
            cacheKey = "resultcoverimport_%s";
        } else {
            cacheKey = "prorationcoverimport_%s";
        }
        CalResultCoverHelper.initImportProgressMap(taskId, dataRow.size(), cacheKey);
        logger.info("CalPersonResultCoverOperateList.readExcelData finish,cost:{} ms", System.currentTimeMillis() - st);
        Map<String, String> exportDescInfo = CalResultCoverHelper.assembleExportDescInfo(taskId);
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        // 异步处理
        asynDoImport(coverType, taxCalEnable, dataHead, dataRow, logId, exportDescInfo, fullPath, taskId, Integer
                .parseInt((taskMap.get("precision") + "")));
        return dataRow.size();
    }

    /**
     * 校验状态，判断是否允许创建导入
     *
     * @param calPayRollTask
     * @return
     */
    private boolean checkImporting(final CalPayRollTask calPayRollTask) {
        // Returns true when the import must not start, after showing a tip. A running calculation
        // or rollback is checked first, then an unfinished import on the same task.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // 1. 校验任务，计算中则不执行结果覆盖导入
        if (checkDoingCalOrCancelTask(taskId)) {
            return true;
        }
        // 2. 检查是否存在未完成的导入任务
        boolean hasImporting = CalResultCoverHelper.checkHasImporting(taskId);
        if (hasImporting) {
            this.getView().showTipNotification(ResManager.loadKDString("存在未完成的导入任务，请稍后再试。", "CalPersonResultCoverOperateList_23", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Returns true and shows a tip when the task has data being calculated or rolled back. Every
     * cover and import entry path calls this before doing work.
     */
    private boolean checkDoingCalOrCancelTask(final Long taskId) {
        boolean check = CalResultCoverHelper.checkHasDoingTask(taskId);
        if (check) {
            this.getView().showTipNotification(ResManager.loadKDString("该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。", "CalPersonResultCoverOperateList_25", "swc-hsas-formplugin", new Object[0]));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the operation is blocked. tryLock returning a non-null mutex is treated as
     * another operation holding the task, and that mutex supplies the holder's operation name for
     * the message. A null result lets the caller proceed, and the caller's failure paths release
     * the same key.
     */
    private boolean checkLock(Long taskId, CalPersonOperationEnum opKey) {
        if (this.checkDoingCalOrCancelTask(taskId)) {
            return true;
        } else {
            Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(taskId);
            String taskNumber = (String) taskInfo.get("taskNumber");
            //尝试获取核算任务的操作锁，已被其他操作占用时提示
            CalPayRollTaskMutex lock = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), opKey.getOperationKey());
            if (lock != null) {
                //编码为{0}的核算任务：正在{1}中，无法{2}。
                String errorMessage = ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，无法{2}。", "CalPersonResultCoverOperateList_24", "swc-hsas-formplugin", new Object[]{taskNumber, lock.getCalPersonOperationEnum().getOperationName(), opKey.getOperationName()});
                this.getView().showTipNotification(errorMessage);
                return true;
            } else {
                return false;
            }
        }
    }

    private void asynDoImport(String coverType, Boolean taxCalEnable, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, Object logId, Map<String, String> exportDescInfo, String fullPath, long taskId, int precision) {
        // The request context is captured on the calling thread and copied onto the pool thread.
        // Services called by importData then see the same user and trace id as the original
        // request, and the trace id is logged to link the two threads.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("IMPORT_RESULT_COVER_POOL", () -> {
            logger.info("asynDoImport,traceId={}", ctx.getTraceId());
            RequestContext.copyAndSet(ctx);
            importData(coverType, taxCalEnable, dataHead, dataRow, logId, exportDescInfo, fullPath, taskId, precision);
        });
    }

    /**
     * Builds the import service over shared collections. doImport fills errDataList with rejected
     * rows and importData with accepted entries, and the later steps read both. A failed header
     * check marks the import as failed and sets the progress to 0 of the total rows, which ends
     * the progress display without processing any row.
     */
    public void importData(String coverType, Boolean taxCalEnable, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, Object logId, Map<String, String> exportDescInfo, String fullPath, long taskId, int precision) {
        List<Map<String, String>> errDataList = new ArrayList(10);
        Map<String, Map<String, String>> salaryItemMap = new HashMap(16);
        Map<Long, List<Long>> importData = new HashMap(16);
        CalResultCoverImportService importService = new CalResultCoverImportService(coverType, dataRow, dataHead, errDataList, importData, taskId, salaryItemMap, precision, taxCalEnable);
        boolean checkHeadFlag = importService.checkDataHead(taxCalEnable, dataHead, dataRow, logId, exportDescInfo, fullPath, errDataList, salaryItemMap);
        if (!checkHeadFlag) {
            logImportLog(false);
            // 导入终止
            String cacheKey;
            if (SWCStringUtils.equals("2", coverType)) {
                cacheKey = "resultcoverimport_%s";
            } else {
                cacheKey = "prorationcoverimport_%s";
            }
            CalResultCoverHelper.updateImportProgress(taskId, 0, dataRow.size(), cacheKey);
            return;
        }
        importService.doImport();
        logger.info("import finish.errDataList.size:{}", errDataList.size());
        // 3. 生成错误数据文件
        try {
            // The error file is written from header entry index 2 and the rejected rows. Only when
            // some rows were accepted are their keys passed to checkAndCalBack, and the task
            // status is refreshed whether or not the error file step throws.
            importService.genErrDataExcel(taxCalEnable, exportDescInfo, salaryItemMap, dataHead.get(2), dataRow, errDataList, fullPath, logId);
            // 4. 将导入成功修改的调整结果回调
            if (importData.size() > 0) {
                CalResultCoverHelper.checkAndCalBack(new ArrayList<>(importData.keySet()), taskId);
            }
            // 5. 修该任务状态
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
            logImportLog(true);
        } catch (Exception exception) {
            logger.error("importService.genErrDataExcel error", exception);
            logImportLog(false);
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
        }
    }

    /**
     * 记录日志。
     */
    public void logImportLog(boolean success) {
        // Writes one operation-log entry under the import operation key, with a success or failure
        // description. Any exception from the log service is caught and logged, so a logging
        // failure never aborts the import or its status update.
        MultiLangEnumBridge opDescBridge;
        if (success) {
            opDescBridge = new MultiLangEnumBridge("导入成功。", "CalPersonResultCoverOperateList_19", "swc-hsas-formplugin");
        } else {
            opDescBridge = new MultiLangEnumBridge("导入失败。", "CalPersonResultCoverOperateList_20", "swc-hsas-formplugin");
        }
        try {
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("导入数据", "CalPersonOperationEnum_42", "swc-hsbp-common");
            SWCOpLogServiceHelper.addOpLog(getView(), CalPersonOperationEnum.OP_IMPORT.getOperationKey(), opNameBridge, null, opDescBridge, null);
        } catch (Exception exception) {
            logger.info("addLog error");
        }
    }


    /**
     * 读取文档
     *
     * @param url
     * @param dataHead
     * @param dataRow
     */
    public void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        // Each parsed row goes into one of the two caller-owned lists by row number. Any Throwable
        // from opening or reading the file is logged and swallowed, so the caller continues with
        // whatever rows were collected, possibly none, and a zero row count.
        FileService service = FileServiceFactory.getAttachmentFileService();

        try (InputStream in = service.getInputStream(url)) {
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(in, new SheetHandler() {
                public void handleRow(ParsedRow row) {
                    if (row.getRowNum() <= FIX_ROWS) {
                        dataHead.add(row.getData());
                    } else {
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (Throwable ex) {
            logger.error(ex);
        }

    }

    /**
     * Example: formId "hsas_calperson" gives the 22-character prefix "IMPORT_hsas_calperson_". At
     * most 28 characters of the page id survive the 50-character cut, so two page ids that share
     * those characters produce the same key.
     */
    private String getCacheKey(String formId, String pageid) {
        String cacheKey = String.format("IMPORT_%s_%s", formId, pageid);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    /**
     * 清除当前页面的核算人员数据缓存
     */
    private void cleanCachePersonData() {
        // Removes the three per-page entries written by assembleAndCacheCalPersonData,
        // checkAndCacheProrationData and checkAndCachePersonIdForImport. The key formats here must
        // match the ones those writers use, or stale data stays in the task's cache.
        Long calTaskId = this.getCalTaskId();
        String pageId = this.getView().getPageId();

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        String cachePersonDataKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", calTaskId, pageId);
        String cacheProrationDataKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", calTaskId, pageId);
        String cacheProrationIdDataKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", calTaskId, pageId);

        appCache.remove(cachePersonDataKey);
        appCache.remove(cacheProrationDataKey);
        appCache.remove(cacheProrationIdDataKey);
    }

    /**
     * 检查核算人员是否符合导入和分段计算结果的条件，符合才缓存本次关联导入数据
     */
    private void checkAndCachePersonIdForImport(final CalPayRollTask calPayRollTask) {
        // When the tax switch is on, persons whose declare status is "1" are removed from the
        // task's own person list. The map key is a Long, so List.remove(Object) removes by value,
        // not by index. If no valid person remains, the method returns without caching or a
        // message, and the caller still opens the import page.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTask.getCalPayRollTaskId());
        List<Long> calPersonsIdList = calPayRollTask.getCalPersons();

        // 个税申报开关状态为开时还需判断个税申报
        if (taxCalEnable) {
            Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, calPersonsIdList);
            logger.info("decareStatusMap:{}", JSONObject.toJSONString(declareStatusMap));
            for (Map.Entry<Long, String> entry : declareStatusMap.entrySet()) {
                if (SWCStringUtils.equals("1", entry.getValue())) {
                    calPersonsIdList.remove(entry.getKey());
                }
            }
        }
        // The remaining ids are filtered by the tax switch and then sorted by the task's sort
        // setting before caching. The import side can then rely on that order.
        List<Long> validPersonIdList = CalResultCoverHelper.getValidPersonIdList(calPersonsIdList, taxCalEnable);
        if (validPersonIdList.size() == 0) {
            return;
        }
        try {
            // 核算人员按参数排序
            validPersonIdList = CalResultCoverHelper.getSortedPersonIdList(validPersonIdList, taskId);
            String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
            String cacheKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", taskId, getView().getPageId());
            ISWCAppCache appCache = SWCAppCache.get(appKey);
            appCache.put(cacheKey, validPersonIdList);
        } catch (Exception exception) {
            logger.error("checkAndCachePersonIdForImport_error", exception);
            getView().showErrorNotification(exception.getMessage());
            // On failure, the lock key of the operation currently being handled is released, so
            // the task is not left locked after an error notification.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
        }
    }

    /**
     * 筛选有“计算结果覆盖”权限且核算状态允许结果覆盖的核算人员，组装分段结果覆盖数据并缓存
     */
    private boolean checkAndCacheProrationData(CalPayRollTask calPayRollTask, boolean needWarn, boolean selectAll) {
        // Reads permitted persons using the same permission string as checkCalStatusAndCacheData.
        // Empty results cancel with an error only when warnings are on. With warnings off, an
        // empty valid list or empty proration item list returns true without caching anything.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTask.getCalPayRollTaskId());
        List<Long> calPersonsIdList = calPayRollTask.getCalPersons();
        // 获取指定/搜索范围下所有有权限的核算人员
        DynamicObject[] calPersons = CalResultCoverHelper.getCalPersonData(calPersonsIdList, taskId, selectAll, "2DXPSF5JTISP");
        if (needWarn && (calPersons == null || calPersons.length == 0)) {
            String msg = ResManager.loadKDString("您没有勾选数据的“计算结果覆盖”权限，请联系管理员。", "CalPersonResultCoverOperateList_22", "swc-hsas-formplugin", new Object[0]);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(msg);
            return false;
        }
        List<DynamicObject> validCalPersonList = CalResultCoverHelper.checkValidCalPersonList(taskId, taxCalEnable, calPersons);
        if (validCalPersonList.size() == 0) {
            if (!needWarn) {
                // 无需提示时直接通过
                return true;
            }
            showPersonStatusErrorMsg(calPayRollTask, taxCalEnable);
            return false;
        }
        // Proration items are looked up for the valid person ids against the task's calculation
        // rule version. They are assembled into cover rows that each carry an "idstr" used for the
        // selection filter below.
        List<Long> validPersonIdList = validCalPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        // 分段数据校验
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> personProrationItemList = CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), validPersonIdList, selectAll, taskId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            if (!needWarn) {
                // 无需提示时直接通过
                return true;
            }
            String msg = ResManager.loadKDString("勾选的核算人员不存在分段事件或没有可覆盖的薪酬项目，无需做分段结果覆盖处理。", "CalPersonResultCoverOperateList_6", "swc-hsas-formplugin", new Object[0]);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showTipNotification(msg);
            return false;
        }
        try {
            List<Map<String, String>> prorationItemCoverDataList = CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, personProrationItemList, selectAll);
            logger.info("prorationItemCoverDataList:{}", prorationItemCoverDataList);
            // 来自分段计算结果列表时，只保留勾选行的数据
            String formId = ((IListView) getView()).getBillFormId();
            // When this list shows proration results, only rows ticked in the grid are kept.
            // Selected indexes are absolute across pages, while the page cache map is keyed by
            // position within the current page. For example, page 3 with 50 rows per page gives a
            // start of 100, so selected row 105 looks up key "5".
            if (SWCStringUtils.equals(formId, "hsas_prorationresult")) {
                AbstractGrid.GridState gridState = ((ListView) this.getView()).getGridState();
                int[] selectedRowIndex = gridState.getSelectedRows();
                Integer currentPageIndex = gridState.getCurrentPageIndex();
                Integer pageRows = gridState.getPageRows();
                int startRowIndex = (currentPageIndex - 1) * pageRows;
                SWCPageCache swcPageCache = new SWCPageCache(getView());
                Map<String, String> indexIdStrMap = (Map<String, String>) swcPageCache.get("prorationListRowIndexIdStrMap", Map.class);
                logger.info("indexIdStrMap:{}", indexIdStrMap.toString());
                List<String> idStrList = new ArrayList<>(selectedRowIndex.length);
                // 收集选中行的数据标识
                if (selectedRowIndex.length > 0) {
                    for (int rowIndex : selectedRowIndex) {
                        idStrList.add(indexIdStrMap.get((rowIndex - startRowIndex) + ""));
                    }
                }
                // 过滤非选中的人员
                Iterator<Map<String, String>> iterator = prorationItemCoverDataList.iterator();
                while (iterator.hasNext()) {
                    Map<String, String> next = iterator.next();
                    String idstr = next.get("idstr");
                    if (!idStrList.contains(idstr)) {
                        iterator.remove();
                    }
                }
                // If no assembled row matches a ticked row, the operation is cancelled with a tip
                // and nothing is cached.
                if (prorationItemCoverDataList.size() == 0) {
                    String msg = ResManager.loadKDString("勾选的数据均不允许分段结果覆盖，请重新勾选。", "CalPersonResultCoverOperateList_26", "swc-hsas-formplugin", new Object[0]);
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    getView().showTipNotification(msg);
                    return false;
                }
            }
            // The filtered rows are stored under the per-page proration key that
            // cleanCachePersonData removes when the cover list closes or the page is released.
            String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
            String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, getView().getPageId());
            ISWCAppCache appCache = SWCAppCache.get(appKey);
            appCache.put(cacheKey, prorationItemCoverDataList);
            return true;
        } catch (Exception exception) {
            logger.error("checkAndCacheProrationData_error", exception);
            getView().showErrorNotification(exception.getMessage());
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
            // This returns false after a failure, so the caller does not confirm or open the cover view.
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
    }

    /**
     * 清除薪酬项目转换前缓存
     */
    private void cleanCache() {
        // Removes the salary-item conversion entries for this task and page: item mapping, item
        // index and current search text. These keys are separate from the three that
        // cleanCachePersonData removes.
        Long calTaskId = this.getCalTaskId();
        String cachePageId = this.getView().getPageId();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", calTaskId, cachePageId);
        String itemIndexcacheKey = String.format(Locale.ROOT, "itemIndex_%d_%s", calTaskId, cachePageId);
        String curSearchTextcacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", calTaskId, cachePageId);
        appCache.remove(cacheKey);
        appCache.remove(itemIndexcacheKey);
        appCache.remove(curSearchTextcacheKey);
    }

    /**
     * 按核算任务缓存当前页面的pageId
     */
    private void cachePageId() {
        // The key holds only the task id, so one entry exists per task. The page that most
        // recently started any operation on the task overwrites it.
        Long calTaskId = this.getCalTaskId();
        String appKey = String.format(Locale.ROOT, "calResultCover_%s", calTaskId);
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        String cacheKey = String.format(Locale.ROOT, "calPersonPageId_%d", calTaskId);
        appCache.put(cacheKey, getView().getPageId());
    }

    /**
     * 打开导入进度界面
     */
    private void openImportingView(int total,String coverType) {
        // Opens the modal progress dialog with the task, the total rows returned by doImport and
        // the cover type. Its close callback leads to the refresh and cleanup branch in
        // closedCallBack.
        IFormView view = getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_resultcoverimportret");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long calTaskId = this.getCalTaskId();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("taskId", calTaskId);
        params.put("total", total);
        params.put("coverType",coverType);
        showParameter.setCustomParams(params);
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTINGDATA));
        view.showForm(showParameter);
    }

    /**
     * Opens the modal import page with task id, page id, descriptive info, precision, person sort
     * columns, cover type and task name. Its close callback sends the result to
     * openImportProcessView. Precision is parsed through text as in doImport.
     */
    private void openImportPage(String coverType) {
        Long calTaskId = this.getCalTaskId();
        String pageId = this.getView().getPageId();
        Map<String, String> exportDescInfo = CalResultCoverHelper.assembleExportDescInfo(calTaskId);
        Map<String, String> personSortColumnMap = CalResultCoverHelper.assemblePersonSortColumnMap(calTaskId);
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(calTaskId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_resultcoverimport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("taskId", calTaskId);
        formShowParameter.setCustomParam("pageId", pageId);
        formShowParameter.setCustomParam("exportDescInfo", exportDescInfo);
        formShowParameter.setCustomParam("precision", Integer.parseInt((taskMap.get("precision") + "")));
        formShowParameter.setCustomParam("personSortColumnMap", personSortColumnMap);
        formShowParameter.setCustomParam("coverType", coverType);
        formShowParameter.setCustomParam("taskName", taskMap.get("name"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        // 显示导入页
        this.getView().showForm(formShowParameter);
    }


    /**
     * Uses the first valid task in the operation context and its calculation rule version. The
     * page id is built from this list's page id and the task id, so it is fixed for a given list
     * page and task.
     */
    private void openViewCoverDataList() {
        FormShowParameter showParameter = new FormShowParameter();
        CalPayRollTask calPayRollTask = this.calPayRollTaskContext.getValidDatas().get(0);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        showParameter.setPageId("viewcoverdata" + getView().getPageId() + getCalTaskId());
        showParameter.setFormId("hsas_resultcoverdataview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("calRuleVid", calRuleHisObj.getLong("id"));
        showParameter.setCustomParam("personPageId", this.getView().getPageId());
        showParameter.setCustomParam("taskId", calPayRollTask.getCalPayRollTaskId());
        showParameter.setCustomParam("selectedPersonList", calPayRollTask.getCalPersons());
        String formId = ((IListView) getView()).getBillFormId();
        String pageType;
        // The proration result list always passes its own page type. Any other list forwards the
        // pageType it was itself opened with.
        if (SWCStringUtils.equals(formId, "hsas_prorationresult")) {
            pageType = "prorationResultDetailPage";
        } else {
            pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        }
        showParameter.setCustomParam("pageType", pageType);
        // 显示覆盖数据查看页
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the change-log list in a new main tab. Precision, currency id and the task's coverable
     * salary items are resolved from the task and its rule version. Both numbers are parsed from
     * their text form, so a missing value throws NumberFormatException.
     */
    private void openViewOpLogList() {
        FormShowParameter showParameter = new FormShowParameter();
        Long calTaskId = getCalTaskId();
        String pageId = getView().getPageId();
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        CalResultCoverService coverService = new CalResultCoverService();
        long calRuleVid = task.getDynamicObject("calrulev").getLong("id");
        Map<Long, Map<String, String>> salaryItemMap = coverService.assembleCoverSalaryItemMap(calRuleVid);
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(calTaskId);
        showParameter.setPageId("viewoplog" + pageId + calTaskId);
        showParameter.setFormId("hsas_retcoveroplog");
        showParameter.setCaption(ResManager.loadKDString("修改日志列表", "CalPersonResultCoverOperateList_0", "swc-hsas-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("taskId", calTaskId);
        showParameter.setCustomParam("personPageId", pageId);
        showParameter.setCustomParam("precision", Integer.parseInt((taskMap.get("precision") + "")));
        showParameter.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        showParameter.setCustomParam("salaryItemMap", salaryItemMap);
        String formId = ((IListView) getView()).getBillFormId();
        String pageType;
        // Page type is chosen the same way as in openViewCoverDataList.
        if (SWCStringUtils.equals(formId, "hsas_prorationresult")) {
            pageType = "prorationResultDetailPage";
        } else {
            pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
        }
        showParameter.setCustomParam("pageType", pageType);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads the period name through the "period.name" property of the task record returned by the
     * cover service.
     */
    private String getTaskPeriodName(Long calTaskId){
        CalResultCoverService coverService = new CalResultCoverService();
        DynamicObject taskInfo = coverService.getCalTaskInfo(calTaskId);
        return taskInfo.getString("period.name");
    }

    /**
     * 查看任务的导入日志
     */
    private void openViewImportDataList() {
        // Opens the import log list filtered to logs whose bill number starts with the prefix
        // produced by getCacheKey for "hsas_calperson". Only logs created by the current user for
        // this task are shown, so other users' imports on the same task are excluded.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setPageId("viewimportdata" + this.getView().getPageId() + this.getCalTaskId());
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_caltableimportlog");
        showParameter.setCustomParam("taskId", this.getCalTaskId());
        showParameter.setCustomParam("personPageId", this.getView().getPageId());
        QFilter filter = new QFilter("billno", "like", "IMPORT_hsas_calperson%");
        long userId = RequestContext.get().getCurrUserId();
        filter.and("creator", "=", userId);
        filter.and("caltask", "=", this.getCalTaskId());
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开薪酬项目转换对话框
     * @param calPayRollTask
     */
    private void openSalaryItemTransView(CalPayRollTask calPayRollTask,String openType){
        // The rule version id, page id and openType go into the task's operation parameter map,
        // not into custom params. openType "1" is what openCoverView expects back in the dialog's
        // return data before it continues to the cover list.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_coversalaryitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_coversalaryitem"));
        showParameter.setCustomParam("taskId", calPayRollTask.getCalPayRollTaskId());
        showParameter.setCustomParam("personPageId", this.getView().getPageId());
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));
        operationParam.put("pageId", this.getView().getPageId());
        operationParam.put(SALARYITEM_COVER_OPEN_TYPE, openType);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the modal cover list for the first valid task, in proration mode for type "1" and
     * plain result-cover mode for type "2". Precision and currency id are parsed from text, and
     * person sort columns and the period name come from the task.
     */
    private void openCaLResultCoverView(String type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calresultcoverlist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calresultcoverlist"));
        CalPayRollTask calPayRollTask = this.getCalPayRollTaskContext().getValidDatas().get(0);
        String pageId = this.getView().getPageId();
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        Map<String, String> personSortColumnMap = CalResultCoverHelper.assemblePersonSortColumnMap(taskId);
        showParameter.setCustomParam("taskId", taskId);
        showParameter.setCustomParam("precision", Integer.parseInt((taskMap.get("precision") + "")));
        showParameter.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        showParameter.setCustomParam("personPageId", pageId);
        showParameter.setCustomParam("coverType", type);
        showParameter.setCustomParam("taskName", calPayRollTask.getName());
        showParameter.setCustomParam("periodName", getTaskPeriodName(taskId));
        showParameter.setCustomParam("personSortColumnMap", personSortColumnMap);
        showParameter.setCustomParam("source","1");
        this.getView().showForm(showParameter);
    }

    /**
     * 筛选有“计算结果覆盖”权限且核算状态允许结果覆盖的核算人员，组装数据并缓存
     * @param calPayRollTask
     * @param needWarn
     * @param selectAll
     * @return
     */
    private boolean checkCalStatusAndCacheData(final CalPayRollTask calPayRollTask, boolean needWarn, boolean selectAll) {
        // 0.1 清除数据校验前的缓存
        this.cleanCachePersonData();
        // Cached person data from any earlier attempt on this page is cleared first, so a failed
        // check never leaves old data for the cover list to read.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // 0.2 校验任务，计算中则不执行结果覆盖
        if (checkDoingCalOrCancelTask(taskId)) {
            return false;
        }
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        List<Long> calPersonsIdList = calPayRollTask.getCalPersons();
        // 1. 获取指定/搜索范围下所有有权限的核算人员
        DynamicObject[] calPersons = CalResultCoverHelper.getCalPersonData(calPersonsIdList, taskId, selectAll, "2DXPSF5JTISP");
        if (needWarn && (calPersons == null || calPersons.length == 0)) {
            String msg = ResManager.loadKDString("您没有勾选数据的“计算结果覆盖”权限，请联系管理员。", "CalPersonResultCoverOperateList_22", "swc-hsas-formplugin", new Object[0]);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(msg);
            return false;
        }
        // With select-all the status filter is skipped and every permitted person is kept.
        // Otherwise only persons whose calculation status allows cover, judged with the tax
        // switch, remain.
        List<DynamicObject> validCalPersonList;
        if (!selectAll) {
            validCalPersonList = CalResultCoverHelper.checkValidCalPersonList(taskId, taxCalEnable, calPersons);
        } else {
            validCalPersonList = Arrays.asList(calPersons);
        }
        if (validCalPersonList.size() == 0) {
            if (!needWarn) {
                // 无需提示时直接通过
                return true;
            }
            showPersonStatusErrorMsg(calPayRollTask, taxCalEnable);
            return false;
        }
        // The size cap applies only when warnings are on. With warnings off, any number of valid
        // persons is cached.
        if (needWarn && validCalPersonList.size() > PERSON_SIZE) {
            // 所选数据不能超过{0}行，请重新选择
            String msg = ResManager.loadKDString("所选数据不能超过{0}行，请重新选择。", "CalPersonResultCoverOperateList_21", "swc-hsas-formplugin",new Object[]{PERSON_SIZE});
            getView().showTipNotification(msg);
            return false;
        }
        try {
            // On success the prepared person data is in the app cache before the caller opens the
            // conversion dialog. On failure the operation is cancelled and the current operation's
            // lock key is released.
            assembleAndCacheCalPersonData(validCalPersonList, calPayRollTask, selectAll);
            return true;
        } catch (Exception exception) {
            logger.error("assembleAndCacheCalPersonData_error", exception);
            getView().showErrorNotification(exception.getMessage());
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
            return false;
        }
    }

    /**
     * 提示核算状态不允许结果覆盖
     * @param calPayRollTask
     * @param taxCalEnable 个税申报开关状态
     */
    private void showPersonStatusErrorMsg(CalPayRollTask calPayRollTask, Boolean taxCalEnable) {
        // The tax switch chooses between two messages that list the allowed statuses. Both
        // messages cancel the operation, and taxCalEnable must be non-null because it is unboxed
        // here.
        String msg;
        if (taxCalEnable) {
                //"只有核算状态为“未计算”、“税前计算完成”、“计算完成（且个税未锁定）”、“失败”时，才允许结果覆盖。"
                msg = ResManager.loadKDString("只有核算状态为“未计算”、“税前计算完成”、“计算完成（且个税未锁定）”、“失败”时，才允许结果覆盖。", "CalPersonResultCoverOperateList_3", "swc-hsas-formplugin", new Object[0]);
            } else {
                //"只有核算状态为“未计算”、“税前计算完成”、“计算完成”、“失败”时，才允许结果覆盖。");
                msg = ResManager.loadKDString("只有核算状态为“未计算”、“税前计算完成”、“计算完成”、“失败”时，才允许结果覆盖。", "CalPersonResultCoverOperateList_1", "swc-hsas-formplugin", new Object[0]);
            }
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(msg);
        }


    /**
     * 生成数据，并且缓存到appache中
     * @param validCalPersonList 校验合格的核算人员
     * @param calPayRollTask
     * @param selectAll
     * @return
     */
    private Map<String, Map<String, String>> assembleAndCacheCalPersonData(final List<DynamicObject> validCalPersonList, final CalPayRollTask calPayRollTask, boolean selectAll) {
        // Builds one simple-data map per valid person and stores the whole map under the per-page
        // person key. That is the same key cleanCachePersonData removes when the cover list or
        // conversion dialog closes.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        Map<String, Map<String, String>> calPersonSimpleDataMap = CalResultCoverHelper.assembleCalPersonSimpleDataMap(validCalPersonList, taskId, selectAll);
        // 2. 将处理后的数据写入缓存
        String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, this.getView().getPageId());
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        appCache.put(cacheKey, calPersonSimpleDataMap);
        return calPersonSimpleDataMap;
    }

}
