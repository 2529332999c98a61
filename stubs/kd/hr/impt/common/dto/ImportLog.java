// Stand-in for the host platform's class of this name: the errors of an import, by row.
package kd.hr.impt.common.dto;

import java.util.Map;
import java.util.TreeMap;

public class ImportLog {
    private final Map<Integer, String> errors = new TreeMap<>();

    public void addError(int rowNum, String message) {
        errors.merge(rowNum, message, (a, b) -> a + "; " + b);
    }

    public Map<Integer, String> getErrors() {
        return errors;
    }

    /** An error at row ROW of the bill on rows START..END of a sheet: the bill (its first row) fails. */
    public void writeRowLog(String sheetName, int start, int end, int row, String message) {
        addError(start, message);
    }
}
