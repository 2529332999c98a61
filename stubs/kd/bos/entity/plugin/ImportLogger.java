// Stand-in for the host platform's class of this name: the log of a bill import, rows by their start index.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new TreeMap<>();

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public ImportLog log(int rowIndex, String message) {
        ImportLog log = new ImportLog(message);
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(log);
        return log;
    }

    private String errFile;
    private int failed;

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    /** The exception's type and message, for the log. */
    public static String formatException(Throwable ex) {
        return ex.getClass().getName() + ": " + ex.getMessage();
    }

    /** Every logged message, one a line, by row. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, List<ImportLog>> entry : logCache.entrySet()) {
            for (ImportLog log : entry.getValue()) {
                text.append(entry.getKey()).append(": ").append(log.getMessage()).append('\n');
            }
        }
        return text.toString();
    }

    public static class ImportLog {
        private final String message;
        private boolean failed = true;

        public ImportLog(String message) {
            this.message = message;
        }

        public ImportLog fail() {
            failed = true;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public boolean isFailed() {
            return failed;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    private int total;
    private List<int[]> delRows = new ArrayList<>();

    /** One more row handled. */
    public void tick() {
        total++;
    }

    /** One more row failed. */
    public void fail() {
        failed++;
    }

    public int getTotal() {
        return total;
    }

    /** The sheet row ranges imported, which the host leaves out of the error file. */
    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }
}
