/*
 * Writes salary detail results into a streaming POI sheet in order: summary rows, one header row,
 * then data rows. Along the way it tracks the widest text per column in columnWidthMap for later
 * sizing. Header and data rows get their column order from the same header conversion, so a column
 * index means the same field in both. The static helpers estimate widths, write numeric or text
 * values, and build number formats from an item's show type and scale.
 */
package kd.swc.hsas.business.salarydeatilresult.export;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * 薪资明细结果表导出：摘要行、表头、数据行与单元格样式
 */
public class SalaryDetailResultExportHelper {
    /**
     * 255 characters at 256 units each, the largest column width Excel allows.
     */
    private static final int MAX_COLUMN_WIDTH = 255 * 256;

    /**
     * 写核算任务摘要行（任务名称、薪资核算组、期间），返回最后一行的行号
     */
    public int writeAbstractRows(SXSSFSheet sheet, DynamicObject taskInfo, Map<Integer, Integer> columnWidthMap, int rowIndex) {
        String[][] rows = {
            {ResManager.loadKDString("核算任务", "SalaryDetailResultExportHelper_0", "swc-hsas-business"), taskInfo.getString("name")},
            {ResManager.loadKDString("薪资核算组", "SalaryDetailResultExportHelper_1", "swc-hsas-business"), taskInfo.getString("payrollgroupv.name")},
            {ResManager.loadKDString("期间", "SalaryDetailResultExportHelper_2", "swc-hsas-business"), taskInfo.getString("period.name")}};
        for (int i = 0; i < rows.length; i++) {
            SXSSFRow row = sheet.createRow(rowIndex + i);
            // Each summary row is label plus value in the first cell; a null value is written as
            // an empty string.
            row.createCell(0).setCellValue(rows[i][0] + "：" + (rows[i][1] == null ? "" : rows[i][1]));
        }
        // Returns the last row written, not the next free one. Example: rowIndex 0 writes rows 0
        // to 2 and returns 2.
        return rowIndex + rows.length - 1;
    }

    /**
     * 写表头行，记录各列宽度，返回数据起始行号
     */
    public int write2ExportHead(SXSSFSheet sheet, Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo,
            Map<Integer, Integer> columnWidthMap, int rowIndex) {
        SXSSFRow row = sheet.createRow(rowIndex);
        List<Map<String, String>> headList = HeadMapToListMap(headers, gridItemInfo);
        for (int column = 0; column < headList.size(); column++) {
            String name = headList.get(column).get("name");
            row.createCell(column).setCellValue(name);
            // The header width seeds each column; data rows can only widen it.
            columnWidthMap.put(column, getColumnWidth(name));
        }
        return rowIndex + 1;
    }

    /**
     * 从 beginIndex 行起写数据行
     */
    public void write2ExportContent(SXSSFSheet sheet, int beginIndex, Object rowStyle, Object cellStyleMap,
            List<Map<String, Object>> data, Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo,
            Map<Integer, Integer> columnWidthMap, boolean isTotal) {
        List<Map<String, String>> headList = HeadMapToListMap(headers, gridItemInfo);
        for (int i = 0; i < data.size(); i++) {
            SXSSFRow row = sheet.createRow(beginIndex + i);
            Map<String, Object> rowData = data.get(i);
            for (int column = 0; column < headList.size(); column++) {
                String key = headList.get(column).get("key");
                Object value = rowData.get(key);
                if (value == null) {
                    // A null value leaves no cell in that position.
                    continue;
                }
                SXSSFCell cell = row.createCell(column);
                // Only BigDecimal values are written as numbers; any other type, including other
                // Number types, is written as text.
                parseCellValue(cell, value, value instanceof BigDecimal ? "amount" : "text");
                int width = getColumnWidth(String.valueOf(value));
                // The column keeps the largest width seen so far, whether from the header or from
                // the data.
                if (width > columnWidthMap.getOrDefault(column, 0)) {
                    columnWidthMap.put(column, width);
                }
            }
        }
    }

    public List<Map<String, String>> HeadMapToListMap(Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo) {
        return SWCExportDataHelper.HeadMapToListMap(headers);
    }

    /**
     * 列宽：按字符数估算（中文按两个字符），不超过 Excel 上限
     */
    public static int getColumnWidth(String value) {
        int length = 0;
        for (char c : value.toCharArray()) {
            // Characters above 0xff count double. Example: "工资A" counts 2+2+1=5, giving
            // (5+2)*256=1792.
            length += c > 0xff ? 2 : 1;
        }
        return Math.min((length + 2) * 256, MAX_COLUMN_WIDTH);
    }

    public static void parseCellValue(SXSSFCell cell, Object value, String dataType) {
        if ("amount".equals(dataType) && value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    public static CellType getCellType(String dataType) {
        return "amount".equals(dataType) ? CellType.NUMERIC : CellType.STRING;
    }

    public static Map<String, Object> getItemInfo(Map<String, Map<String, Object>> gridItemInfo, String key) {
        return gridItemInfo.get(key);
    }

    public static String getCellStyleKey(Map<String, Object> itemInfo, String sign) {
        // The key is showType_scale_sign, or text_sign when there is no item info, so items with
        // the same type and scale can share one style.
        return (itemInfo == null ? "text" : itemInfo.get("showType") + "_" + itemInfo.get("scale")) + "_" + sign;
    }

    /**
     * 金额、数值项目按精度设置千分位格式，其余为文本
     */
    public static CellStyle getDefaultCellStyle(Map<String, Object> itemInfo, String sign, SXSSFWorkbook wb) {
        CellStyle style = wb.createCellStyle();
        if (itemInfo != null && (SWCShowType.AMOUNT.getCode().equals(itemInfo.get("showType"))
                || SWCShowType.NUM.getCode().equals(itemInfo.get("showType")))) {
            // The cast expects the scale to be stored as an Integer; a missing scale means no
            // decimals.
            int scale = itemInfo.get("scale") == null ? 0 : (int) itemInfo.get("scale");
            StringBuilder format = new StringBuilder("#,##0");
            for (int i = 0; i < scale; i++) {
                // Example: scale 2 builds "#,##0.00" and scale 0 stays "#,##0".
                format.append(i == 0 ? ".0" : "0");
            }
            style.setDataFormat(wb.createDataFormat().getFormat(format.toString()));
        }
        return style;
    }
}
