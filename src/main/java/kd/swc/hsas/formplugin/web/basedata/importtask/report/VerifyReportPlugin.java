/*
 * Shows a verification report for a data-migration import task and lets the user export its
 * failure details or jump to the task's guide page. Binding reads the report record and its detail
 * rows by the "verifyReportId" custom parameter, writes the totals to labels and sorts the detail
 * rows into per-category failure counts. The detail grid is swapped for a paged
 * FailInfoEntryControl whenever the form asks for it. Clicking the failure count opens the import
 * task guide in a new tab and caches the report id under that tab's page id. The export operation
 * collects the detail ids, opens a modal progress form and passes both to a multithreaded
 * exporter.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.report;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.importtaskguide.export.MigrationDetailExportHelper;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 校验报告
 *
 */
public class VerifyReportPlugin extends SWCDataBaseEdit {

    /**
     * 迁移任务
     */
    private static final String IMPORT_TASK_NAME = "importtaskname";
    /**
     * 校验失败详细信息面板
     */
    private static final String FAIL_DETAIL_LAP = "faildetaillap";
    /**
     * 实体标识
     */
    private static final String FAIL_DETAIL_ENTRY = "entryentity";
    /**
     * 总记录数 
     */
    private static final String TOTAL_COUNT = "totalcount";
    /**
     * 成功记录数 
     */
    private static final String SUCCESS_COUNT = "successcount";
    /**
     * 失败记录数 
     */
    private static final String FAIL_COUNT = "failcount";
    /**
     * 薪资核算方案数量
     */
    private static final String FAIL_1_COUNT = "fail1count";
    /**
     * 薪资核算场景数量
     */
    private static final String FAIL_2_COUNT = "fail2count";
    /**
     * 薪算期间数量
     */
    private static final String FAIL_3_COUNT = "fail3count";
    /**
     * 薪资核算任务参数数量
     */
    private static final String FAIL_4_COUNT = "fail4count";
    /**
     * 薪资文件数量
     */
    private static final String FAIL_5_COUNT = "fail5count";
    /**
     * 核算组重复数量
     */
    private static final String FAIL_6_COUNT = "fail6count";
    /**
     * 总记录数label
     */
    private static final String TOTAL_COUNT_LABEL = "totalcount";
    /**
     * 成功记录数label
     */
    private static final String SUCCESS_COUNT_LABEL = "successcount";
    /**
     * 失败记录数label
     */
    private static final String FAIL_COUNT_LABEL = "failcount";
    //导出明细按钮 
    private static final String DONOTHING_EXPORT = "donothing_export";

    /**
     * Page-cache key prefix for export progress; the download task id is appended, so each export
     * on the page keeps its own entry.
     */
    private static final String PROGRESS = "progress";

    /**
     * Page-cache key prefix for the completed figure, also suffixed with the download task id.
     */
    private static final String COMPLETE = "complete";

