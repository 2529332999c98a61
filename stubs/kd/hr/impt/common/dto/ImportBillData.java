// Stand-in for the host platform's class of this name: one row read from an import file.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final int rowNum;
    private final JSONObject data;

    public ImportBillData(int rowNum, JSONObject data) {
        this.rowNum = rowNum;
        this.data = data;
    }

    public int getRowNum() {
        return rowNum;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return "Sheet1";
    }

    public int getStartIndex() {
        return rowNum;
    }

    public int getEndIndex() {
        return rowNum;
    }
}
