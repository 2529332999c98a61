// Stand-in for the host platform's class of this name: turns pasted column data
// (field to (row, value) pairs) into the cells of each row.
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.Tuple;

public class SWCEntryEntityCopyUtils {
    public static Map<Integer, Map<String, Object>> getRowColumnVal(Map<String, List<Tuple<Integer, Object>>> columnMap) {
        Map<Integer, Map<String, Object>> rows = new TreeMap<>();
        for (Map.Entry<String, List<Tuple<Integer, Object>>> column : columnMap.entrySet()) {
            for (Tuple<Integer, Object> cell : column.getValue()) {
                rows.computeIfAbsent(cell.item1, row -> new HashMap<>()).put(column.getKey(), cell.item2);
            }
        }
        return rows;
    }
}
