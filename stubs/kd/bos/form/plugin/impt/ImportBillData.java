// Stand-in for the host platform's class of this name: one bill read from an import file, as JSON.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    public int getStartIndex() {
        return startIndex;
    }

    /** The last sheet row of the bill: one row a bill here. */
    public int getEndIndex() {
        return startIndex;
    }

    /** The bill's values are these from now on. */
    public void setData(JSONObject newData) {
        data.clear();
        data.putAll(newData);
    }
}
