/*
 * Edits the column rows of the calc scheme view: it applies a chosen color to selected rows,
 * repaints each row's font color, and computes an order that moves selected rows to the bottom.
 * setCalSchemeViewColor writes the model first, then calls rebuildColor and updateView so the
 * client shows the change. moveIndexDown only computes indexes and changes nothing itself.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCGridUtils;

/**
 * 核算视图列设置：颜色与移动
 */
public class CalSchemeViewHelper {

    private static final String ENTRY = "columnentryentity";

    /**
     * 按每行的颜色重设表格行的字体颜色
     */
    public void rebuildColor(DynamicObjectCollection entryEntity, IFormView view) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        for (int i = 0; i < entryEntity.size(); i++) {
            // Row i's font color is taken from calcolor.number of entry i, so the grid order must
            // match the collection order.
            SWCGridUtils.setGridStyle(proxy, ENTRY, i, "color", entryEntity.get(i).getString("calcolor.number"));
        }
    }

    /**
     * 颜色对话框确定后：选中行设为所选颜色
     */
    public void setCalSchemeViewColor(Map<String, Object> returnData, int[] rowIndexs, IFormView view) {
        // A cancelled dialog or a missing colorId leaves every row untouched.
        if (!"ok".equals(returnData.get("clickStatus")) || returnData.get("colorId") == null) {
            return;
        }
        DynamicObject color = new SWCDataServiceHelper("hsas_calcolor").queryOne(Long.valueOf(returnData.get("colorId").toString()));
        if (color == null) {
            return;
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(ENTRY);
        for (int row : rowIndexs) {
            // Both the reference and its number are stored; rebuildColor reads calcolor.number
            // from the reference.
            entryEntity.get(row).set("calcolor", color);
            entryEntity.get(row).set("color", color.getString("number"));
        }
        rebuildColor(entryEntity, view);
        view.updateView(ENTRY);
    }

    /**
     * 选中行（升序）整体下移到底部、行间间隔不变，其余行按原顺序补位；返回新顺序（新行 i 取原行 indexs[i]）
     */
    public int[] moveIndexDown(int[] selectedRows, int rowCount) {
        // selectedRows must be non-empty and ascending; downNum is the count of rows below the
        // last selected one. For example, rows [1,3] of 6 give downNum 2, so those rows land at 3
        // and 5.
        int downNum = rowCount - selectedRows[selectedRows.length - 1] - 1;
        int[] indexs = new int[rowCount];
        Arrays.fill(indexs, -1);
        for (int row : selectedRows) {
            indexs[row + downNum] = row;
        }
        int next = 0;
        for (int i = 0; i < rowCount; i++) {
            if (indexs[i] >= 0) {
                continue;
            }
            // binarySearch relies on the ascending order; the example then fills the gaps to give
            // [0,2,4,1,5,3].
            while (Arrays.binarySearch(selectedRows, next) >= 0) {
                next++;
            }
            indexs[i] = next++;
        }
        return indexs;
    }
}
