// Stand-in for the host platform's class of this name: counts the rows an import took or failed
// and keeps the error of each Excel row.
package kd.swc.hsbp.formplugin.imports;

import java.util.Map;
import java.util.TreeMap;

public class ProgressHandler {
    private int success;
    private int fail;
    private final Map<Integer, String> rowErrors = new TreeMap<>();

    public void updateProgress(int success, int fail) {
        this.success += success;
        this.fail += fail;
    }

    public void putRowError(int excelRow, String message) {
        rowErrors.put(excelRow, message);
    }

    public int getSuccess() {
        return success;
    }

    public int getFail() {
        return fail;
    }

    public Map<Integer, String> getRowErrors() {
        return rowErrors;
    }

    private String errorLogFile;

    /** Adds to the rows taken and failed. */
    public void incrByProgress(int success, int fail) {
        updateProgress(success, fail);
    }

    public int getTotal() {
        return success + fail;
    }

    public int getFailedRow() {
        return fail;
    }

    /** The error file of the failed rows (written by the host once the import is done), or null. */
    public String getErrorLogFile() {
        return errorLogFile;
    }

    public void setErrorLogFile(String errorLogFile) {
        this.errorLogFile = errorLogFile;
    }
}
