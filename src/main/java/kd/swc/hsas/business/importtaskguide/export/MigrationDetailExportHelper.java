/*
 * Exports failed migration verification details to Excel, fetching one 100-id page per task on a
 * fixed pool of at most four threads. Each task stores its rows in a shared concurrent map keyed
 * by page index, counts down the caller's latch and writes progress into the page cache. A
 * separate writer thread waits on the latch for up to ten minutes, writes every page in index
 * order to a temp .xlsx and triggers the download. The caller must supply a latch counting exactly
 * totalPages and an id list that fills those pages, and mutiThreadExport returns before any of
 * this finishes.
 */
package kd.swc.hsas.business.importtaskguide.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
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
 * 历史数据迁移失败明细(hsas_verifydetail)导出：每页100条一个线程取数，全部完成后写出Excel并下载
 */
public class MigrationDetailExportHelper {

    private static final Log LOGGER = LogFactory.getLog(MigrationDetailExportHelper.class);

    private static final int PAGE_SIZE = 100;

    private static final String MODULE_NAME = "swc-hsas-business";

    /**
     * 导出列：字段 -> 列名
     */
    public Map<String, String> getExportHeaders() {
        // Key order here drives both the queried field list and the column order, so queryPage's
        // values line up with writeFile's captions.
        Map<String, String> headers = new LinkedHashMap<>(8);
        headers.put("caltaskname", ResManager.loadKDString("薪资核算任务", "MigrationDetailExportHelper_0", MODULE_NAME));
        headers.put("salaryfilenumber", ResManager.loadKDString("档案编号", "MigrationDetailExportHelper_1", MODULE_NAME));
        headers.put("name", ResManager.loadKDString("姓名", "MigrationDetailExportHelper_2", MODULE_NAME));
        headers.put("failtype", ResManager.loadKDString("失败类型", "MigrationDetailExportHelper_3", MODULE_NAME));
        headers.put("errorelement", ResManager.loadKDString("错误元素", "MigrationDetailExportHelper_4", MODULE_NAME));
        headers.put("failmsg", ResManager.loadKDString("失败原因", "MigrationDetailExportHelper_5", MODULE_NAME));
        return headers;
    }

    /**
     * 每页一个线程取数，进度写入页面缓存 progress+任务ID，全部完成后写出文件并下载
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers, int totalPages,
            CountDownLatch latch, IFormView view, int totalCount, String taskId, List<Long> ids) {
        Map<Integer, List<List<Object>>> pages = new ConcurrentHashMap<>(Math.max(totalPages, 1));
        // Pool size is clamped to 1..4: 10 pages give 4 threads, 2 pages give 2, 0 pages still
        // give 1.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(totalPages, 4)));
        SWCPageCache pageCache = new SWCPageCache(view);
        for (int page = 0; page < totalPages; page++) {
            // Page slices take ids [page*100, min(size,(page+1)*100)); with 250 ids page 2 gets
            // indexes 200..249. totalPages must not exceed the pages the ids fill, or subList
            // throws. The slice is copied so the task does not depend on the caller's list.
            final List<Long> pageIds = new ArrayList<>(ids.subList(page * PAGE_SIZE, Math.min(ids.size(), (page + 1) * PAGE_SIZE)));
            final int pageIndex = page;
            pool.execute(() -> {
                try {
                    // Pool threads do not carry the caller's request context, so it is set before
                    // querying.
                    RequestContext.set(ctx);
                    pages.put(pageIndex, queryPage(headers, pageIds));
                } finally {
                    // Counting down in finally means a page whose query threw still releases the
                    // writer; its absence is then caught by the size check.
                    latch.countDown();
                    // Locking on the shared cache keeps each worker's two puts together. With 4
                    // pages and count 1 left, done is 3, progress 75 and complete 300.
                    synchronized (pageCache) {
                        long done = totalPages - latch.getCount();
                        pageCache.put("progress" + taskId, (int) (done * 100 / totalPages));
                        pageCache.put("complete" + taskId, done * 100L);
                    }
                }
            });
        }
        // Shutdown stops new submissions but lets queued pages run; this method does not wait for
        // them.
        pool.shutdown();
        Thread writer = new Thread(() -> {
            try {
                // On timeout or any missing page the writer logs and stops, so no file is
                // downloaded.
                if (!latch.await(10, TimeUnit.MINUTES) || pages.size() < totalPages) {
                    LOGGER.error("migration detail export timed out or a page failed: " + taskId);
                    return;
                }
                File file = writeFile(fileName, headers, totalPages, pages);
                pageCache.put("progress" + taskId, 100);
                try (InputStream in = new FileInputStream(file)) {
                    view.download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 10000));
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the thread's interrupted state is not lost.
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }, "migration-export-" + taskId);
        writer.start();
    }

    private List<List<Object>> queryPage(Map<String, String> headers, List<Long> ids) {
        // Selects id plus every header field and sorts by id, so rows within one page come out in
        // id order.
        DynamicObject[] details = new SWCDataServiceHelper("hsas_verifydetail").query("id," + String.join(",", headers.keySet()),
            new QFilter[] {new QFilter("id", "in", ids)}, "id");
        List<List<Object>> rows = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            List<Object> row = new ArrayList<>(headers.size());
            for (String key : headers.keySet()) {
                // Values are added in header key order, matching the caption columns.
                row.add(detail.get(key));
            }
            rows.add(row);
        }
        return rows;
    }

    private File writeFile(String fileName, Map<String, String> headers, int totalPages,
            Map<Integer, List<List<Object>>> pages) throws IOException {
        // createTempFile needs a prefix of at least three characters, so fileName must not be
        // empty.
        File file = File.createTempFile(fileName + "_", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream os = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            Row head = sheet.createRow(0);
            int col = 0;
            for (String caption : headers.values()) {
                head.createCell(col++).setCellValue(caption);
            }
            // Data starts right below the header, and pages are appended by index, not by the
            // order they finished.
            int rowIndex = 1;
            for (int page = 0; page < totalPages; page++) {
                for (List<Object> values : pages.getOrDefault(page, new ArrayList<>())) {
                    Row row = sheet.createRow(rowIndex++);
                    for (int i = 0; i < values.size(); i++) {
                        // Every value is written as text, with null as an empty string.
                        row.createCell(i).setCellValue(values.get(i) == null ? "" : String.valueOf(values.get(i)));
                    }
                }
            }
            workbook.write(os);
        }
        return file;
    }
}
