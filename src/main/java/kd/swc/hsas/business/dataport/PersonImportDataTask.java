/*
 * Runs one step of a person import on a worker thread. The resolveExcel step streams the uploaded
 * file into the shared row list and releases the latch. Any other step waits for that latch,
 * builds one entity object per data row from the field keys in the second row, saves the valid
 * objects in a single call and records the outcome. Results go as JSON to the import page's cache
 * under Cached_Import_Logger and to the import log. On success or failure, the file is dropped
 * from the user's pending import cache.
 */
package kd.swc.hsas.business.dataport;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 人员导入任务：resolveExcel 解析文件，importData 按第二行的字段标识逐行保存，进度写入导入页面缓存 Cached_Import_Logger
 */
public class PersonImportDataTask implements Runnable {
    private static final Log log = LogFactory.getLog(PersonImportDataTask.class);
    /**
     * Rows 0 to 2 are the template id, the field keys and the field names, so data starts at index
     * 3.
     */
    private static final int HEAD_ROWS = 3;

    private final RequestContext ctx;
    private final PersonImportConfig conf;
    private final String step;

    public PersonImportDataTask(RequestContext ctx, PersonImportConfig conf, String step) {
        this.ctx = ctx;
        this.conf = conf;
        this.step = step;
    }

    public static String getCacheKey(String entityId, String pageId) {
        return ImportDataTask.getCacheKey(entityId, pageId);
    }

    @Override
    public void run() {
        // Installs the caller's request context on this thread first; the log, the save and the
        // user id read by removeImportCache all run on this thread.
        RequestContext.copyAndSet(ctx);
        try {
            // Any step value other than resolveExcel runs the import.
            if ("resolveExcel".equals(step)) {
                resolveExcel();
            } else {
                importData();
            }
        } catch (Throwable ex) {
            log.error(ex);
            JSONObject info = new JSONObject();
            info.put("progress", -1);
            info.put("err", ex.getMessage());
            conf.getView().getPageCache().put("Cached_Import_Logger", info.toJSONString());
            ImportLogHelper.append(conf.getLogId(), ImportLogger.formatException(ex));
            SalaryFileImportDataTask.removeImportCache(conf.getEntityId(), Sets.newHashSet(conf.getUrl()));
        }
    }

    private void resolveExcel() throws Exception {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(conf.getUrl())) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // Blank rows are dropped, so later row indexes count only non-empty rows.
                    if (!row.isEmpty()) {
                        conf.getRows().add(row.getData());
                    }
                }
            });
        } finally {
            // Released even when reading fails, so the waiting import wakes at once instead of
            // after its timeout.
            conf.getResolved().countDown();
        }
    }

    private void importData() throws Exception {
        // Waits up to 60 seconds for the resolving step; a timeout fails the import through the
        // error path in run.
        if (!conf.getResolved().await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException(ResManager.loadKDString("解析文件超时。", "PersonImportDataTask_0", "swc-hsas-business"));
        }
        List<Map<Integer, String>> rows = conf.getRows();
        Map<Integer, String> keys = rows.size() > 1 ? rows.get(1) : null;
        // Needs the key row plus at least one data row; with 3 or fewer resolved rows there is
        // nothing to import.
        if (keys == null || rows.size() <= HEAD_ROWS) {
            throw new IllegalStateException(ResManager.loadKDString("文件中没有数据。", "PersonImportDataTask_1", "swc-hsas-business"));
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(conf.getEntityId());
        ImportLogger logger = new ImportLogger();
        List<DynamicObject> saved = new ArrayList<>();
        // Example: 8 resolved rows give a total of 5, read from indexes 3 to 7.
        int total = rows.size() - HEAD_ROWS;
        for (int i = HEAD_ROWS; i < rows.size(); i++) {
            Map<Integer, String> data = rows.get(i);
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<Integer, String> key : keys.entrySet()) {
                // Keys containing a dot are skipped, so only direct properties are set. Each value
                // is the raw cell string, or null where the row has no cell in that column.
                if (key.getValue().indexOf('.') < 0) {
                    obj.set(key.getValue(), data.get(key.getKey()));
                }
            }
            // 编码、名称必填
            if (StringUtils.isBlank(obj.getString("number")) || StringUtils.isBlank(obj.getString("name"))) {
                // Logged with the 1-based position among the kept rows, so index 3 is logged as
                // row 4; the row counts as failed and is not saved.
                logger.log(i + 1, ResManager.loadKDString("编码和名称不能为空。", "PersonImportDataTask_2", "swc-hsas-business")).fail();
                continue;
            }
            saved.add(obj);
        }
        // All valid rows are saved together in one call after the loop.
        BusinessDataWriter.save(type, saved.toArray());
        int failed = total - saved.size();
        JSONObject detail = new JSONObject();
        detail.put("failed", failed);
        // The error file is written only when some row failed; its path goes into the log detail
        // under the entity id.
        if (failed > 0) {
            File errFile = File.createTempFile("importerror", ".txt");
            Files.write(errFile.toPath(), logger.toString().getBytes(StandardCharsets.UTF_8));
            detail.put("errFile", errFile.getPath());
        }
        JSONObject infos = new JSONObject();
        infos.put(conf.getEntityId(), detail);
        JSONObject data = new JSONObject();
        data.put("info", infos);
        ImportLogHelper.logAll(conf.getLogId(), data.toJSONString(), total, failed);

        JSONObject info = new JSONObject();
        info.put("progress", 100);
        // For a total of 5 this reports rowindex 7 and lastrowindex 8, with progress 100 marking
        // completion.
        info.put("rowindex", total + 2);
        info.put("lastrowindex", total + HEAD_ROWS);
        info.put("total", total);
        info.put("succeed", saved.size());
        info.put("failed", failed);
        conf.getView().getPageCache().put("Cached_Import_Logger", info.toJSONString());
        SalaryFileImportDataTask.removeImportCache(conf.getEntityId(), Sets.newHashSet(conf.getUrl()));
    }
}
