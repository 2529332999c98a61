// Stand-in for the host platform's class of this name: the comparison operators a rule condition offers for each parameter type (value and name).
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleTypeOperatorsUtils {
    private static final String[][] NAMES = {{"==", "等于"}, {"!=", "不等于"}, {">", "大于"}, {">=", "大于等于"},
        {"<", "小于"}, {"<=", "小于等于"}, {"in", "等于任意一个"}, {"not in", "不等于任意一个"}, {"like", "包含"},
        {"not like", "不包含"}, {"is null", "为空"}, {"is not null", "不为空"}, {"under", "属于下级"}};

    public static List<Map<String, String>> getBooleanComparisonOperators() {
        return operators("==", "!=");
    }

    public static List<Map<String, String>> getDateComparisonOperators() {
        return operators("==", "!=", ">", ">=", "<", "<=", "is null", "is not null");
    }

    public static List<Map<String, String>> getStringComparisonOperators() {
        return operators("==", "!=", "like", "not like", "is null", "is not null");
    }

    public static List<Map<String, String>> getNumberComparisonOperators() {
        return operators("==", "!=", ">", ">=", "<", "<=", "is null", "is not null");
    }

    public static List<Map<String, String>> getObjectComparisonOperators() {
        return operators("in", "not in", "is null", "is not null");
    }

    public static List<Map<String, String>> getEnumComparisonOperators() {
        return operators("in", "not in", "is null", "is not null");
    }

    public static List<Map<String, String>> getAdminOrgComparisonOperators() {
        return operators("in", "not in", "under", "is null", "is not null");
    }

    /** The name users see for an operator value; the value itself when it is none of them. */
    public static String getOperatorName(String value) {
        for (String[] name : NAMES) {
            if (name[0].equals(value)) {
                return name[1];
            }
        }
        return value;
    }

    private static List<Map<String, String>> operators(String... values) {
        List<Map<String, String>> list = new ArrayList<>(values.length);
        for (String value : values) {
            Map<String, String> map = new HashMap<>(2);
            map.put("value", value);
            map.put("name", getOperatorName(value));
            list.add(map);
        }
        return list;
    }
}
