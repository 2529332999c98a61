// Stand-in for the host platform's class of this name: the export sheet after its header is written; an extension may add rows and move the row index.
package kd.sdk.swc.hsas.common.events.salarydetailresultexport;

import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFSheet;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterBuildHeadEvent {
    private final SXSSFSheet sheet;
    private final DynamicObject taskInfo;
    private final Map<String, Map<String, Object>> gridItemInfo;
    private final Map<String, String> headers;
    private int currRowIndex;

    public AfterBuildHeadEvent(SXSSFSheet sheet, DynamicObject taskInfo, Map<String, Map<String, Object>> gridItemInfo,
        Map<String, String> headers, int currRowIndex) {
        this.sheet = sheet;
        this.taskInfo = taskInfo;
        this.gridItemInfo = gridItemInfo;
        this.headers = headers;
        this.currRowIndex = currRowIndex;
    }

    public SXSSFSheet getSheet() {
        return sheet;
    }

    public int getCurrRowIndex() {
        return currRowIndex;
    }

    public void setCurrRowIndex(int currRowIndex) {
        this.currRowIndex = currRowIndex;
    }
}
