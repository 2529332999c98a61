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
}
