// Stand-in for the host platform's class of this name: one bill read from an import file, as JSON.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private JSONObject data;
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

    /** The last file row of the bill (one row a bill here). */
    public int getEndIndex() {
        return startIndex;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
