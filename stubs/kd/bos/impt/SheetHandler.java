// Stand-in for the host platform's class of this name: receives the rows of a sheet read by ExcelReader.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }

        public String get(int col) {
            return data.get(col);
        }
    }

    private boolean interrupt;

    /** Stops the reading after this row. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** The number of rows of the sheet, told before its rows. */
    public void setRowCount(int rowCount) {
    }
}
