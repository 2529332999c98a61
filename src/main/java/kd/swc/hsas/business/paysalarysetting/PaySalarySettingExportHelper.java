/*
 * Writes a flat export sheet. Row 0 holds the header map's values, then each data map gets one row
 * whose cells are looked up by the header keys, so both calls order their columns by the header
 * map's iteration order.
 */
package kd.swc.hsas.business.paysalarysetting;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 发放设置导出：按表头（字段标识 -> 列名，按插入顺序）写表头行和数据行
 */
public class PaySalarySettingExportHelper {

    public static void write2ExportHead(Sheet sheet, Map<String, String> headers) {
        Row row = sheet.createRow(0);
        int col = 0;
        for (String title : headers.values()) {
            row.createCell(col++).setCellValue(title);
        }
    }

    public static void write2ExportContent(Sheet sheet, int startRow, List<Map<String, Object>> dataList,
        Map<String, String> headers) {
        int rowIndex = startRow;
        for (Map<String, Object> data : dataList) {
            Row row = sheet.createRow(rowIndex++);
            int col = 0;
            for (String key : headers.keySet()) {
                Object value = data.get(key);
                // Missing keys and null values become empty cells; any other value is written as
                // its String.valueOf text.
                row.createCell(col++).setCellValue(value == null ? "" : String.valueOf(value));
            }
        }
    }
}
