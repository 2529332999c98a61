/*
 * Supplies static formula examples and the editor keyword lists. Example names and descriptions
 * are localized through ResManager, while the formula text itself is not.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公式示例与公式编辑器关键字
 */
public class FormulaExampleHelper {
    /**
     * Resource project passed to loadKDString for every localized string here.
     */
    private static final String BUSINESS = "swc-hsas-business";

    /** 公式示例：名称、说明、公式内容、难度 */
    public static List<Map<String, String>> getAllFormulaExample() {
        // The order is relied on: FormulaItemOrFuncTreeHelper.getFormulaExample returns the
        // content of the first entry. Levels are "1" or "2".
        List<Map<String, String>> list = new ArrayList<>(3);
        list.add(example(ResManager.loadKDString("四则运算", "FormulaExampleHelper_0", BUSINESS),
                ResManager.loadKDString("项目之间加减乘除", "FormulaExampleHelper_1", BUSINESS),
                "RESULT = SL[基本工资] + SL[岗位工资] - SL[扣款]", "1"));
        list.add(example(ResManager.loadKDString("条件判断", "FormulaExampleHelper_2", BUSINESS),
                ResManager.loadKDString("按条件取不同的结果", "FormulaExampleHelper_3", BUSINESS),
                "IF SL[基本工资] > 5000 THEN\n RESULT = SL[基本工资] * 0.1\nELSE\n RESULT = 0\nENDIF", "2"));
        list.add(example(ResManager.loadKDString("注释", "FormulaExampleHelper_4", BUSINESS),
                ResManager.loadKDString("注释不参与计算", "FormulaExampleHelper_5", BUSINESS),
                "// 绩效工资\nRESULT = SL[基本工资] * 0.2 /* 20% */", "1"));
        return list;
    }

    /**
     * Packs one example under the keys name, description, formulacontent and level.
     */
    private static Map<String, String> example(String name, String description, String content, String level) {
        Map<String, String> map = new HashMap<>(4);
        map.put("name", name);
        map.put("description", description);
        map.put("formulacontent", content);
        map.put("level", level);
        return map;
    }

    /** 编辑器高亮用的关键字与组成项前缀 */
    public static Map<String, Object> getEditorKey() {
        Map<String, Object> keyMap = new HashMap<>(4);
        // Arrays.asList gives fixed-size lists, so callers adding to "keywords" or "prefixes" get
        // UnsupportedOperationException. A new outer map is built on each call.
        keyMap.put("keywords", Arrays.asList("IF", "THEN", "ELSEIF", "ELSE", "ENDIF", "AND", "OR", "LIKE", "RESULT",
                "NULL", "EXIT", "NUM", "DATE", "TEXT"));
        keyMap.put("prefixes", Arrays.asList("FT", "SL", "BS", "SP", "AC", "FC", "BR"));
        return keyMap;
    }
}
