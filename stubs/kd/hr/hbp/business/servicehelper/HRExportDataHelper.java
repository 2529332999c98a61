// Stand-in for the host platform's class of this name: writes rows to an Excel file in a temporary
// folder and returns its download URL.
package kd.hr.hbp.business.servicehelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class HRExportDataHelper {
    public static String getExportExcelUrl(String name, List<Map<String, Object>> data, List<HRExportHeadObject> head)
        throws IOException {
        File file = File.createTempFile(name + "_", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet(name);
            Row title = sheet.createRow(0);
            for (int c = 0; c < head.size(); c++) {
                title.createCell(c).setCellValue(head.get(c).getColumnAlias());
            }
            for (int r = 0; r < data.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < head.size(); c++) {
                    Object value = data.get(r).get(head.get(c).getColumnId());
                    row.createCell(c).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            book.write(out);
        }
        return file.toURI().toString();
    }
}
