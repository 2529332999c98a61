/*
 * Builds a one-sheet xlsx workbook from pipe-separated text rows and returns the path of the
 * temporary file it was written to; the file is removed when the JVM exits.
 */
package kd.swc.hsas.formplugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Writes an import workbook (title, keys, names, data rows; cells split by "|") to a temporary file, for upload. */
public final class ImportSheet {
    private ImportSheet() {
    }

    public static String write(String... rows) throws Exception {
        File file = File.createTempFile("import", ".xlsx");
        file.deleteOnExit();
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                // The -1 limit keeps trailing empty cells, and empty cells get no cell at all. So
                // "a||c" puts a in column 0 and c in column 2, and column 1 stays blank.
                String[] cells = rows[r].split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            workbook.write(out);
        }
        return file.getPath();
    }
}
