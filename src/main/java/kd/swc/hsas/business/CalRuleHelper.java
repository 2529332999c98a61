/*
 * Reorders salary-item rows so they follow the caller's ordered list of item categories, and
 * reports whether the order actually changed; the reordered rows are appended to a list the caller
 * supplies rather than returned.
 */
package kd.swc.hsas.business;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 计算规则帮助类
 */
public class CalRuleHelper {

    /**
     * 按薪酬项目类别的先后重排分录行（同类别保持原顺序，未列出的类别排在最后）
     *
     * @param itemTypeIds 选中的薪酬项目类别，按顺序
     * @param entries 分录
     * @param resultList 重排后的行
     * @return 顺序有变化为true
     */
    public static boolean resortEntryByItemTypeId(List<Long> itemTypeIds, DynamicObjectCollection entries,
        List<DynamicObject> resultList) {
        List<DynamicObject> sorted = new ArrayList<>(entries);
        // List.sort is stable, so rows of the same category keep their relative order. Example:
        // ids [7,3] and rows with categories 3,9,7 get keys 1,2,0 and sort to 7,3,9.
        sorted.sort(Comparator.comparingInt(row -> {
            int index = itemTypeIds.indexOf(row.getLong("salaryitem.salaryitemtype.id"));
            return index < 0 ? itemTypeIds.size() : index;
        }));
        // resultList receives every row even when nothing moved, and it is appended to, not
        // cleared.
        resultList.addAll(sorted);
        // Rows are compared by reference, so any position holding a different object than before
        // means the order changed.
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i) != entries.get(i)) {
                return true;
            }
        }
        return false;
    }
}
