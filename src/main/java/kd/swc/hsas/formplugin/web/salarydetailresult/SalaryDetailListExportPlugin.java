/*
 * Exports the calculation-person list shown in this list view to an Excel file in the background,
 * once the export operation succeeds. On the request thread it gathers the selected rows, the
 * payroll task snapshot, the result template's headers and the page-cache settings. It then opens
 * a modal progress form and a floating background task. A one-off pool thread builds a streaming
 * workbook with summary and header rows, then hands each page of rows to a second pool, where
 * pages fetch their data in parallel and write under a shared lock. Each page counts down a latch
 * whose count drives the progress stored in the page cache under keys suffixed with the download
 * id. When every page has counted down without failure, the total row is added, widths are set and
 * flushAll writes the file and stores its URL.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.salarydeatilresult.export.SalaryDetailResultExportHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salarydeatilresult.service.SalaryDetailResultListService;
import kd.swc.hsas.business.salaryresultlist.service.HSASCalResultTplService;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsas.formplugin.web.salarydetailresult.dto.SalaryResultTplExportDto;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 薪资明细结果表导出
 */
public class SalaryDetailListExportPlugin extends AbstractCalPersonListViewBasePlugin {

    private static final Log logger = LogFactory.getLog(SalaryDetailListExportPlugin.class);

    /**
     * Operation key whose successful completion starts the export; no other operation reaches
     * doExport.
     */
    private static final String EXPORT = "donothing_export";
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    /**
     * 模块固定标识
     */
    private static final String MODULE_NAME = "swc-hsas-formplugin";



