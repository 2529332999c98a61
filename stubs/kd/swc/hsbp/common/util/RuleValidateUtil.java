// Stand-in for the host platform's class of this name: checks a rule condition (each row complete, the logic well formed over the row numbers).
package kd.swc.hsbp.common.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;
import kd.swc.hsbp.common.vo.RuleValidateInfo;

public class RuleValidateUtil {
    /** Checks the condition JSON: at least one row, each row with a parameter, an operator and (unless a null test) a value, then the logic. */
    public static RuleValidateInfo validCondition(String ruleContent) {
        RuleValidateInfo info = new RuleValidateInfo();
        RuleConditionInfo rule = SWCStringUtils.isEmpty(ruleContent) ? null
            : JSON.parseObject(ruleContent, RuleConditionInfo.class);
        if (rule == null || rule.getConditionList() == null || rule.getConditionList().isEmpty()) {
            info.getMsgList().add("请至少设置一行条件。");
            return info;
        }
        List<ConditionInfo> rows = rule.getConditionList();
        for (int i = 0; i < rows.size(); i++) {
            ConditionInfo row = rows.get(i);
            if (SWCStringUtils.isEmpty(row.getParam())) {
                info.getMsgList().add(String.format("第%d行条件：入参字段不能为空。", i + 1));
            }
            if (SWCStringUtils.isEmpty(row.getComparisonOpt())) {
                info.getMsgList().add(String.format("第%d行条件：判断条件不能为空。", i + 1));
            } else if (!row.getComparisonOpt().endsWith("null") && SWCStringUtils.isEmpty(row.getValue())) {
                info.getMsgList().add(String.format("第%d行条件：比较值不能为空。", i + 1));
            }
        }
        validExpression(rule, info);
        return info;
    }

    /**
     * Checks the logic: only row numbers 1..n, AND, OR and balanced brackets, an operand between operators. An
     * empty logic joins all rows with AND.
     */
    public static void validExpression(RuleConditionInfo rule, RuleValidateInfo info) {
        String express = rule.getConditionExpressStr();
        if (SWCStringUtils.isEmpty(express)) {
            return;
        }
        int rows = rule.getConditionList() == null ? 0 : rule.getConditionList().size();
        String[] tokens = express.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+");
        int depth = 0;
        boolean wantOperand = true;
        boolean bad = false;
        for (String token : tokens) {
            if ("(".equals(token)) {
                bad = !wantOperand;
                depth++;
            } else if (")".equals(token)) {
                depth--;
                bad = wantOperand || depth < 0;
            } else if ("AND".equalsIgnoreCase(token) || "OR".equalsIgnoreCase(token)) {
                bad = wantOperand;
                wantOperand = true;
            } else if (token.matches("\\d+") && wantOperand) {
                int no = Integer.parseInt(token);
                if (no < 1 || no > rows) {
                    info.getMsgList().add(String.format("条件逻辑中的条件%d不存在。", no));
                    return;
                }
                wantOperand = false;
            } else {
                bad = true;
            }
            if (bad) {
                break;
            }
        }
        if (bad || wantOperand || depth != 0) {
            info.getMsgList().add("条件逻辑格式不正确。");
        }
    }
}
