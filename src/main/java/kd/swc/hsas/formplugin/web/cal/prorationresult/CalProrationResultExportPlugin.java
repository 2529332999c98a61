/*
 * Adds an export action to a list of calculation persons' proration results. Before the export
 * operation runs, it checks the user's export permission. After the operation, it filters the
 * selected rows, counts the matching persons and registers a background task. It then hands the
 * work to a shared export thread pool and opens a modal progress form. The worker pages through
 * persons, fetches each page's proration rows from ProrationResultService and streams them into
 * SXSSF workbooks, uploading a workbook and starting a new one whenever the row index passes the
 * one-million limit. Progress, file URLs and the success flag go into an app cache keyed by the
 * export task id.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.prorationresult.ProrationResultService;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.enums.ProrationResultColEnum;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.formplugin.web.salarydetailresult.AbstractCalPersonListViewBasePlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 分段结果明细列表，支持导出
 */
public class CalProrationResultExportPlugin extends AbstractCalPersonListViewBasePlugin {

    private final Log log = LogFactory.getLog(CalProrationResultExportPlugin.class);

    /**
     * Operation key compared in both beforeDoOperation and afterDoOperation, so the permission
     * check and the export apply only to this operation.
     */
    private static final String EXPORT = "donothing_export";

    /**
     * Permission item id checked against the hsas_calperson entity before the export may run.
     */
    private static final String EXPORT_PERMID = "4730fc9f000004ae";

    /**
     * Highest data row index one sheet takes; row 0 is the header, so a full file holds data rows
     * 1 to 1000000 before a new workbook starts.
     */
    private static final int EXCEL_MAX_COUNT = 1000000;

    /**
     * Holds the sheet last filled by queryDataAndFillSheetContent; the paging loop reads it back
     * because a rollover replaces the sheet inside that method, and the caller's own reference
     * would still point at the old one.
     */
    private SXSSFSheet currentSheet;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (EXPORT.equals(opKey)) {
            if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", EXPORT_PERMID)) {
                getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“导出”权限，请联系管理员。", "CalProrationResultExportPlugin_0", "swc-hsas-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (EXPORT.equals(opKey)) {
            doExport();
        }
    }

    private void doExport() {
        // The payroll task id, and below its name, come from custom parameters of the form that
        // opened this list.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        log.info("doExport begin,calTaskId = {},traceId={}", calTaskId, RequestContext.get().getTraceId());
        // This BillList is bound to the current view only to read the rows the user has selected.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_prorationresult");
        ListView listView = (ListView) getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectRowCol = billListAp.getSelectedRows();
        // Primary keys of the selected rows are de-duplicated in a set and copied into the
        // primitive array that getQueryFilters takes.
        Set<Long> calPersonIdSet = selectRowCol.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toSet());
        int size = selectRowCol.size();
        long[] selectRows = new long[size];
        int index = 0;
        for (Long id : calPersonIdSet) {
            selectRows[index] = id;
            ++index;
        }
        // The base filters for the task and selection get one more filter appended: only proration
        // persons, excluding the uncalculated, calculating and pre-calculation-error states.
        QFilter[] filters = this.getQueryFilters(calTaskId, selectRows);
        QFilter[] filterArr = new QFilter[filters.length + 1];
        QFilter qFilter = new QFilter("isproration", "=", Boolean.TRUE);
        qFilter.and("calstatus", "not in", new String[]{CalStateEnum.UNCAL.getCode(), CalStateEnum.CALING.getCode(), CalStateEnum.PRECAL_ERROR.getCode()});
        System.arraycopy(filters, 0, filterArr, 0, filters.length);
        filterArr[filters.length] = qFilter;
        SWCDataServiceHelper calPersonDh = new SWCDataServiceHelper("hsas_calperson");
        // Counts calculation persons, not result rows; the count drives the page count and the
        // progress percentage, and zero ends the export with a tip.
        int totalCount = calPersonDh.count(filterArr);
        if (totalCount == 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据可导出。", "CalProrationResultExportPlugin_5", "swc-hsas-formplugin"));
            return;
        }