    /**
     * Starts the export only after the framework reports the operation as successful. A null
     * result, a failed result or any other operation key leaves the view untouched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess() && EXPORT.equals(opKey)) {
            doExport();
        }
    }


    /**
     * Collects everything the background export needs while still on the request thread, where the
     * view, its page cache and the form parameters are reachable. It returns without exporting or
     * showing progress when the payroll task snapshot cannot be loaded.
     */
    private void doExport() {
        logger.info("start to export SalaryDetailResult info!");
        HSASCalResultTplService service = new HSASCalResultTplService();
        // A BillList control bound to the current list view is built here only to read the rows
        // the user has ticked in it.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_calperson");
        ListView listView = (ListView) getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);

        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        // Primary keys are cast to Long, so every selected row must carry a Long key. An empty
        // selection gives an empty array, and what that means for the filters depends on
        // getQueryFilters.
        for (int index = 0; index < size; index++) {
            selectRows[index] = (Long) selectedRows.get(index).getPrimaryKeyValue();
        }
        // The payroll task id comes from the custom parameter this list was opened with. The same
        // id feeds the query filters, the task snapshot and the template lookups.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        QFilter[] filters = getQueryFilters(calTaskId, selectRows);
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String parentPageId = getView().getPageId();
        // The result template id is read from an application cache keyed by this page's id plus a
        // fixed suffix, so it must have been stored there earlier for this page.
        Long calResultTplId = (Long) appCache.get(parentPageId + "_calResultTplCache", Long.class);
        String pageId = getView().getPageId();
        SalaryDetailResultListHelper tplHelper = new SalaryDetailResultListHelper();
        DynamicObject taskInfo = getTaskInfo(calTaskId);
        // Without a task snapshot there is no file name, currency or summary rows, so the export
        // stops here.
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            return;
        }
        Map<String, Map<String, Object>> gridItemInfo = tplHelper.getCalResultTplInfo(calResultTplId, getView(), calTaskId);
        logger.info("export get gridItemInfo is:{}", gridItemInfo.toString());
        Map<String, String> calPersonInfo = tplHelper.getCalPersonListInfo(calResultTplId, getView());
        logger.info("export get calPersonInfo is:{}", calPersonInfo.toString());
        // The same header map later drives the head rows, the column count of the total row and
        // the width pass in flushAll.
        Map<String, String> headers = tplHelper.getExportHeaders(calResultTplId, pageId, false, gridItemInfo, calPersonInfo);
        logger.info("export get getExportHeaders is:{}", headers.toString());
        SWCPageCache pageCache = new SWCPageCache( getView());
        Boolean showCurrency = pageCache.get("showcurrency", Boolean.class);
        // A missing currency flag is treated as false, so the unboxing in the page threads cannot
        // fail.
        if (showCurrency == null) {
            showCurrency = false;
        }
        logger.info("export get showCurrency is:{}", showCurrency);
        // The sort order may be null; it is passed through unchanged to every page query.
        String orderStr = pageCache.get("orderStr", String.class);
        logger.info("export get orderStr is:{}", orderStr);
        SalaryResultTplExportDto.Builder builder = new SalaryResultTplExportDto.Builder();
        builder.setFilters(filters).setCalTaskId(calTaskId).setGridItemInfo(gridItemInfo).setTaskInfo(taskInfo).setHeaders(headers).setService(service).setPageId(pageId).setShowCurrency(showCurrency);
        // This id ties together the page-cache keys, the progress form, the floating task's
        // application cache and the task-info cache for this one export.
        String downLoadTaskId = TaskUtil.getExportTaskID();
        logger.info("export get downLoadTaskId is:{}", downLoadTaskId);
        doExport(builder, downLoadTaskId,calPersonInfo,orderStr);
    }

    /**
     * Counts rows on the request thread, opens the progress UI, then leaves the rest to pool
     * threads, so this method returns before any row is written.
     */
    private void doExport(SalaryResultTplExportDto.Builder builder, String downLoadTaskId, Map<String, String> calPersonInfo, String orderStr) {
        SalaryResultTplExportDto dto = builder.build();
        SalaryDetailResultListService service = new SalaryDetailResultListService();
        QFilter[] filters = dto.getFilters();
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_calperson", filters);
        // Pages are the row count divided by PAGE_SIZE, rounded up. With a page size of 1000, 2500
        // rows give ceil(2.5) = 3 pages, and 0 rows give 0 pages.
        int totalPages = (int) Math.ceil(totalElements * 1.0 / CalTableExportProgressConstants.PAGE_SIZE);
        // One count per page. Each page thread counts down once whether it succeeds or fails, and
        // a zero-page export starts with the latch already open.
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        String floatingTaskId = openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);
        Long calTaskId = dto.getCalTaskId();
        DynamicObject taskInfo = dto.getTaskInfo();
        Map<String, Map<String, Object>> gridItemInfo = dto.getGridItemInfo();
        Map<String, String> headers = dto.getHeaders();
        LocalDate now = LocalDate.now();
        // Month and day are zero-padded, so 5 March becomes 0305; the file and sheet name end with
        // the task name followed by that text.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = MessageFormat.format(ResManager.loadKDString("薪资明细结果表导出_{0}_{1}", "SalaryDetailListExportPlugin_0", MODULE_NAME), taskInfo.getString("name"), date);
        // The request context is captured here and copied into each pool thread, since those
        // threads do not otherwise carry the caller's context.
        RequestContext ctx = RequestContext.get();
        CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        progressInfo.setFloatingTaskId(floatingTaskId);
        Boolean isShowCurrency = dto.getShowCurrency();
        // Shared by all page queries, which fill it with the running totals later written as the
        // total row.
        Map<String, Object> totalValMap = new HashMap<>(16);
        DynamicObject currencyObj = taskInfo.getDynamicObject("payrollgroupv.currency");
        // Maps column index to width. It is grown by the summary, head and content writers and by
        // the total row, then applied to the sheet before flushAll.
        Map<Integer, Integer> columnWidthMap = new HashMap<>(headers.size());
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            logger.info("starting export data: {}", stopWatch.toString());
            try {
                SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE);
                Throwable e = null;
                try {
                    SXSSFSheet sheet = wb.createSheet();
                    // A window of -1 keeps every row of this sheet in memory, because pages finish
                    // in any order and each must still create rows at its own offsets; memory
                    // therefore grows with the row count.
                    sheet.setRandomAccessWindowSize(-1);
                    wb.setSheetName(0, fileName);
                    SalaryDetailResultExportHelper helper = new SalaryDetailResultExportHelper();
                    // Summary rows about the task start at row 0, and the returned index is used
                    // to place the head rows.
                    int rowIndex = helper.writeAbstractRows(sheet, taskInfo, columnWidthMap, 0);
                    logger.info("export get rowindex columnWidthMap is:{}, rowIndex is:{}", columnWidthMap,rowIndex);
                    rowIndex = helper.write2ExportHead(sheet, headers, gridItemInfo, columnWidthMap, rowIndex + 1);
                    // An extension may add rows after the head, so the index it leaves in the
                    // event is where data begins.
                    rowIndex = invokeAfterBuildHead(new AfterBuildHeadEvent(sheet, taskInfo, gridItemInfo, headers, rowIndex));
                    int currRowIndex = rowIndex;
                    // A single lock serves all pages, since the streaming sheet and the shared
                    // width map are written from several threads. Only the write is guarded, so
                    // the data queries still run in parallel.
                    Lock lock = new ReentrantLock();
                    // Set by any page that throws, so a workbook with a missing page is never
                    // written.
                    AtomicBoolean pageFailed = new AtomicBoolean(false);
                    for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                        // Copies the loop index into an effectively final local so the lambda can
                        // use it.
                        int currentPage = pageIndex;
                        SWCThreadPoolFactory.getCalresultExportNewThreadpool().execute(() -> {
                            // only release the lock when this thread actually acquired it
                            boolean locked = false;
                            try {
                                RequestContext.copyAndSet(ctx);
                                // Fetches one page of rows by page number and size, adding to the
                                // shared totals map as a side effect.
                                List<Map<String, Object>> data = service.getExportData(filters, gridItemInfo, calTaskId, calPersonInfo, isShowCurrency, currencyObj, currentPage, CalTableExportProgressConstants.PAGE_SIZE, totalValMap, orderStr);
                                logger.info("export get export data end");
                                lock.lock();
                                locked = true;
                                // Each page owns a fixed block of rows: page 2, with a page size
                                // of 1000 and data starting at row 5, begins at row 2005. Blocks
                                // never overlap as long as every page but the last holds a full
                                // page.
                                helper.write2ExportContent(sheet, currentPage * CalTableExportProgressConstants.PAGE_SIZE + currRowIndex, null, null, data, headers, gridItemInfo, columnWidthMap, false);
                                logger.info("export write export data end");
                            } catch (Exception e2) {
                                pageFailed.set(true);
                                logger.error("CalTableExportPlugin.doExportAll.error. ", e2);
                                // A failed page is logged and skipped; the finally block still
                                // counts it down, so the latch reaches zero, but the flag keeps
                                // the file with that page's rows missing from being written.
                                return;
                            } finally {
                                if (locked) {
                                    lock.unlock();
                                }
                                // Counted down before progress is read, so this page is included
                                // in the figures below.
                                countDownLatch.countDown();
                                SWCPageCache pageCache = new SWCPageCache(getView());
                                // Progress is the share of counted-down pages, rounded half-even
                                // to two decimals. With 4 pages and 3 finished, the count is 1 and
                                // progress is 75.0.
                                double percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
                                double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                                long complete = 0L;
                                // For a single short page, all rows are reported done as soon as
                                // it finishes. Otherwise rows done are finished pages times
                                // PAGE_SIZE, capped at the total, so 3 pages of 1000 over 2500
                                // rows report 2500.
                                if (totalElements < CalTableExportProgressConstants.PAGE_SIZE) {
                                    complete = totalElements;
                                } else {
                                    complete = (totalPages - countDownLatch.getCount()) * CalTableExportProgressConstants.PAGE_SIZE;
                                    if (complete > totalElements) {
                                        complete = totalElements;
                                    }
                                }
                                // Keys carry the download id, so entries of separate exports in
                                // the same page cache do not clash.
                                pageCache.put("progress" + downLoadTaskId, progress);
                                pageCache.put("complete" + downLoadTaskId, complete);
                                pageCache.saveChanges();
                                logger.info("export write getFloatingCustom start");
                                Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
                                logger.info("export write getFloatingCustom end");
                                HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, (int)progress, "", customData);
                                // The floating task is marked completed here, by whichever page
                                // brings the row count to the total. This happens before the total
                                // row and the file are written.
                                if (complete >= totalElements) {
                                    HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", customData);
                                }
                                logger.info("export write feedbackProgress end");
                                TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int)complete, downLoadTaskId);
                                logger.info("export write addTaskInfoToCache end");
                            }
                        });
                    }
                    // Waits up to 30 minutes for all pages. On a timeout or a failed page, nothing
                    // more is written, the workbook is only closed and no URL is stored.
                    if (countDownLatch.await(30L, TimeUnit.MINUTES) && !pageFailed.get()) {
                        Map<String, Object> totalRowMap = new HashMap<>(16);
                        List<Map<String, String>> headList = helper.HeadMapToListMap(headers, gridItemInfo);
                        // The first head column carries the total label; a total stored under that
                        // same key in totalValMap would overwrite it in the loop below.
                        totalRowMap.put((headList.get(0)).get("key"), ResManager.loadKDString("合计", "SalaryDetailResultListService_0", "swc-hsas-business"));
                        for (Map.Entry<String, Object> entry : totalValMap.entrySet()) {
                            totalRowMap.put(entry.getKey(), entry.getValue());
                        }
                        // The total row goes straight after the last data row; with 2500 rows and
                        // data starting at row 5 it lands at row 2505.
                        int beginIndex = totalElements + currRowIndex;
                        SXSSFRow contentRow = sheet.createRow(beginIndex);
                        logger.info("export start total headList start");
                        // Styles are cached by style key so each distinct style is created once
                        // per workbook rather than once per cell, keeping within the workbook's
                        // cell-style limit.
                        Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
                        for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                            SXSSFCell columnCell = contentRow.createCell(columnIndex);
                            String key = headList.get(columnIndex).get("key");
                            if (null != key) {
                                Object value = totalRowMap.get(key);
                                if (value != null) {
                                    String dataType = "";
                                    // Strings, such as the total label, are written as text and
                                    // any other value as an amount.
                                    if (value instanceof String) {
                                        dataType = "text";
                                    } else {
                                        dataType = "amount";
                                    }
                                    if (value != null) {
                                        logger.info("export start total getColumnWidth start");
                                        int columnWidth = SalaryDetailResultExportHelper.getColumnWidth(String.valueOf(value));
                                        // A column only ever widens. The map must already hold an
                                        // entry for this index, because a missing one would fail
                                        // on unboxing.
                                        if (columnWidth > columnWidthMap.get(Integer.valueOf(columnIndex))) {
                                            columnWidthMap.put(Integer.valueOf(columnIndex), Integer.valueOf(columnWidth));
                                        }
                                        logger.info("export start total getColumnWidth end");
                                    }
                                    SalaryDetailResultExportHelper.parseCellValue(columnCell, value, dataType);
                                    columnCell.setCellType(SalaryDetailResultExportHelper.getCellType(dataType));
                                    logger.info("export start total getItemInfo start");
                                    Map<String, Object> itemInfo = SalaryDetailResultExportHelper.getItemInfo(gridItemInfo, key);
                                    // A total may carry a sign under its key plus _sign, which
                                    // together with the item info selects the cell style.
                                    String sign = (String)totalRowMap.get(key + "_sign");
                                    String cellStyleKey = SalaryDetailResultExportHelper.getCellStyleKey(itemInfo, sign);
                                    CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                                    if (defaultStyle == null) {
                                        defaultStyle = SalaryDetailResultExportHelper.getDefaultCellStyle(itemInfo, sign, wb);
                                        cellStyleMap.put(cellStyleKey, defaultStyle);
                                    }
                                    columnCell.setCellStyle(defaultStyle);
                                }
                            }
                        }
                        // Widths collected across all writers are applied once here; flushAll then
                        // multiplies them.
                        for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                            Integer columnWidth = columnWidthMap.get(Integer.valueOf(columnIndex));
                            if (columnWidth != null)
                                sheet.setColumnWidth(columnIndex, columnWidth.intValue());
                        }
                        logger.info("export start flushAll start");
                        flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo, totalElements);
                        logger.info("export start flushAll end");
                    }
                } catch (Throwable e1) {
                    // Records the failure so the finally block can attach any close failure to it
                    // as suppressed rather than replace it, the same handling try-with-resources
                    // gives.
                    e = e1;
                    throw e1;
                } finally {
                    if (wb != null) {
                        if (e != null) {
                            try {
                                wb.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            wb.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from building, writing or closing ends here and is only logged;
                // progress stays as the page threads last set it.
                logger.error("CalTableExportPlugin.SXSSFWorkbook.error. ", e);
            }
        });
    }

    /**
     * Runs afterBuildHead through the HR plugin proxy, with SalaryDetailResultExportExtPlugin as
     * the default implementation. It returns the row index the event holds afterwards, which stays
     * unchanged if nothing moved it.
     */
    private int invokeAfterBuildHead(AfterBuildHeadEvent arg) {
        ISalaryDetailResultExportExtPlugin iSalaryDetailResultExportPlugin = new SalaryDetailResultExportExtPlugin();
        HRPluginProxy<ISalaryDetailResultExportExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                iSalaryDetailResultExportPlugin, ISalaryDetailResultExportExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin#afterBuildHead",
                null);
        hrPluginProxy.callReplaceIfPresent(extPlugin -> {
            extPlugin.afterBuildHead(arg);
            return null;
        });
        return arg.getCurrRowIndex();
    }


    /**
     * 关闭文档
     *
     * @param headers,          导出头
     * @param sheet,            workbook
     * @param fileName,         导出文件名
     * @param totalPages,       总页数
     * @param stopWatch,        计时器
     * @param countDownLatch,   juc倒计数工具
     * @param downLoadTaskId,   导出动态缓存标志
     * @param progressInfo,     任务VO
     * @param totalElements     总条数
     */

    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages, StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId, CalTableExportProgressInfo progressInfo, int totalElements) throws IOException {
        // Multiplies each header column's current width by four before the workbook is written
        // out, so a width of 2000 becomes 8000.
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 4);
        }
        // Writes the whole workbook and returns the download URL stored below.
        String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
        SWCPageCache pageCache = new SWCPageCache(getView());
        Double percent;
        // Zero pages counts as complete. Otherwise the latch gives the finished share, which is
        // 100 whenever this runs after a successful await.
        if (totalPages <= 0) {
            percent = 100.0;
        } else {
            percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
        }
        String floatingTaskId = progressInfo.getFloatingTaskId();
        if (!StringUtils.isEmpty(floatingTaskId)) {
            Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, percent.intValue(), "", customData);
        }
        // The URL, progress and row count reach the page cache only at 100 percent, so a partial
        // result never exposes a URL.
        if (percent.intValue() >= 100) {
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put("progress" + downLoadTaskId, percent);
            pageCache.put("complete" + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);
            if (!StringUtils.isEmpty(floatingTaskId)) {
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", null);
            }
        }
        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        // The task-info cache gets the final figures whether or not the 100 percent branch ran,
        // with the completed count set to the total.
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, totalElements, downLoadTaskId);
        stopWatch.stop();
        logger.info("ending export data: {},countdown: {}", stopWatch.toString(), countDownLatch.getCount());
    }


    /**
     * Opens the modal progress form for this download and creates the floating background task
     * that the page threads report to, returning that task's id.
     */
    private String openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch, String downLoadTaskId) {
        String pageId = getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", Integer.valueOf(totalCount));
        para.setCustomParam("status", Integer.valueOf(0));
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        String caption = ResManager.loadKDString("薪资明细结果表导出进度", "SalaryResultListExportPlugin_1", MODULE_NAME);
        para.setCaption(caption);
        SWCPageCache pageCache = new SWCPageCache(getView());
        // With no pages the export is done at once, so progress starts at 100. Otherwise the latch
        // is still full here, so the integer division and the product of zero finished pages both
        // store 0.
        if (totalPages <= 0) {
            pageCache.put("progress" + downLoadTaskId, 100);
            para.setCustomParam("progress", 100);
        } else {
            pageCache.put("progress" + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put("complete" + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100L);
        }
        pageCache.saveChanges();
        Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
        String taskName = ResManager.loadKDString("导出 - 薪资明细结果表", "SalaryResultListExportPlugin_2", MODULE_NAME);
        // The floating task is created with the same custom data that every later progress report
        // sends.
        String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_exportsalarydetaillist", taskName, true, pageId, customData);
        cacheFloatingTaskId(downLoadTaskId, floatingTaskId);
        // The close callback carries the key openExportProgressBar, under which this plugin
        // receives the progress form's close event.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
        return floatingTaskId;
    }


    /**
     * 获取计算任务快照
     *
     * @param calTaskId
     * @return taskInfo
     */
    public DynamicObject getTaskInfo(Long calTaskId) {
        // Loads one payroll task by id with the listed fields, including the payroll group's
        // currency fields read later as the currency object. doExport checks the result with
        // isEmpty when no row matches.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String field = "name,simplename,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.bsled,paysubjectv.name,paysubjectv.bsed,paysubjectv.bsled,payrolldate,calcount,aftercal,periodcategory,period.name,payrollgroupv.currency.amtprecision,STARTDATE,ENDDATE,payrollgroupv.currency.name,payrollgroupv.currency.number,exratedate";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = {taskFilter};
        return helper.queryOne(field, filters);
    }

    private void cacheFloatingTaskId(String downLoadTaskId, String floatingTaskId) {
        // One application cache per download id stores this class's name and the floating task id
        // against that id.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
        appCache.put("className", SalaryDetailListExportPlugin.class.getName());
        appCache.put("floatingTaskId", floatingTaskId);
    }

    private Map<String, Object> getFloatingCustom(String downLoadTaskId) {
        // Custom data for every floating-task report: the download id and the localized caption,
        // two entries, which matches the initial capacity.
        Map<String, Object> customData = new HashMap<>(2);
        customData.put("downLoadTaskId", downLoadTaskId);
        String caption = ResManager.loadKDString("薪资明细结果表导出进度", "SalaryResultListExportPlugin_1", MODULE_NAME);
        customData.put("caption", caption);
        return customData;
    }


}
