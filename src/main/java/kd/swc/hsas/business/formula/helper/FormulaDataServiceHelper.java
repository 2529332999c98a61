package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公式项目数据：项目类别下“名称 -> 项目”的 map 的读取
 */
public class FormulaDataServiceHelper {

    /**
     * 名称 -> 项目 的映射转为项目列表
     */
    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> itemMap) {
        return itemMap == null ? new ArrayList<>(0) : new ArrayList<>(itemMap.values());
    }

    /**
     * 按名称或编码包含搜索文本查找某类项目
     */
    public static List<Map<String, Object>> findItemByName(String name, String key,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        Map<String, Map<String, Object>> items = dataMap.get(key);
        if (items == null) {
            return result;
        }
        for (Map.Entry<String, Map<String, Object>> entry : items.entrySet()) {
            Object number = entry.getValue().get("number");
            if (entry.getKey().contains(name) || number != null && number.toString().contains(name)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }
}
