/*
 * Exports payroll data to Excel with Apache POI. The methods turn a header map into ordered column
 * descriptors and choose a cell type and alignment from a column's dataType. A workbook is written
 * to a temporary .xlsx file whose file URI serves as the download address. storeFile and
 * safeWriteFile both delegate to writeFile, and storeFile turns an IOException into null.
 */
package kd.swc.hsas.business.cal.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 导出数据工具
 */
public class SWCExportDataHelper {

    /**
     * 表头 key→名称 转为按列顺序的 {key, name} 列表
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headers) {
        // Columns come out in whatever order the given map iterates in. Each column is a two-entry
        // map with the keys key and name.
        List<Map<String, String>> headList = new ArrayList<>(headers.size());
        for (Map.Entry<String, String> head : headers.entrySet()) {
            Map<String, String> column = new HashMap<>(2);
            column.put("key", head.getKey());
            column.put("name", head.getValue());
            headList.add(column);
        }
        return headList;
    }

    /**
     * 写出工作簿到临时文件，返回下载地址
     */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe
        // become underscores. createTempFile then inserts a unique part, so "a/b" gives a name
        // like a_b_<unique>.xlsx in the system temp directory.
        Path file = Files.createTempFile(fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + "_", ".xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            workbook.write(out);
        }
        // The address is the file: URI of that temp file, and nothing here deletes the file.
        return file.toUri().toString();
    }

    /**
     * 存储工作簿，返回下载地址；失败时为null
     */
    public static String storeFile(Workbook workbook, String fileName) {
        try {
            return writeFile(workbook, fileName);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 列的默认单元格样式：数值列右对齐，其余左对齐
     */
    public static org.apache.poi.ss.usermodel.CellStyle getDefaultCellStyle(Map<String, Object> columnInfo, String format, Workbook workbook) {
        org.apache.poi.ss.usermodel.CellStyle style = workbook.createCellStyle();
        // A missing dataType becomes the text "null" through String.valueOf, so it is treated as
        // text and left-aligned.
        boolean numeric = getCellType(String.valueOf(columnInfo.get("dataType"))) == org.apache.poi.ss.usermodel.CellType.NUMERIC;
        style.setAlignment(numeric ? org.apache.poi.ss.usermodel.HorizontalAlignment.RIGHT : org.apache.poi.ss.usermodel.HorizontalAlignment.LEFT);
        return style;
    }

    /**
     * 列数据类型对应的单元格类型：金额、数值为数字，其余为文本
     */
    public static org.apache.poi.ss.usermodel.CellType getCellType(String dataType) {
        // Only amount, num and decimal are numeric, and the match is case-sensitive, so "Amount"
        // counts as text.
        return "amount".equals(dataType) || "num".equals(dataType) || "decimal".equals(dataType)
                ? org.apache.poi.ss.usermodel.CellType.NUMERIC : org.apache.poi.ss.usermodel.CellType.STRING;
    }

    /**
     * 写出工作簿，文件名中不能用于文件的字符替换掉，返回下载地址
     */
    public static String safeWriteFile(Workbook workbook, String fileName) throws IOException {
        return writeFile(workbook, fileName);
    }
}