        // This id ties together the background task, the progress form and the cache entry the
        // worker writes.
        String exportTaskId = TaskUtil.getExportTaskID();
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("分段结果明细导出-%s", "CalProrationResultExportPlugin_6", "swc-hsas-formplugin");
        String calTaskName = (String) getView().getFormShowParameter().getCustomParam("name");
        // The %s in the localized template receives the payroll task name; Locale.ROOT avoids
        // locale-specific formatting.
        name = String.format(Locale.ROOT, name, calTaskName);
        params.put("downLoadTaskId", exportTaskId);
        params.put("totalCount", totalCount);
        params.put("status", 0);
        String bgTaskId = HRBackgroundTaskHelper.getInstance()
                .createBaskgroundTask("swc_hsas_prorationresult_export", name, true, getView().getPageId(), params);
        log.info("calTaskId = {},exportTaskId = {}", calTaskId, exportTaskId);
        // The caller's request context is captured here and copied into the pool thread, so the
        // worker runs under it and logs the same trace id.
        RequestContext rct = RequestContext.get();
        SWCThreadPoolFactory.getCommonExportThreadpool().execute(() -> {
            RequestContext.copyAndSet(rct);
            log.info("proration result export,calTaskId = {},traceId = {}", calTaskId, rct.getTraceId());
            asynExportProrationResult(filterArr, totalCount, exportTaskId, calTaskId, bgTaskId);
        });
        // The modal progress form gets the same total and task ids; it opens right after the job
        // is queued, without waiting for it to finish.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_prorationexport");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("totalCount", totalCount);
        parameter.setCustomParam("status", 0);
        parameter.setCustomParam("bgTaskId", bgTaskId);
        parameter.setCustomParam("downLoadTaskId", exportTaskId);
        getView().showForm(parameter);
        log.info("doExport end,calTaskId = {}", calTaskId);
    }

    /**
     * Runs on the pool thread: loads the payroll task once, seeds the cache, writes every page,
     * then uploads the last workbook. An exception sets issuccess to false in the cache instead of
     * propagating, and the finally block closes the workbook wb refers to.
     */
    private void asynExportProrationResult(QFilter[] qFilters, int totalCount, String exportTaskId, Long calTaskId, String bgTaskId) {
        log.info("asynExportProrationResult start,calTaskId={}", calTaskId);
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The version number, rule version id and currency amount precision are passed to
        // ProrationResultService for every page; the name feeds the file and sheet name.
        String props = "id,name,calversionno,calrulev.id,payrollgroupv.currency.amtprecision";
        QFilter idFilter = new QFilter("id", "=", calTaskId);
        DynamicObject calTaskDy = calTaskHelper.queryOriginalOne(props, new QFilter[]{idFilter});
        // The key is prorationresult_export_ followed by the export task id. totalCount, issuccess
        // and bgTaskId are stored before the first page is written.
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "prorationresult_export_%s", exportTaskId));
        cache.put("totalCount", totalCount);
        cache.put("issuccess", Boolean.TRUE);
        cache.put("bgTaskId", bgTaskId);
        // Ceiling division over persons: for example, 2500 persons with a page size of 1000 give
        // ceil(2.5) = 3 pages.
        int totalPages = (int) Math.ceil(totalCount * 1.0 / CalTableExportProgressConstants.PAGE_SIZE.intValue());
        log.info("totalPages = {},totalCount = {},pageSize = {}", totalPages, totalCount, CalTableExportProgressConstants.PAGE_SIZE);
        // 超100万，分多个文件
        SXSSFWorkbook wb = null;
        try {
            // The workbook streams with a window of 1000 rows, but setRandomAccessWindowSize(-1)
            // then makes this sheet keep all its rows in memory.
            wb = new SXSSFWorkbook(1000);
            String exportFileName = getExportFileName(calTaskDy);
            SXSSFSheet sheet = wb.createSheet();
            sheet.setRandomAccessWindowSize(-1);
            wb.setSheetName(0, exportFileName);
            this.setColumnWidth(sheet);
            createHeadRow(sheet, wb);
            List<String> fileUrlList = new ArrayList<>();
            // Data starts at row 1 because row 0 holds the header.
            int rowIndex = 1;
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                int currentPage = pageIndex;
                // Any page may roll over to a new workbook, so sheet and wb are taken back from
                // currentSheet after each call; this keeps wb on the newest workbook for the
                // finally block.
                rowIndex = queryDataAndFillSheetContent(qFilters, currentPage, calTaskDy, sheet, cache, bgTaskId, rowIndex, fileUrlList, wb);
                sheet = currentSheet;
                wb = sheet.getWorkbook();
            }
            String fileName = null;
            // If earlier files were uploaded, the last one gets the next suffix: after two uploads
            // it is named with _3, following _1 and _2. A single file keeps the plain name.
            if (fileUrlList.size() > 0) {
                int size = fileUrlList.size() + 1;
                fileName = exportFileName + "_" + size;
            } else {
                fileName = exportFileName;
            }
            String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
            // The final URL goes after the earlier ones, so the list order matches the numeric
            // suffixes.
            fileUrlList.add(url);
            cache.put("url", fileUrlList);
            // complete is set to the full total only after the last upload; per-page updates below
            // count the same persons.
            cache.put("complete", totalCount);
        } catch (Exception e1) {
            log.error("asynExportProrationResult error,calTaskId={},msg={}", calTaskId, e1.getMessage());
            log.error("asynExportProrationResult  error : ", e1);
            cache.put("issuccess", Boolean.FALSE);
        } finally {
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    log.error("wb close error.", e);
                }
            }
        }
        log.info("asynExportProrationResult end,calTaskId={}", calTaskId);
    }

    private String getExportFileName(DynamicObject calTaskDy) {
        // Combines the payroll task name with today's date as yyyyMMdd; it is evaluated on every
        // call, including each rollover.
        final String dd = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        final String calTaskName = calTaskDy.getString("name");
        return ResManager.loadKDString("分段结果表导出_{0}_{1}", "CalProrationResultExportPlugin_1", "swc-hsas-formplugin", new Object[]{calTaskName, dd});
    }

    private void setColumnWidth(SXSSFSheet sheet) {
        // Doubles the current width of the twelve exported columns 0 to 11. It reads the existing
        // width, so it runs once per fresh sheet.
        for (int i = 0; i < 12; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
    }

    /**
     * Loads one page of persons, fetches their proration rows in one service call and writes one
     * sheet row per proration row. Persons without rows are skipped but still count toward
     * progress. Returns the next free row index and leaves the current sheet in currentSheet.
     */
    private int queryDataAndFillSheetContent(QFilter[] qFilters, int currentPage, DynamicObject calTaskDy, SXSSFSheet sheet, ISWCAppCache cache, String bgTaskId, int rowIndex, List<String> fileUrlList, SXSSFWorkbook wb) throws IOException {
        log.info("queryDataAndFillSheetContent start,currentPage = {}", currentPage);
        String calVersionNo = calTaskDy.getString("calversionno");
        Long calRuleVid = calTaskDy.getLong("calrulev.id");
        final int amtPrecision = calTaskDy.getInt("payrollgroupv.currency.amtprecision");
        String fields = "id,filenumber,name,empnumber,calresultid";
        String orderBy = "empnumber asc";
        // currentPage is the page index and PAGE_SIZE the page length, with persons ordered by
        // employee number ascending.
        DynamicObject[] calPersonArr = BusinessDataServiceHelper.load("hsas_calperson", fields, qFilters, orderBy, currentPage, CalTableExportProgressConstants.PAGE_SIZE.intValue());
        log.info("calPerson size = {}", calPersonArr.length);
        List<Long> calResultIdList = Arrays.asList(calPersonArr).stream().map(obj -> obj.getLong("calresultid")).collect(Collectors.toList());
        List<Long> calPersonIdList = Arrays.asList(calPersonArr).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        ProrationResultService prorationResultService = new ProrationResultService();
        // The map is keyed by calculation person id; each value is a list of column maps keyed by
        // ProrationResultColEnum codes.
        Map<Long, List<Map<String, Object>>> prorationResultMap = prorationResultService.getProrationResult(calPersonIdList, calResultIdList, calRuleVid, calVersionNo, amtPrecision);
        List<Map<String, Object>> rowList = null;
        SXSSFRow row = null;
        for (DynamicObject calPerson : calPersonArr) {
            String fileNumber = calPerson.getString("filenumber");
            String name = calPerson.getString("name");
            String empNumber = calPerson.getString("empnumber");
            rowList = prorationResultMap.get(calPerson.getLong("id"));
            if (rowList == null || rowList.size() == 0) {
                continue;
            }
            for (Map<String, Object> rowMap : rowList) {
                // Rollover check before each row. Once rowIndex passes EXCEL_MAX_COUNT, the filled
                // workbook is uploaded under a numbered name (first rollover gives _1), closed and
                // replaced by a fresh one with a header. Writing resumes at row 1.
                if (rowIndex > EXCEL_MAX_COUNT) {
                    String exportFileName = getExportFileName(calTaskDy);
                    int size = fileUrlList.size() + 1;
                    String fileName = exportFileName + "_" + size;
                    String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
                    fileUrlList.add(url);
                    wb.close();
                    wb = new SXSSFWorkbook(1000);
                    sheet = wb.createSheet();
                    sheet.setRandomAccessWindowSize(-1);
                    wb.setSheetName(0, exportFileName);
                    setColumnWidth(sheet);
                    createHeadRow(sheet, wb);
                    rowIndex = 1;
                }
                // Every value is cast to String, so a non-String value from the service throws
                // ClassCastException. Columns 0 to 2 repeat the person's identity on each of their
                // rows.
                row = sheet.createRow(rowIndex);
                createCell(0, fileNumber, row, null);
                createCell(1, name, row, null);
                createCell(2, empNumber, row, null);
                createCell(3, (String) rowMap.get(ProrationResultColEnum.ITEMTYPE.getCode()), row, null);
                createCell(4, (String) rowMap.get(ProrationResultColEnum.ITEMNUMBER.getCode()), row, null);
                createCell(5, (String) rowMap.get(ProrationResultColEnum.ITEMNAME.getCode()), row, null);
                createCell(6, (String) rowMap.get(ProrationResultColEnum.PRORATIONINDEX.getCode()), row, null);
                createCell(7, (String) rowMap.get(ProrationResultColEnum.DATATYPE.getCode()), row, null);
                createCell(8, (String) rowMap.get(ProrationResultColEnum.RESULTVALUE.getCode()), row, null);
                createCell(9, (String) rowMap.get(ProrationResultColEnum.STARTDATE.getCode()), row, null);
                createCell(10, (String) rowMap.get(ProrationResultColEnum.ENDDATE.getCode()), row, null);
                createCell(11, (String) rowMap.get(ProrationResultColEnum.CHANGEREASON.getCode()), row, null);
                rowIndex++;
            }
        }

        // Progress counts persons, not rows: after the first page of 1000 out of 2500, complete is
        // 1000 and progress is 40, truncated to an int for the feedback call.
        Integer complete = cache.get("complete", Integer.class);
        if (complete == null) {
            complete = 0;
        }
        complete += calPersonArr.length;
        cache.put("complete", complete);
        // totalCount was stored before paging began, so unboxing here finds a value.
        int totalCount = cache.get("totalCount", Integer.class);
        Double progress = Double.parseDouble(complete.toString()) / Double.parseDouble(String.valueOf(totalCount)) * 100d;
        HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress.intValue(), "", null);
        log.info("queryDataAndFillSheetContent end,currentPage = {}", currentPage);
        // Publishes the sheet, possibly of a new workbook, for the paging loop to pick up.
        currentSheet = sheet;
        return rowIndex;
    }

    /**
     * Writes the header in row 0 in the same column order as the data rows. The style is created
     * from the given workbook because a CellStyle belongs to the workbook that made it.
     */
    private void createHeadRow(SXSSFSheet sheet, SXSSFWorkbook wb) {
        SXSSFRow headRow = sheet.createRow(0);
        CellStyle headCellStyle = getHeadColumnStyle(wb);
        createCell(0, ResManager.loadKDString("档案编号", "CalProrationResultExportPlugin_2", "swc-hsas-formplugin"), headRow, headCellStyle);
        createCell(1, ResManager.loadKDString("姓名", "CalProrationResultExportPlugin_3", "swc-hsas-formplugin"), headRow, headCellStyle);
        createCell(2, ResManager.loadKDString("工号", "CalProrationResultExportPlugin_4", "swc-hsas-formplugin"), headRow, headCellStyle);
        createCell(3, ProrationResultColEnum.ITEMTYPE.getDesc(), headRow, headCellStyle);
        createCell(4, ProrationResultColEnum.ITEMNUMBER.getDesc(), headRow, headCellStyle);
        createCell(5, ProrationResultColEnum.ITEMNAME.getDesc(), headRow, headCellStyle);
        createCell(6, ProrationResultColEnum.PRORATIONINDEX.getDesc(), headRow, headCellStyle);
        createCell(7, ProrationResultColEnum.DATATYPE.getDesc(), headRow, headCellStyle);
        createCell(8, ProrationResultColEnum.RESULTVALUE.getDesc(), headRow, headCellStyle);
        createCell(9, ProrationResultColEnum.STARTDATE.getDesc(), headRow, headCellStyle);
        createCell(10, ProrationResultColEnum.ENDDATE.getDesc(), headRow, headCellStyle);
        createCell(11, ProrationResultColEnum.CHANGEREASON.getDesc(), headRow, headCellStyle);
    }

    /**
     * Writes a string value and marks the cell as STRING; a null style leaves the default style,
     * as data rows do.
     */
    private void createCell(int cellIndex, String name, SXSSFRow headRow, CellStyle cellStyle) {
        SXSSFCell cell = headRow.createCell(cellIndex);
        cell.setCellValue(name);
        cell.setCellType(CellType.STRING);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
    }

    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // Header style: thin border on all four sides, solid 25 percent grey fill, and text
        // centred both horizontally and vertically.
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }
}
