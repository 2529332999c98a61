/*
 * Exports calculation details or formula output messages to an xlsx workbook on a background
 * daemon thread. Both public entry points delegate to export, which captures the caller's
 * RequestContext and returns at once. The worker installs that context, writes a header row, loads
 * all rows ordered by id and writes them in pages of PAGE_SIZE. After each page it stores a
 * progress object in an app cache keyed by the download task id and counts the latch down once. At
 * the end it stores the file and records its url. On failure the latch is drained to zero so
 * anything waiting on it is released.
 */
package kd.swc.hsas.business.cal.calreport.helper;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 核算明细与公式输出消息的分页导出：后台线程逐页写入，进度记在导出进度缓存中，完成后存文件
 */
public class CalDetailExportHelper {
    private static final Log LOGGER = LogFactory.getLog(CalDetailExportHelper.class);
    /**
     * Serves as both the rows per page and the SXSSF row window, so only the 100 most recent rows
     * stay in memory.
     */
    private static final int PAGE_SIZE = 100;
    private static final String MODULE = "swc-hsas-business";

    /**
     * The header keys double as the query's select list and as the keys for reading each row, so
     * each key must be a readable field of the detail entity. Insertion order is column order.
     */
    public Map<String, String> getExportHeaders() {
        Map<String, String> headers = new LinkedHashMap<>(8);
        headers.put("salaryfile.number", ResManager.loadKDString("档案编号", "CalDetailExportHelper_0", MODULE));
        headers.put("salaryfile.name", ResManager.loadKDString("姓名", "CalDetailExportHelper_1", MODULE));
        headers.put("calstatus", ResManager.loadKDString("核算状态", "CalDetailExportHelper_2", MODULE));
        headers.put("failtype", ResManager.loadKDString("失败类型", "CalDetailExportHelper_3", MODULE));
        headers.put("errorelement", ResManager.loadKDString("出错元素", "CalDetailExportHelper_4", MODULE));
        headers.put("failmsg", ResManager.loadKDString("失败原因", "CalDetailExportHelper_5", MODULE));
        return headers;
    }

    public Map<String, String> getCalMessageExportHeaders() {
        Map<String, String> headers = new LinkedHashMap<>(4);
        headers.put("salaryfile.number", ResManager.loadKDString("档案编号", "CalDetailExportHelper_0", MODULE));
        headers.put("formula.name", ResManager.loadKDString("计算公式", "CalDetailExportHelper_6", MODULE));
        headers.put("message", ResManager.loadKDString("消息", "CalDetailExportHelper_7", MODULE));
        return headers;
    }

    /**
     * 导出核算明细
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers, int totalPages,
            QFilter[] filters, CountDownLatch countDownLatch, IFormView view, int totalCount, String downLoadTaskId) {
        // Delegates to export for the detail entity and returns before the file is written.
        export("hsas_caldetail", fileName, headers, filters, totalPages, countDownLatch, totalCount, downLoadTaskId);
    }

    /**
     * 导出公式输出消息
     */
    public void exportCalMessageData(String fileName, CalDetailExportDto dto, int totalPages, CountDownLatch countDownLatch,
            IFormView view, int totalCount, String downLoadTaskId) {
        // Headers and filters come from the dto.
        export("hsas_calmessage", fileName, dto.getHeaders(), dto.getFilters(), totalPages, countDownLatch, totalCount,
                downLoadTaskId);
    }

    private void export(String entity, String fileName, Map<String, String> headers, QFilter[] filters, int totalPages,
            CountDownLatch countDownLatch, int totalCount, String downLoadTaskId) {
        // Read on the calling thread and installed in the worker with copyAndSet before any query
        // or cache use.
        RequestContext ctx = RequestContext.get();
        Thread worker = new Thread(() -> {
            RequestContext.copyAndSet(ctx);
            // Both the cache name and the key include the task id, so exports for different tasks
            // keep separate progress.
            ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
            String key = MessageFormat.format("progressInfo_{0}", downLoadTaskId);
            CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
            progressInfo.setTotalCount(totalCount);
            // Status 1 and the total are stored before any work, so progress can be read as soon
            // as the thread starts.
            progressInfo.setStatus(1);
            cache.put(key, progressInfo);
            try (SXSSFWorkbook wb = new SXSSFWorkbook(PAGE_SIZE)) {
                SXSSFSheet sheet = wb.createSheet();
                SXSSFRow head = sheet.createRow(0);
                int col = 0;
                for (String caption : headers.values()) {
                    head.createCell(col++).setCellValue(caption);
                }
                DynamicObjectCollection rows = new SWCDataServiceHelper(entity)
                        .queryOriginalCollection(String.join(",", headers.keySet()), filters, "id");
                for (int page = 0; page < totalPages; page++) {
                    // Example: totalCount 250 and totalPages 3 give slices 0 to 99, 100 to 199 and
                    // 200 to 249. The min clamps keep subList in range, so extra pages are empty
                    // but still count the latch down.
                    List<DynamicObject> pageRows = rows.subList(Math.min(page * PAGE_SIZE, rows.size()),
                            Math.min((page + 1) * PAGE_SIZE, rows.size()));
                    for (DynamicObject row : pageRows) {
                        // getLastRowNum() + 1 appends after the header and the rows already
                        // written.
                        SXSSFRow line = sheet.createRow(sheet.getLastRowNum() + 1);
                        col = 0;
                        for (String field : headers.keySet()) {
                            Object value = row.get(field);
                            // Every value is written as text, and null becomes an empty string.
                            line.createCell(col++).setCellValue(value == null ? "" : String.valueOf(value));
                        }
                    }
                    // Example with 250 rows: page 0 reports 100, and the last page reports
                    // min(300, 250) = 250.
                    progressInfo.setCompleteCount(Math.min((page + 1) * PAGE_SIZE, totalCount));
                    cache.put(key, progressInfo);
                    countDownLatch.countDown();
                }
                // The whole workbook is stored. The returned url is recorded, then the count is
                // set to the total and the status to 2.
                progressInfo.setUrl(SWCExportDataHelper.storeFile(wb, fileName));
                progressInfo.setCompleteCount(totalCount);
                progressInfo.setStatus(2);
                cache.put(key, progressInfo);
            } catch (Exception e) {
                // Any exception is logged, and status 2 is stored without a url.
                LOGGER.error("export " + entity + " failed", e);
                progressInfo.setStatus(2);
                cache.put(key, progressInfo);
                // Counts down only what remains, so pages already counted are not counted twice.
                while (countDownLatch.getCount() > 0) {
                    countDownLatch.countDown();
                }
            }
        }, "calreport-export");
        // A daemon thread does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }
}
