/*
 * Turns a formula's source text into an executable expression in one pass over the code nodes from
 * FormulaSplitHelper, then rebuilds the source with names replaced by unique codes. TOKEN splits
 * each code node into references, words, numbers and operators. References are looked up in the
 * data map. Words become script keywords or, directly inside a grade call, quoted result names.
 * Punctuation is copied while a stack of Call frames counts arguments. The IF depth and the call
 * stack must both be empty at the end, any unrecognized text raises a localized KDBizException,
 * and unique codes met along the way are collected into the FormulaInfo.
 */
package kd.swc.hsas.business.formula;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 公式解析：校验原始公式（originalexp），把项目、函数和数据分级的名称换成唯一编码，生成执行表达式并收集依赖项。
 * 公式写法：项目 FT[名称]、SL[名称]、BS[名称]、BS[名称].[属性]、SP[名称]、AC[名称]；函数 FC[名称](参数, ...)；
 * 数据分级 BR[分级名称](条件, ..., 结果名称)；条件 IF ... THEN ... ELSEIF ... ELSE ... ENDIF，AND、OR、LIKE，
 * 结果赋值 RESULT = ...；注释 // 与 块注释。
 */
public class FormulaParseService {
    private static final String BUSINESS = "swc-hsas-business";
    /**
     * Groups are 1 reference type, 2 bracketed name, 3 optional property as in BS[x].[p], 4 word,
     * 5 number and 6 operator; two-character operators such as <> are tried before single < and >.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "(FT|SL|BS|SP|AC|FC|BR)\\[([^\\]]*)\\](?:\\.\\[([^\\]]*)\\])?"
            + "|([\\p{L}_][\\p{L}\\p{N}_]*)|(\\d+(?:\\.\\d+)?)|(<=|>=|==|<>|[-+*/<>=(),])");
    /**
     * Maps upper-cased formula words to script text: IF FT[A] > 1 THEN becomes if ( FT("u") > 1 )
     * { once spacing is collapsed. NUM, DATE and TEXT keep their names and also open a
     * one-argument call.
     */
    private static final Map<String, String> KEYWORDS = new HashMap<>(16);

    static {
        KEYWORDS.put("IF", "if (");
        KEYWORDS.put("THEN", ") {");
        KEYWORDS.put("ELSEIF", "} else if (");
        KEYWORDS.put("ELSE", "} else {");
        KEYWORDS.put("ENDIF", "}");
        KEYWORDS.put("AND", "&&");
        KEYWORDS.put("OR", "||");
        KEYWORDS.put("LIKE", "like");
        KEYWORDS.put("RESULT", "result");
        KEYWORDS.put("NULL", "null");
        KEYWORDS.put("EXIT", "return");
        KEYWORDS.put("NUM", "NUM");
        KEYWORDS.put("DATE", "DATE");
        KEYWORDS.put("TEXT", "TEXT");
    }

    /** 括号层：函数或数据分级调用时记下名称、应有的参数个数和已见的参数 */
    private static class Call {
        /**
         * Set to FC, BR or TYPE, or left null for a plain bracket.
         */
        private String kind;
        private String name;
        /**
         * -1 means no argument count check, as for plain brackets.
         */
        private int expected = -1;
        /**
         * Arguments count as commas + 1 unless the frame stayed empty, so f() has 0 and f(a, b)
         * has 2.
         */
        private int commas;
        private boolean empty = true;
        /**
         * The last bare word seen directly inside a BR call, later checked as its result name.
         */
        private String lastIdent;
        private Map<String, Object> grade;
    }

    /**
     * dataMap is keyed by reference type (FT, SL, BS, SP, AC, FC, and DM for grades), then by any
     * key, down to item maps holding name or gradeName and uniquecode. A null dataMap is treated
     * as empty, so every reference then fails as not found.
     */
    public FormulaInfo parseFormula(DynamicObject formula, Map<String, Map<String, Map<String, Object>>> dataMap) {
        String original = formula.getString("originalexp");
        if (original == null || original.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请填写公式内容。", "FormulaParseService_0", BUSINESS));
        }
        Map<String, Map<String, Map<String, Object>>> data = dataMap == null ? Collections.emptyMap() : dataMap;
        FormulaInfo info = new FormulaInfo();
        info.setOriginalCode(original);
        StringBuilder exec = new StringBuilder();
        Deque<Call> calls = new ArrayDeque<>();
        // A function, grade or type word waiting for its opening bracket; any other token next is
        // an error.
        Call pending = null;
        int ifDepth = 0;
        for (OriginalNode node : new FormulaSplitHelper().getOriginalNodesWithComment(original)) {
            if (node.isComment()) {
                continue;
            }
            // String literals are copied as they are and count as an argument of the enclosing
            // call.
            if (OriginalNode.STRING.equals(node.getType())) {
                exec.append(node.getText());
                markArg(calls);
                continue;
            }
            String code = node.getText();
            Matcher m = TOKEN.matcher(code);
            int pos = 0;
            while (m.find()) {
                // Any non-blank text between tokens, such as # or a stray ], is rejected.
                checkGap(code.substring(pos, m.start()));
                pos = m.end();
                String token = m.group();
                if (pending != null && !"(".equals(token)) {
                    throw error("FormulaParseService_1", "“%s”后缺少“(”。", pending.name);
                }
                if (m.group(1) != null) {
                    // Plain items return null and count as an argument at once; FC and BR return a
                    // frame that becomes an argument when its bracket closes.
                    pending = reference(m.group(1), m.group(2).trim(), m.group(3), data, info, exec);
                    if (pending == null) {
                        markArg(calls);
                    }
                } else if (m.group(4) != null) {
                    String word = token.toUpperCase();
                    String mapped = KEYWORDS.get(word);
                    if (mapped != null) {
                        // Updates the IF nesting before output, so THEN, ELSEIF, ELSE or ENDIF
                        // outside an IF fail here.
                        ifDepth = checkIf(word, ifDepth);
                        exec.append(' ').append(mapped).append(' ');
                        if ("NUM".equals(word) || "DATE".equals(word) || "TEXT".equals(word)) {
                            pending = new Call();
                            pending.kind = "TYPE";
                            pending.name = word;
                            pending.expected = 1;
                        }
                    } else if (!calls.isEmpty() && "BR".equals(calls.peek().kind)) {
                        calls.peek().lastIdent = token;
                        markArg(calls);
                        exec.append('"').append(token).append('"');
                    } else {
                        throw error("FormulaParseService_2", "无法识别公式中的“%s”。", token);
                    }
                } else {
                    // Numbers also take this path and are copied as operands.
                    pending = punctuation(token, pending, calls, exec);
                }
            }
            checkGap(code.substring(pos));
        }
        // Catches a trailing FC, BR or type word without its bracket.
        if (pending != null) {
            throw error("FormulaParseService_1", "“%s”后缺少“(”。", pending.name);
        }
        if (!calls.isEmpty()) {
            throw error("FormulaParseService_3", "公式中的括号不匹配。");
        }
        if (ifDepth != 0) {
            throw error("FormulaParseService_4", "“IF”缺少对应的“ENDIF”。");
        }
        // Runs only after every check has passed, and works on the full source including comments.
        info.setUniqueKeyCode(rebuildUnique(original, data));
        // Collapses the spacing added around tokens: FT[Base] * 2 becomes FT("u1") * 2, where u1
        // is the item's unique code.
        info.setExecuteCode(exec.toString().replaceAll("\\s+", " ").trim());
        return info;
    }

    /** 项目、函数、数据分级引用；函数和数据分级返回待开括号的调用 */
    private Call reference(String type, String name, String prop, Map<String, Map<String, Map<String, Object>>> data,
            FormulaInfo info, StringBuilder exec) {
        if ("BR".equals(type)) {
            // Grades are found by gradeName in the DM group, not under a BR key.
            Map<String, Object> grade = findByKey(data.get("DM"), "gradeName", name);
            if (grade == null) {
                throw error("FormulaParseService_5", "公式中的“%s”不存在。", "BR[" + name + "]");
            }
            String gradeCode = (String) grade.get("uniquecode");
            info.getDmUniqueCodeSet().add(gradeCode);
            // Writes the grade call's own opening bracket and first argument, so punctuation skips
            // the bracket later. With one condition, BR[G](FT[Age], High) expects 2 arguments and
            // yields BR("g1", FT("a") , "High").
            exec.append("BR(\"").append(gradeCode).append("\", ");
            Call call = new Call();
            call.kind = "BR";
            call.name = name;
            call.grade = grade;
            // One argument per condition, plus the result name.
            call.expected = ((List<?>) grade.get("conditionList")).size() + 1;
            return call;
        }
        Map<String, Object> item = findByKey(data.get(type), "name", name);
        if (item == null) {
            throw error("FormulaParseService_5", "公式中的“%s”不存在。", type + "[" + name + "]");
        }
        String uniqueCode = (String) item.get("uniquecode");
        info.getUniqueCodeSet(type).add(uniqueCode);
        if ("FC".equals(type)) {
            // Only the unique code is written here; the bracket comes from the following ( token.
            exec.append(uniqueCode).append(' ');
            Call call = new Call();
            call.kind = "FC";
            call.name = name;
            List<?> params = (List<?>) item.get("entryentity");
            // Expects one argument per parameter entry row of the item, or 0 when there are none.
            call.expected = params == null ? 0 : params.size();
            return call;
        }
        // A property is used only for BS; for other types the plain call is written.
        if (prop != null && "BS".equals(type)) {
            info.getBspUniqueCodeSet().add(uniqueCode + "." + prop.trim());
            exec.append(" BSP(\"").append(uniqueCode).append("\", \"").append(prop.trim()).append("\") ");
        } else {
            exec.append(' ').append(type).append("(\"").append(uniqueCode).append("\") ");
        }
        return null;
    }

    private Call punctuation(String token, Call pending, Deque<Call> calls, StringBuilder exec) {
        switch (token) {
            case "(":
                calls.push(pending == null ? new Call() : pending);
                // A BR frame's bracket was already written in reference.
                if (pending == null || !"BR".equals(pending.kind)) {
                    exec.append('(');
                }
                return null;
            case ")":
                if (calls.isEmpty()) {
                    throw error("FormulaParseService_3", "公式中的括号不匹配。");
                }
                Call call = calls.pop();
                // FC[Max](FT[A], FT[B]) pops with one comma and a non-empty frame, giving 2, which
                // must equal the FC item's parameter count.
                int args = call.empty ? 0 : call.commas + 1;
                if (call.expected >= 0 && args != call.expected) {
                    throw error("FormulaParseService_6", "“%s”应有%s个参数。", call.name, String.valueOf(call.expected));
                }
                // For BR, the last bare word must be one of the grade's resultList names.
                if ("BR".equals(call.kind) && !hasResult(call.grade, call.lastIdent)) {
                    throw error("FormulaParseService_7", "数据分级“%s”没有结果“%s”。", call.name, String.valueOf(call.lastIdent));
                }
                exec.append(')');
                // The closed call counts as one argument of the enclosing frame.
                markArg(calls);
                return null;
            case ",":
                if (calls.isEmpty()) {
                    throw error("FormulaParseService_2", "无法识别公式中的“%s”。", token);
                }
                calls.peek().commas++;
                // A comma marks the frame as used, so the argument after it is counted.
                calls.peek().empty = false;
                exec.append(", ");
                return null;
            default:
                markArg(calls);
                // Operators and numbers are copied with spaces around them, with <> becoming !=;
                // they also mark the frame as used.
                exec.append(' ').append("<>".equals(token) ? "!=" : token).append(' ');
                return null;
        }
    }

    private static void markArg(Deque<Call> calls) {
        if (!calls.isEmpty()) {
            calls.peek().empty = false;
        }
    }

    private static int checkIf(String word, int ifDepth) {
        switch (word) {
            case "IF":
                // Only IF deepens the nesting and only ENDIF closes it: IF … THEN … ELSE … ENDIF
                // goes 1, 1, 1, 0.
                return ifDepth + 1;
            case "THEN":
            case "ELSEIF":
            case "ELSE":
            case "ENDIF":
                if (ifDepth == 0) {
                    throw error("FormulaParseService_8", "“%s”缺少对应的“IF”。", word);
                }
                return "ENDIF".equals(word) ? ifDepth - 1 : ifDepth;
            default:
                return ifDepth;
        }
    }

    private static void checkGap(String gap) {
        if (!gap.trim().isEmpty()) {
            throw error("FormulaParseService_2", "无法识别公式中的“%s”。", gap.trim());
        }
    }

    private static boolean hasResult(Map<String, Object> grade, String resultName) {
        for (Object result : (List<?>) grade.get("resultList")) {
            if (((Map<?, ?>) result).get("resultName").equals(resultName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the group's values in order and returns the first item whose key equals value; a
     * missing group gives null.
     */
    private static Map<String, Object> findByKey(Map<String, Map<String, Object>> items, String key, String value) {
        if (items != null) {
            for (Map<String, Object> item : items.values()) {
                if (value.equals(item.get(key))) {
                    return item;
                }
            }
        }
        return null;
    }

    /** 原始公式（含注释）中的名称换成唯一编码，字符串和注释不变 */
    private static String rebuildUnique(String original, Map<String, Map<String, Map<String, Object>>> data) {
        StringBuilder sb = new StringBuilder();
        // Matches only the type and bracketed name, so a BS property part stays as written:
        // BS[Emp].[age] becomes BS[u].[age], with u being Emp's unique code.
        Pattern ref = Pattern.compile("(FT|SL|BS|SP|AC|FC|BR)\\[([^\\]]*)\\]");
        for (OriginalNode node : new FormulaSplitHelper().getOriginalNodesWithComment(original)) {
            // Strings and comments are copied unchanged.
            if (!OriginalNode.CODE.equals(node.getType())) {
                sb.append(node.getText());
                continue;
            }
            Matcher m = ref.matcher(node.getText());
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String type = m.group(1);
                Map<String, Object> item = "BR".equals(type) ? findByKey(data.get("DM"), "gradeName", m.group(2).trim())
                        : findByKey(data.get(type), "name", m.group(2).trim());
                // quoteReplacement stops dollar signs or backslashes in a code from being read as
                // group references.
                m.appendReplacement(out, Matcher.quoteReplacement(type + "[" + item.get("uniquecode") + "]"));
            }
            m.appendTail(out);
            sb.append(out);
        }
        return sb.toString();
    }

    private static KDBizException error(String key, String text, String... args) {
        // Loads the localized template for key, falling back to text, then fills its %s slots with
        // args in order.
        return new KDBizException(String.format(ResManager.loadKDString(text, key, BUSINESS), (Object[]) args));
    }
}
