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

    private int total;
    private kd.bos.form.IFormView progressView;

    public ProgressHandler() {
    }

    /** The progress of TOTAL rows, shown on the importing page (when open). */
    public ProgressHandler(int total, kd.bos.form.IFormView progressView) {
        this.total = total;
        this.progressView = progressView;
    }

    /** The errors of each failed data row (0 = first data row). */
    public Map<Integer, java.util.List<String>> getLogCache() {
        Map<Integer, java.util.List<String>> logs = new TreeMap<>();
        for (Map.Entry<Integer, String> error : rowErrors.entrySet()) {
            logs.put(error.getKey(), new java.util.ArrayList<>(java.util.Collections.singletonList(error.getValue())));
        }
        return logs;
    }

    /** Keeps the error file of the failed rows; the importing page offers it. */
    public void setAndCacheErrorLogFile(String errorLogFile) {
        setErrorLogFile(errorLogFile);
        kd.bos.host.Host.print("import", success + " of " + total + " rows imported, " + fail + " failed, error file " + errorLogFile);
        for (Map.Entry<Integer, String> error : rowErrors.entrySet()) {
            kd.bos.host.Host.print("import", "data row " + (error.getKey() + 1) + ": " + error.getValue());
        }
    }
}
