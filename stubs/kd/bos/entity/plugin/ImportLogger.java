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
    }
}
