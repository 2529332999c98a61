/*
 * Builds and downloads an Excel import template whose first row holds column captions and second
 * row holds field keys, leaving data to start on the third row. Four fixed columns always come
 * first, followed by the item columns of the chosen migration template, which come from
 * ImportTaskUtils with heads of itemType "0" dropped. exportExcelTemplate reads both ids from the
 * form's custom parameters, writes a temp .xlsx and passes it to the temp file cache so the view
 * can download it.
 */
package kd.swc.hsas.business.importtaskguide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;

/**
 * 历史数据迁移导入模板：第一行列名，第二行字段标识，数据从第三行起
 */
public class ImportTaskGuideExportService {

    private static final String MODULE_NAME = "swc-hsas-business";

    /**
     * 模板的列：字段标识 -> 列名
     */
    public static Map<String, String> getTemplateColumns() {
        // Insertion order is column order in the template, so the fixed columns keep this order
        // and always precede item columns.
        Map<String, String> columns = new LinkedHashMap<>(8);
        columns.put("salaryfilenumber", ResManager.loadKDString("档案编号", "ImportTaskGuideExportService_0", MODULE_NAME));
        columns.put("name", ResManager.loadKDString("姓名", "ImportTaskGuideExportService_1", MODULE_NAME));
        columns.put("payrollgroup", ResManager.loadKDString("薪资核算组", "ImportTaskGuideExportService_2", MODULE_NAME));
        columns.put("caltaskname", ResManager.loadKDString("薪资核算任务", "ImportTaskGuideExportService_3", MODULE_NAME));
        return columns;
    }

    /**
     * 模板的列加上任务模板的项目列（ImportTaskUtils.getColumnHeadList 中非固定字段的列头）
     */
    public static Map<String, String> getTemplateColumns(Long migrationTplId, Long importTaskId) {
        Map<String, String> columns = getTemplateColumns();
        // Only each head's "name" becomes a caption; a head whose key equals a fixed key replaces
        // that caption but keeps the fixed column's position.
        getItemHeads(migrationTplId, importTaskId).forEach((key, head) -> columns.put(key, head.get("name")));
        return columns;
    }

    /**
     * 任务模板的项目列头：列标识 -> 列头（key、name、datatypeid、itemType）；无模板时为空
     */
    public static Map<String, Map<String, String>> getItemHeads(Long migrationTplId, Long importTaskId) {
        Map<String, Map<String, String>> heads = new LinkedHashMap<>(16);
        // A null or 0 template id skips the lookup, so the template then has only the four fixed
        // columns.
        if (migrationTplId != null && migrationTplId != 0L) {
            for (Map<String, String> head : ImportTaskUtils.getColumnHeadList(migrationTplId, importTaskId)) {
                // Heads whose itemType is "0" are left out; for duplicate keys the later head
                // replaces the earlier one's value at the first position.
                if (!"0".equals(head.get("itemType"))) {
                    heads.put(head.get("key"), head);
                }
            }
        }
        return heads;
    }

    /**
     * 写出模板并下载
     */
    public void exportExcelTemplate(IFormView view) {
        // Both custom parameters must be Long values or absent, since they are cast directly.
        Map<String, String> templateColumns = getTemplateColumns((Long) view.getFormShowParameter().getCustomParam("migrationtplId"),
                (Long) view.getFormShowParameter().getCustomParam("importTaskId"));
        try {
            File file = File.createTempFile("importtask_template_", ".xlsx");
            // The workbook and stream close at the end of this block, so the file is complete
            // before it is read back below.
            try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream os = new FileOutputStream(file)) {
                Sheet sheet = workbook.createSheet();
                Row captions = sheet.createRow(0);
                Row keys = sheet.createRow(1);
                int col = 0;
                for (Map.Entry<String, String> column : templateColumns.entrySet()) {
                    captions.createCell(col).setCellValue(column.getValue());
                    // col is advanced only after both rows get their cell, so each caption sits
                    // directly above its key.
                    keys.createCell(col++).setCellValue(column.getKey());
                }
                workbook.write(os);
            }
            try (InputStream in = new FileInputStream(file)) {
                view.download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 10000));
            }
        } catch (IOException e) {
            // Only the message of the IOException is carried into the business exception.
            throw new KDBizException(e.getMessage());
        }
    }
}
