// Stand-in for the host platform's class of this name: reads the first sheet of a workbook row by row (Apache POI).
package kd.bos.impt;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Hands each row of the first sheet to the handler as column index to formatted text, leaving out
 * cells that format as empty, until the handler interrupts.
 */
public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws Exception {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            handler.setRowCount(sheet.getLastRowNum() + 1);
            for (Row row : sheet) {
                if (handler.isInterrupt()) {
                    break;
                }
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell);
                    if (!text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
            }
        }
    }
}
