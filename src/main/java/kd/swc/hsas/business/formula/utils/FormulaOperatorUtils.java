/*
 * Maps formula-editor button keys to the text each button inserts. The map is filled once in the
 * static initializer and only read afterwards.
 */
package kd.swc.hsas.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 公式编辑界面运算符按钮对应插入的文本
 */
public class FormulaOperatorUtils {
    /**
     * Keys are button identifiers; values are inserted as they stand.
     */
    private static final Map<String, String> OPERATORS = new HashMap<>(32);

    static {
        OPERATORS.put("oper_plus", "+");
        OPERATORS.put("oper_subtract", "-");
        OPERATORS.put("oper_multiply", "*");
        OPERATORS.put("oper_divide", "/");
        OPERATORS.put("oper_gt", ">");
        OPERATORS.put("oper_lt", "<");
        OPERATORS.put("oper_ltorequal", "<=");
        OPERATORS.put("oper_gtorequal", ">=");
        OPERATORS.put("oper_equal", "==");
        OPERATORS.put("oper_unequal", "<>");
        OPERATORS.put("oper_quot", "\"\"");
        OPERATORS.put("oper_parentheses", "()");
        OPERATORS.put("oper_linecomment", "//");
        OPERATORS.put("oper_blockcomment", "/*  */");
        OPERATORS.put("oper_assignment", "=");
        OPERATORS.put("datatype_num", "NUM()");
        OPERATORS.put("datatype_date", "DATE()");
        OPERATORS.put("datatype_text", "TEXT()");
        OPERATORS.put("condition_if", "IF");
        OPERATORS.put("condition_then", "THEN");
        OPERATORS.put("condition_elseif", "ELSEIF");
        OPERATORS.put("condition_else", "ELSE");
        OPERATORS.put("condition_and", "AND");
        OPERATORS.put("condition_or", "OR");
        OPERATORS.put("condition_like", "LIKE");
        OPERATORS.put("condition_result", "RESULT");
        OPERATORS.put("condition_endif", "ENDIF");
        OPERATORS.put("condition_null", "NULL");
        OPERATORS.put("condition_exit", "EXIT");
    }

    /** 按钮标识对应的运算符；未知按钮返回空串 */
    public static String getOperatorValue(String buttonKey) {
        // An unknown or null key yields "" (HashMap accepts a null lookup), so callers can always
        // insert the result.
        String value = OPERATORS.get(buttonKey);
        return value == null ? "" : value;
    }
}
