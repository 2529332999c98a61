/*
 * Exports accumulator results to an .xlsx file in the background. mutiThreadExport runs one query
 * task per 100-row page on a pool of at most four threads, and each task fills a shared page map
 * through queryPage and getScale and then counts down the caller's latch. A separate writer thread
 * waits on the latch, assembles the pages in index order with writeFile, records a bos_exportlog
 * entry through saveExportLog and offers the file for download. Progress goes into the page cache
 * under "progress" and "complete" keys suffixed with the task id, and the header map drives both
 * the queried fields and the column order.
 */
package kd.swc.hsas.business.accumulator.accresultlist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 累加结果导出：按页多线程取数，写出Excel，记录导出日志并下载
 */
public class AccResultListExportHelper {

    private static final Log LOGGER = LogFactory.getLog(AccResultListExportHelper.class);

    /**
     * Rows per page; queryPage slices at multiples of this value, so page 2 covers result indexes
     * 200 to 299.
     */
    private static final int PAGE_SIZE = 100;

    private static final String MODULE_NAME = "swc-hsas-business";

    /**
     * 导出列：字段 -> 列名
     */
    public Map<String, String> getExportHeaders() {
        // Insertion order matters: queryPage builds each row by walking keySet, and writeFile
        // writes the captions from values in the same order, so fields and captions line up column
        // by column.
        Map<String, String> headers = new LinkedHashMap<>(16);
        headers.put("employee.number", ResManager.loadKDString("工号", "AccResultListExportHelper_0", MODULE_NAME));
        headers.put("employee.name", ResManager.loadKDString("姓名", "AccResultListExportHelper_1", MODULE_NAME));
        headers.put("salaryfile.number", ResManager.loadKDString("档案编号", "AccResultListExportHelper_2", MODULE_NAME));
        headers.put("acc.number", ResManager.loadKDString("累加器编码", "AccResultListExportHelper_3", MODULE_NAME));
        headers.put("acc.name", ResManager.loadKDString("累加器名称", "AccResultListExportHelper_4", MODULE_NAME));
        headers.put("instancenum", ResManager.loadKDString("实例号", "AccResultListExportHelper_5", MODULE_NAME));
        headers.put("startdate", ResManager.loadKDString("开始日期", "AccResultListExportHelper_6", MODULE_NAME));
        headers.put("enddate", ResManager.loadKDString("结束日期", "AccResultListExportHelper_7", MODULE_NAME));
        headers.put("currency.name", ResManager.loadKDString("币别", "AccResultListExportHelper_8", MODULE_NAME));
        headers.put("dimension1", ResManager.loadKDString("子维度1", "AccResultListExportHelper_9", MODULE_NAME));
        headers.put("resultvalue", ResManager.loadKDString("累加结果值", "AccResultListExportHelper_10", MODULE_NAME));
        return headers;
    }

