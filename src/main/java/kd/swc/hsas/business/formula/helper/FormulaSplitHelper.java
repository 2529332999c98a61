package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 把原始公式拆成代码、字符串和注释片段
 */
public class FormulaSplitHelper {

    public List<OriginalNode> getOriginalNodesWithComment(String originalExp) {
        List<OriginalNode> nodes = new ArrayList<>(16);
        // A null formula gives an empty list; an empty string gives one too.
        if (originalExp == null) {
            return nodes;
        }
        StringBuilder code = new StringBuilder();
        int len = originalExp.length();
        int i = 0;
        while (i < len) {
            char c = originalExp.charAt(i);
            // Whichever construct starts first wins, so "//" inside a string stays part of the
            // string and a quote inside a comment stays part of the comment.
            if (c == '"' || originalExp.startsWith("//", i) || originalExp.startsWith("/*", i)) {
                if (code.length() > 0) {
                    nodes.add(new OriginalNode(OriginalNode.CODE, code.toString()));
                    code.setLength(0);
                }
                int end;
                String type;
                if (c == '"') {
                    // A string ends at the very next quote character. A missing closing quote
                    // throws KDBizException.
                    end = originalExp.indexOf('"', i + 1);
                    if (end < 0) {
                        throw new KDBizException(ResManager.loadKDString("公式中的字符串缺少结束的引号。",
                                "FormulaSplitHelper_0", "swc-hsas-business"));
                    }
                    end++;
                    type = OriginalNode.STRING;
                } else if (c == '/' && originalExp.charAt(i + 1) == '/') {
                    // The line comment stops before the newline, so the newline goes back into
                    // code. A comment on the last line runs to the end.
                    end = originalExp.indexOf('\n', i);
                    end = end < 0 ? len : end;
                    type = OriginalNode.LINE_COMMENT;
                } else {
                    end = originalExp.indexOf("*/", i + 2);
                    if (end < 0) {
                        throw new KDBizException(ResManager.loadKDString("公式中的块注释缺少结束符“*/”。",
                                "FormulaSplitHelper_1", "swc-hsas-business"));
                    }
                    end += 2;
                    type = OriginalNode.BLOCK_COMMENT;
                }
                nodes.add(new OriginalNode(type, originalExp.substring(i, end)));
                i = end;
            } else {
                code.append(c);
                i++;
            }
        }
        if (code.length() > 0) {
            nodes.add(new OriginalNode(OriginalNode.CODE, code.toString()));
        }
        return nodes;
    }
}
