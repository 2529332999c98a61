/*
 * Normalizes formula text from nodes produced by FormulaSplitHelper in two passes. First it
 * collapses runs of spaces and tabs to one space, in code nodes only. Then it trims every line,
 * drops empty lines and joins the rest with "\n".
 */
package kd.swc.hsas.business.formula.helper;

import java.util.List;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 公式格式化：代码中的连续空白合成一个空格，行尾空白和空行去掉，字符串和注释原样保留
 */
public class FormulaFormatHelper {

    public static String formatFormula(List<OriginalNode> nodes) {
        StringBuilder sb = new StringBuilder();
        for (OriginalNode node : nodes) {
            if (OriginalNode.CODE.equals(node.getType())) {
                // Only spaces and tabs are collapsed; newlines are kept so the second pass can
                // split lines. Example: "RESULT  =\t1" becomes "RESULT = 1".
                sb.append(node.getText().replaceAll("[ \\t]+", " "));
            } else {
                sb.append(node.getText());
            }
        }
        StringBuilder result = new StringBuilder();
        // Splits on "\n" or "\r\n", so output line endings are always "\n". Trimming applies to
        // every line, including lines inside a multi-line string or block comment.
        for (String line : sb.toString().split("\\r?\\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                // A separator goes only between kept lines, so the result has no leading or
                // trailing newline.
                if (result.length() > 0) {
                    result.append('\n');
                }
                result.append(trimmed);
            }
        }
        return result.toString();
    }
}
