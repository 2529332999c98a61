package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公式数据帮助类
 */
public class FormulaDataServiceHelper {

    /**
     * 名称 -> 项目 的映射转为项目列表
     */
    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> dataMap) {
        return dataMap == null ? new ArrayList<>(10) : new ArrayList<>(dataMap.values());
    }
}