    @Override
    public void initialize() {
        super.initialize();
        // Registering the entry key as a custom control routes it through onGetControl, which is
        // where the grid is replaced.
        this.getView().addCustomControls(new String[]{FAIL_DETAIL_ENTRY});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Three labels get click listeners, but click acts only on the failure count.
        this.addClickListeners(new String[]{TOTAL_COUNT, SUCCESS_COUNT, FAIL_COUNT});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String entryKey = e.getKey();
        // The match ignores case, so any casing of the entry key receives the custom grid.
        if (entryKey.equalsIgnoreCase(FAIL_DETAIL_ENTRY)) {
            Control oldGrid = e.getControl();
            // Without an original control there is nothing to wrap, and the event keeps its null
            // control.
            if (oldGrid == null) {
                return;
            }
            FailInfoEntryControl newCustGrid;
            // A control that was already swapped is reused instead of building a new one on every
            // request.
            if (oldGrid instanceof FailInfoEntryControl) {
                newCustGrid = (FailInfoEntryControl) oldGrid;
            } else {
                newCustGrid = new FailInfoEntryControl();
            }

            newCustGrid.setView(getView());
            newCustGrid.setKey(entryKey);
            newCustGrid.setEntryKey(entryKey);
            newCustGrid.setSplitPage(true);
            // Columns and page size are copied from the designer grid; if the old control is not
            // an EntryGrid, the new control starts with no items and its own default page row.
            if (oldGrid instanceof EntryGrid) {
                newCustGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
                newCustGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
            }
            e.setControl(newCustGrid);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Fills the labels and the rowCount cache entry each time binding starts.
        loadData();
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entry = this.getView().getControl(FAIL_DETAIL_ENTRY);
        // Applies the grid's own page row count as its page size once binding has finished.
        entry.setPageRows(entry.getPageRow());
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Clicks on the total or success labels only reach the superclass.
        if (SWCStringUtils.equals(FAIL_COUNT, key)) {
            openGuidePage();
        }
    }

    /**
     * 操作事件监听（导出按钮）
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        // The export starts inside beforeDoOperation, and the operation itself is not cancelled
        // here.
        if (SWCStringUtils.equals(operKey, DONOTHING_EXPORT)) {
            entryDataExport();
        }
    }

    /**
     * 页面加载
     */
    private void loadData() {
        // This is null when the custom parameter is missing or no record matches; the labels then
        // keep their designer values.
        DynamicObject verifyReportInfo = getVerifyReportInfo();
        if (verifyReportInfo == null) {
            return;
        }
        // 迁移任务
        String importTaskName = verifyReportInfo.getString("importtask.name");
        modifyLabelValue(IMPORT_TASK_NAME, importTaskName);
        // 总记录数 成功 失败
        int totalCount = verifyReportInfo.getInt("totalcount");
        modifyLabelValue(TOTAL_COUNT_LABEL, String.valueOf(totalCount));
        // The field is read as "sucesscount", the same spelling used in the query in
        // getVerifyReportInfo.
        int successCount = verifyReportInfo.getInt("sucesscount");
        modifyLabelValue(SUCCESS_COUNT_LABEL, String.valueOf(successCount));
        int failCount = verifyReportInfo.getInt("failcount");
        modifyLabelValue(FAIL_COUNT_LABEL, String.valueOf(failCount));
        DynamicObjectCollection verifyDetailInfo = getVerifyDetailInfo();
        // 判断校验报告是详细信息 是否为空
        if (CollectionUtils.isEmpty(verifyDetailInfo)) {
            getView().setVisible(Boolean.FALSE, new String[]{FAIL_DETAIL_LAP});
            return;
        }
        // 各个字段对应的数量
        Map<String, Integer> failCountMap = new HashMap<>(5);
        failCountMap.put(FAIL_1_COUNT, 0);
        failCountMap.put(FAIL_2_COUNT, 0);
        failCountMap.put(FAIL_3_COUNT, 0);
        failCountMap.put(FAIL_4_COUNT, 0);
        failCountMap.put(FAIL_5_COUNT, 0);
        // Example: one row with a missing payroll group, one with a missing calculation period and
        // one whose element matches no category give fail1count 1, fail3count 1 and zero for the
        // rest.
        for (DynamicObject verifyDetail : verifyDetailInfo) {
            setFailCout(verifyDetail, failCountMap);
        }
        modifyLabelValue(FAIL_1_COUNT, String.valueOf(failCountMap.get(FAIL_1_COUNT)));
        modifyLabelValue(FAIL_2_COUNT, String.valueOf(failCountMap.get(FAIL_2_COUNT)));
        modifyLabelValue(FAIL_3_COUNT, String.valueOf(failCountMap.get(FAIL_3_COUNT)));
        modifyLabelValue(FAIL_4_COUNT, String.valueOf(failCountMap.get(FAIL_4_COUNT)));
        modifyLabelValue(FAIL_5_COUNT, String.valueOf(failCountMap.get(FAIL_5_COUNT)));
        int rowCount = 0;// 获取数量
        if (verifyDetailInfo != null) {
            rowCount = verifyDetailInfo.size();
        }
        // The detail row count is stored as a string under "rowCount" in this page's cache.
        getPageCache().put("rowCount", String.valueOf(rowCount));
    }

    /**
     * 设置失败数量
     * @param verifyDetail
     * @param failCountMap
     */
    private void setFailCout(DynamicObject verifyDetail, Map<String, Integer> failCountMap) {
        // Each row increments at most one counter, the first branch that matches, and a row that
        // matches no branch adds to no category, so the category counts can add up to less than
        // the detail count.
        String errorElement = verifyDetail.getString("errorelement");
        // 薪资核算方案-人力云平台：人力云平台：薪资组 不存在
        if (ImportTaskFailMsgEnum.PAYROLLGROUP_NOT_EXIST.getErrorElement().equals(errorElement)) {
            failCountMap.put(FAIL_1_COUNT, failCountMap.get(FAIL_1_COUNT) + 1);
        } else if (ImportTaskFailMsgEnum.PAYROLLSCENCE_NOT_AUDIT.getErrorElement().equals(errorElement)) {
            // 薪资核算场景：人力云平台：薪资核算场景 不存在
            failCountMap.put(FAIL_2_COUNT, failCountMap.get(FAIL_2_COUNT) + 1);

        } else if (ImportTaskFailMsgEnum.CALPERIODTYPE_NOT_EXIST.getErrorElement().equals(errorElement)
                || ImportTaskFailMsgEnum.CALPERIOD_NOT_EXIST.getErrorElement().equals(errorElement)) {
            //  薪算期间类: 人力云平台：薪算期间类别 不存在/期间方案 不存在
            failCountMap.put(FAIL_3_COUNT, failCountMap.get(FAIL_3_COUNT) + 1);
        } else if (ImportTaskFailMsgEnum.CALTASK_NOT_EXIST.getErrorElement().equals(errorElement)) {
            // 薪算任务参数-人力云平台：人力云平台：薪资核算任务 不存在  
            failCountMap.put(FAIL_4_COUNT, failCountMap.get(FAIL_4_COUNT) + 1);
        } else if (ImportTaskFailMsgEnum.PERSON_NOT_EXIST.getErrorElement().equals(errorElement)
                || ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST.getErrorElement().equals(errorElement)) {
            //  薪资文件: 人力云平台：人员 不存在/SWC-资料同步: 薪资档案 不存在
            failCountMap.put(FAIL_5_COUNT, failCountMap.get(FAIL_5_COUNT) + 1);
        }
    }

    /**
     * 打开迁移向导页面
     */
    private void openGuidePage() {
        // 迁移任务id
        Long importTaskId = (Long) getView().getFormShowParameter().getCustomParam("importTaskId");
        // 查询迁移任务
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject data = helper.queryOne("id,name,org.id,writetasktype,migrationtpl.id,creator.id", importTaskId);
        // If the task has been deleted since the report opened, an error notification is shown and
        // no page is opened.
        if (data == null) {
            String msg = ResManager.loadKDString("数据已不存在。", "VerifyReportPlugin_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("hsas_importtaskguide");
        // 迁移任务-{迁移任务名称} 
        String caption = MessageFormat.format(ResManager.loadKDString("历史数据迁移任务 - {0}", "VerifyReportPlugin_1",
                "swc-hsas-formplugin", new Object[]{}), data.getString("name"));
        parameter.setCaption(caption);
        parameter.setCustomParam("importTaskId", importTaskId);
        parameter.setCustomParam("importTaskName", data.getString("name"));
        parameter.setCustomParam("writetasktype", data.getString("writetasktype"));
        parameter.setCustomParam("migrationtplId", data.getLong("migrationtpl.id"));
        parameter.setCustomParam("orgId", String.valueOf(data.getLong("org.id")));
        parameter.setCustomParam("creator", String.valueOf(data.getLong("creator.id")));

        // The page id is the main view's id, or this view's id when there is no main view, joined
        // to the task id. For example, "abc" and task 1001 give "abc_1001", so opening the same
        // task again targets the same page id.
        String pageId = getView().getMainView() == null ? getView().getPageId() : getView().getMainView().getPageId();
        pageId = pageId + '_' + importTaskId;
        parameter.setPageId(pageId);
        // 打开新页面
        getView().showForm(parameter);
        // 设置缓存
        ISWCAppCache appCache = SWCAppCache.get("verifyRecordId");
        // The app cache "verifyRecordId" maps the guide page id to the report id as a string, so
        // code that holds the guide page id can look up the report.
        appCache.put(pageId, getView().getFormShowParameter().getCustomParam("verifyReportId").toString());
        // 刷新新打开的页面
        IFormView guidePageView = getView().getView(parameter.getPageId());
        // The guide view must already be shown to be found by its page id; it runs "innerrefresh",
        // and sendFormAction then pushes that view's actions to the client.
        guidePageView.invokeOperation("innerrefresh");
        getView().sendFormAction(guidePageView);
    }

    /**
     * 获取校验报告明细信息
     * @return
     */
    private DynamicObjectCollection getVerifyDetailInfo() {
        // This reads the same custom parameter as getVerifyReportInfo, and a missing id skips the
        // query.
        Long verifyReportId = (Long) getView().getFormShowParameter().getCustomParam("verifyReportId");
        if (verifyReportId == null) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifydetail");
        // Only errorelement is loaded, the one field setFailCout reads.
        DynamicObjectCollection verifyDetails = helper.queryOriginalCollection("errorelement",
                new QFilter[]{new QFilter("verifyrecord.id", "=", verifyReportId)});
        return verifyDetails;
    }

    /**
     * 获取校验报告信息
     * @return
     */
    private DynamicObject getVerifyReportInfo() {
        Long verifyReportId = (Long) getView().getFormShowParameter().getCustomParam("verifyReportId");
        if (verifyReportId == null) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        // The query loads only the fields that loadData and entryDataExport read.
        return helper.queryOriginalOne("id,importtask.id,importtask.name,sucesscount,failcount,totalcount", new QFilter[]{new QFilter("id", "=", verifyReportId)});
    }

    /**
     * 设置label 值
     * @param labelName
     * @param modifyStr
     */
    private void modifyLabelValue(String labelName, String modifyStr) {
        // The cast assumes the key names a Label; this method sets the task name and every count.
        Label lable = (Label) getControl(labelName);
        lable.setText(modifyStr);
    }
    /**
     * 迁移明细 导出
     */
    private void entryDataExport() {
        // The report is queried again to get its id, and export does nothing if no report is
        // found.
        DynamicObject verifyReport = getVerifyReportInfo();
        if (verifyReport == null) {
            return;
        }
        doExport(verifyReport.getLong("id"));
    }

    /**
     * 进行数据导出
     * @param recordId
     * @return void
     */
    private void doExport(Long recordId) {
        // Filtering on "verifyrecord" selects this report's detail rows, the same rows the detail
        // query returns.
        QFilter filter = new QFilter("verifyrecord", "=", recordId);
        MigrationDetailExportHelper helper = new MigrationDetailExportHelper();
        Map<String, String> headers = helper.getExportHeaders();

        CalDetailExportDto.Builder builder = new CalDetailExportDto.Builder();
        builder.setFilters(new QFilter[]{filter}).setHeaders(headers);

        // Each export gets a new download task id, which keys its cache entries and is passed to
        // both the progress form and the exporter.
        String downLoadTaskId = TaskUtil.getExportTaskID();
        startExport(builder, downLoadTaskId, helper);
    }

    public void startExport(CalDetailExportDto.Builder builder, String downLoadTaskId, MigrationDetailExportHelper helper) {
        // 导出参数
        CalDetailExportDto dto = builder.build();
        QFilter[] filters = dto.getFilters();
        // 单据id
        SWCDataServiceHelper verifyDetailHelper = new SWCDataServiceHelper("hsas_verifydetail");
        // Only ids are loaded here; the exporter gets the list of ids rather than the rows.
        DynamicObjectCollection verifyDetails = verifyDetailHelper.queryOriginalCollection("id", filters);
        List<Long> verifyDetailList = verifyDetails.stream().map(verifyDetail -> verifyDetail.getLong("id")).collect(Collectors.toList());


        int totalElements = verifyDetails.size();
        // Rows are split into pages of 100, rounded up: 250 rows give ceil(2.5) = 3 pages and a
        // latch of 3, while 0 rows give 0 pages.
        int totalPages = (int) Math.ceil(totalElements * 1.0 / 100);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);

        // 展示进度条
        openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);

        // 表头定义
        Map<String, String> headers = dto.getHeaders();

        // 设定显示的文件名称
        LocalDate now = LocalDate.now();
        // Month and day are zero-padded, so March 5 gives "0305", which fills the %s in the
        // localized file name.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = String.format(Locale.ROOT, ResManager.loadKDString("历史数据迁移失败详细信息导出_%s", "VerifyReportPlugin_2", "swc-hsas-formplugin", new Object[0]), date);

        // 容器对象
        RequestContext ctx = RequestContext.get();
        // 调用多线程导出
        helper.mutiThreadExport(ctx, fileName, headers, totalPages, countDownLatch, getView(), totalElements, downLoadTaskId,verifyDetailList);
    }

    /**
     * 打开导出进度条
     *
     * @param totalCount
     * @param totalPages
     * @param countDownLatch
     * @param downLoadTaskId
     * @return void
     */
    private void openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch,
                                       String downLoadTaskId) {
        String pageId = getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCustomParam("exportMsg", ResManager.loadKDString("共选中%s条数据", "VerifyReportPlugin_3", "swc-hsas-formplugin", new Object[0]));

        para.setCaption(ResManager.loadKDString("导出进度", "VerifyReportPlugin_4", "swc-hsas-formplugin", new Object[0]));

        SWCPageCache pageCache = new SWCPageCache(getView());
        // With no pages there is no detail row to export, so progress is set straight to 100 in
        // both the cache and the form parameter.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            // Both figures come from the latch count just after it was created; with 3 pages and a
            // count of 3, integer division gives (3-3)/3 = 0 and the complete figure is 0 * 100 =
            // 0.
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100L);
        }
        // The puts above are committed to the page cache only by saveChanges.
        pageCache.saveChanges();

        // When the progress form closes, this plugin gets a callback with the action id
        // "openExportProgressBar".
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }
}
