/*
 * Builds an .xlsx workbook in memory with one sheet, then writes it to a temporary file. A
 * subclass writes the header rows through writeTemplate, exportEntryTemplate appends data rows
 * below them, and flush applies column widths and writes the file. The workbook and sheet are
 * created with the object and shared by these steps. Column widths and required-column flags come
 * in through setters before they are used. flush closes the workbook, so it has to be the last
 * call.
 */
package kd.swc.hsas.formplugin.web.cal.paynode.imports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 动态分录导出器：模板表头由子类写入，本类写入数据行并输出文件。
 * 第0列为序号，其后为各字段列；日期按 yyyy-MM-dd HH:mm:ss 写入
 */
public abstract class ListExporter {

    protected final EntryColumnWrapper wrapper;
    protected final EntityType entryType;
    protected final ImportConfig importConfig;
    /**
     * Each exporter owns a single workbook with exactly one sheet, which every write targets.
     */
    protected final XSSFWorkbook workbook = new XSSFWorkbook();
    protected final Sheet sheet = workbook.createSheet();
    /**
     * Both arrays start empty, so flush sets no widths and a subclass finds no required columns
     * unless the setters are called first.
     */
    protected Integer[] colWidths = new Integer[0];
    protected Integer[] mustInput = new Integer[0];

    protected ListExporter(EntryColumnWrapper wrapper, EntityType entryType, ImportConfig importConfig) {
        this.wrapper = wrapper;
        this.entryType = entryType;
        this.importConfig = importConfig;
    }

    public void setColWidths(Integer[] colWidths) {
        this.colWidths = colWidths;
    }

    public void setMustInput(Integer[] mustInput) {
        this.mustInput = mustInput;
    }

    /** 写入模板表头 */
    public abstract void writeTemplate();

    /**
     * 从第 index 行起写入数据行
     */
    public void exportEntryTemplate(IDataModel model, DynamicObjectCollection rows, Map<String, KeyValue> captions,
        int index, ImportConfig config) {
        // Data rows go at sheet rows index, index+1 and so on, so index must point past the header
        // rows.
        int rowNum = index;
        for (DynamicObject dataRow : rows) {
            Row row = sheet.createRow(rowNum++);
            // rowNum has already been advanced, so rowNum - index is the 1-based sequence number.
            // For example, with index 5 the first row is created at 5, rowNum becomes 6, and the
            // cell reads "1".
            row.createCell(0).setCellValue(String.valueOf(rowNum - index));
            int col = 1;
            // Columns follow the iteration order of captions, which has to match the order the
            // header was written in. A null value leaves the cell absent, but col still advances
            // so later columns stay aligned.
            for (String key : captions.keySet()) {
                String text = toText(dataRow.get(key));
                if (text != null) {
                    row.createCell(col).setCellValue(text);
                }
                col++;
            }
        }
    }

    /**
     * A Date is formatted by SWCDateTimeUtils, a DynamicObject is shown by its "name" property,
     * and anything else goes through String.valueOf. null stays null so no cell is created.
     */
    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return SWCDateTimeUtils.format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        return String.valueOf(value);
    }

    /**
     * 输出文件，返回文件地址
     */
    public String flush(MainEntityType mainType, String fileName) {
        for (int i = 0; i < colWidths.length; i++) {
            // POI widths are in 1/256 of a character, and each configured unit is 10 characters.
            // For example, colWidths[i] = 2 gives 20 characters, which is 5120.
            sheet.setColumnWidth(i, colWidths[i] * 10 * 256);
        }
        try {
            // The temporary file is named after fileName, or after the main entity's name when
            // fileName is null, with an .xlsx suffix.
            File file = File.createTempFile(fileName == null ? mainType.getName() : fileName, ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            // Closing the workbook here means the exporter cannot be written to again after flush.
            workbook.close();
            return file.getPath();
        } catch (IOException e) {
            // Only the message of the IOException is carried into the KDBizException.
            throw new KDBizException(e.getMessage());
        }
    }
}
