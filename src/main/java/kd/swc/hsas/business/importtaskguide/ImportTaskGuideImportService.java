/*
 * Reads the first sheet of an uploaded .xlsx file, checks it, and writes each non-blank data row
 * to the staging entity hsas_temporarydata. The second sheet row supplies field keys, which must
 * include every key from ImportTaskGuideExportService.getTemplateColumns. Rows from the third
 * onward are mapped by column position onto these keys. Columns whose key is an item head become
 * itementry rows, and the rest are set directly as staging fields. An errorMsg result means
 * nothing was saved.
 */
package kd.swc.hsas.business.importtaskguide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 历史数据迁移导入：解析上传的模板文件，校验后写入中间表(hsas_temporarydata，数据状态已导入0)
 */
public class ImportTaskGuideImportService {

    private static final String MODULE_NAME = "swc-hsas-business";

    private final String url;
    private final Long importTaskId;
    private final Long migrationTplId;

    public ImportTaskGuideImportService(String url, Long importTaskId, Long migrationTplId) {
        this.url = url;
        this.importTaskId = importTaskId;
        this.migrationTplId = migrationTplId;
    }

    /**
     * 解析并校验：模板第二行须为模板字段标识，每行须有档案编号；有错时返回 errorMsg，否则写入中间表并返回 totalCount 与 cacheKey
     */
    public Map<String, String> parseAndCheckExcelData(String writeTaskType, Long orgId, String parentPageId, String taskName)
        throws IOException {
        Map<String, String> result = new HashMap<>(4);
        List<Map<String, String>> rows = new ArrayList<>(16);
        // A file: URI goes through URI so that percent-encoded characters are decoded. Any other
        // string is used as a plain path.
        File file = url.startsWith("file:") ? new File(URI.create(url)) : new File(url);
        try (InputStream in = new FileInputStream(file); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            Row keyRow = sheet.getRow(1);
            List<String> keys = new ArrayList<>();
            // Reads cells up to the key row's last cell number. A missing key row leaves keys
            // empty, which fails the check below. Blank key cells become empty-string keys.
            for (int col = 0; keyRow != null && col < keyRow.getLastCellNum(); col++) {
                keys.add(formatter.formatCellValue(keyRow.getCell(col)));
            }
            if (!keys.containsAll(ImportTaskGuideExportService.getTemplateColumns().keySet())) {
                result.put("errorMsg", ResManager.loadKDString("文件不是本任务的导入模板，请下载模板后填写。", "ImportTaskGuideImportService_0", MODULE_NAME));
                return result;
            }
            // Index 2 is the third sheet row. The first row is never read.
            for (int index = 2; index <= sheet.getLastRowNum(); index++) {
                Row row = sheet.getRow(index);
                if (row == null) {
                    continue;
                }
                Map<String, String> values = new HashMap<>(keys.size());
                // Only columns that have a key are read, so data past the key row's width is
                // ignored. If a key repeats, the later column's value wins.
                for (int col = 0; col < keys.size(); col++) {
                    values.put(keys.get(col), formatter.formatCellValue(row.getCell(col)).trim());
                }
                // Rows whose cells are all empty after trimming are skipped silently, so trailing
                // blank rows do not trip the file-number check.
                if (values.values().stream().allMatch(String::isEmpty)) {
                    continue;
                }
                // Validation stops at the first offending row and returns before anything is
                // saved. The message uses index + 1, the one-based sheet row number, so index 4 is
                // reported as row 5.
                if (values.get("salaryfilenumber").isEmpty()) {
                    result.put("errorMsg", String.format(ResManager.loadKDString("第%s行档案编号不能为空。", "ImportTaskGuideImportService_1", MODULE_NAME), index + 1));
                    return result;
                }
                rows.add(values);
            }
        }
        if (rows.isEmpty()) {
            result.put("errorMsg", ResManager.loadKDString("文件中没有数据。", "ImportTaskGuideImportService_2", MODULE_NAME));
            return result;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // A column key found in this map marks an item column. Any other key is treated as a
        // staging field name.
        Map<String, Map<String, String>> itemHeads = ImportTaskGuideExportService.getItemHeads(migrationTplId, importTaskId);
        for (Map<String, String> values : rows) {
            DynamicObject data = helper.generateEmptyDynamicObject();
            // 项目列的值写入项目分录 itementry（项目类型、项目id、数据类型、值），其余列为中间表字段
            values.forEach((key, value) -> {
                Map<String, String> head = itemHeads.get(key);
                if (head == null) {
                    data.set(key, value);
                } else if (!value.isEmpty()) {
                    DynamicObject item = data.getDynamicObjectCollection("itementry").addNew();
                    item.set("itemtype", head.get("itemType"));
                    item.set("itemid", Long.valueOf(key.substring(2)));
                    item.set("datatype", Long.valueOf(head.get("datatypeid")));
                    item.set("itemvalue", value);
                }
            });
            // The import task and the other fixed fields are set after the column values, so a
            // column sharing one of these keys is overwritten.
            data.set("importtask", new SWCDataServiceHelper("hsas_importtask").queryOne(importTaskId));
            data.set("migrationtpl", migrationTplId);
            data.set("writetasktype", writeTaskType);
            data.set("org", orgId);
            data.set("datastatus", "0");
            data.set("createtime", new Date());
            helper.saveOne(data);
        }
        // The timestamp suffix gives each import run its own cache entry, even for the same task.
        String cacheKey = importTaskId + "_" + System.currentTimeMillis();
        SWCAppCache.get("import_cache_" + cacheKey).put("successCount", rows.size());
        result.put("totalCount", String.valueOf(rows.size()));
        result.put("cacheKey", cacheKey);
        return result;
    }
}