    /**
     * 每页一个线程取数，全部完成后写出文件；进度写入页面缓存 progress+任务ID
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers, int totalPages,
            QFilter[] filters, CountDownLatch latch, IFormView view, int totalCount, String taskId,
            Map<Long, Integer> scaleMap) {
        // Keyed by page index so that writeFile can rebuild page order whichever thread finishes
        // first; the capacity floor of 1 keeps the constructor argument valid when totalPages is
        // 0.
        Map<Integer, List<List<Object>>> pages = new ConcurrentHashMap<>(Math.max(totalPages, 1));
        // Between one and four threads: 10 pages give 4 threads, 2 pages give 2, and 0 pages still
        // give 1.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(totalPages, 4)));
        SWCPageCache pageCache = new SWCPageCache(view);
        for (int page = 0; page < totalPages; page++) {
            final int pageIndex = page;
            pool.execute(() -> {
                try {
                    // The pool thread is given the caller's request context before the query runs.
                    RequestContext.set(ctx);
                    pages.put(pageIndex, queryPage(headers, filters, pageIndex, scaleMap));
                } finally {
                    // Because the count-down is in finally, a page whose query throws still
                    // releases the latch; its missing map entry is then caught by the size check
                    // in the writer thread.
                    latch.countDown();
                    // Locking on the shared cache keeps the two puts of one update together and
                    // stops updates from different pages from interleaving.
                    synchronized (pageCache) {
                        // Assumes the latch started at totalPages: with 8 pages and 3 done,
                        // progress is 300 / 8 = 37 and complete is 300.
                        long done = totalPages - latch.getCount();
                        pageCache.put("progress" + taskId, (int) (done * 100 / totalPages));
                        pageCache.put("complete" + taskId, done * 100L);
                    }
                }
            });
        }
        // Lets the queued tasks finish but accepts no new ones; the method itself returns without
        // waiting.
        pool.shutdown();
        Thread writer = new Thread(() -> {
            try {
                // Gives up after ten minutes, or when any page is absent from the map, and then
                // produces no file, log or download.
                if (!latch.await(10, TimeUnit.MINUTES) || pages.size() < totalPages) {
                    LOGGER.error("accresult export timed out or a page failed: " + taskId);
                    return;
                }
                File file = writeFile(fileName, headers, totalPages, pages);
                saveExportLog(ctx, fileName, file, totalCount);
                // Set only after the file is written and the log saved, so 100 means the export
                // file exists.
                pageCache.put("progress" + taskId, 100);
                try (InputStream in = new FileInputStream(file)) {
                    // The file is copied into the temporary file cache under fileName plus .xlsx,
                    // and the returned URL is sent to the view for download.
                    view.download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 10000));
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption stays visible.
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }, "accresult-export-" + taskId);
        writer.start();
    }

    private List<List<Object>> queryPage(Map<String, String> headers, QFilter[] filters, int page,
            Map<Long, Integer> scaleMap) {
        // Each call fetches the whole filtered result set ordered by id and keeps only its own
        // page's slice, so the id ordering is what keeps pages from overlapping; the two extra
        // fields feed getScale.
        DynamicObject[] results = new SWCDataServiceHelper("hsas_accresult").query("id," + String.join(",", headers.keySet()) + ",currency.amtprecision,acc.dataprecision.id", filters, "id");
        // Created per call because SimpleDateFormat is not thread-safe and each page runs on its
        // own pool thread.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<List<Object>> rows = new ArrayList<>(PAGE_SIZE);
        // Also stops at the end of the results, so with 250 results page 2 yields indexes 200 to
        // 249.
        for (int i = page * PAGE_SIZE; i < results.length && i < (page + 1) * PAGE_SIZE; i++) {
            DynamicObject result = results[i];
            List<Object> row = new ArrayList<>(headers.size());
            for (String key : headers.keySet()) {
                Object value = result.get(key);
                if (value instanceof Date) {
                    value = dateFormat.format((Date) value);
                } else if (value instanceof BigDecimal) {
                    // Amounts are rounded half up to the scale from getScale and written without
                    // an exponent, e.g. 12.345 at scale 2 becomes "12.35".
                    value = ((BigDecimal) value).setScale(getScale(result, scaleMap), BigDecimal.ROUND_HALF_UP).toPlainString();
                }
                row.add(value);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * 币别金额精度优先，其次累加器的数据精度，默认2位
     */
    private int getScale(DynamicObject result, Map<Long, Integer> scaleMap) {
        // A result that has a currency uses that currency's amount precision, even if its
        // accumulator has a data precision.
        DynamicObject currency = result.getDynamicObject("currency");
        if (currency != null) {
            return currency.getInt("amtprecision");
        }
        DynamicObject acc = result.getDynamicObject("acc");
        if (acc != null && acc.getDynamicObject("dataprecision") != null) {
            // scaleMap comes from the caller and maps a data precision id to a scale; an id not in
            // it falls back to 2.
            Integer scale = scaleMap.get(acc.getLong("dataprecision.id"));
            return scale == null ? 2 : scale;
        }
        return 2;
    }

    private File writeFile(String fileName, Map<String, String> headers, int totalPages,
            Map<Integer, List<List<Object>>> pages) throws IOException {
        // The temporary file name starts with the export name, followed by characters the JDK
        // adds.
        File file = File.createTempFile(fileName + "_", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream os = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            Row head = sheet.createRow(0);
            int col = 0;
            for (String caption : headers.values()) {
                head.createCell(col++).setCellValue(caption);
            }
            // Row 0 holds the captions, so data starts at row 1 and runs on across pages without
            // gaps.
            int rowIndex = 1;
            for (int page = 0; page < totalPages; page++) {
                // A page missing from the map contributes no rows; the writer thread has already
                // stopped before this call in that case.
                for (List<Object> values : pages.getOrDefault(page, new ArrayList<>())) {
                    Row row = sheet.createRow(rowIndex++);
                    for (int i = 0; i < values.size(); i++) {
                        // Every cell is written as text, and nulls become empty strings.
                        row.createCell(i).setCellValue(values.get(i) == null ? "" : String.valueOf(values.get(i)));
                    }
                }
            }
            workbook.write(os);
        }
        return file;
    }

    private void saveExportLog(RequestContext ctx, String fileName, File file, int totalCount) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_exportlog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        String prefixName = ResManager.loadKDString("累计结果", "AccResultListExportHelper_11", MODULE_NAME);
        // The bill number joins the localized prefix with a yyyyMMddHHmmss timestamp.
        log.set("billno", "EXPORT-" + prefixName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        log.set("creator", ctx.getCurrUserId());
        log.set("createtime", new Date());
        log.set("filename", fileName);
        // Stores the local temporary file's URI, not the download URL that was handed to the view.
        log.set("fileurl", file.toURI().toString());
        log.set("count", totalCount);
        helper.saveOne(log);
    }
}
