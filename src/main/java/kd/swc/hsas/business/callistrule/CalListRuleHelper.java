/*
 * Turns a payroll list rule stored as JSON into one line of display text. It parses the JSON with
 * fastjson into a RuleConditionInfo and formats each condition row.
 */
package kd.swc.hsas.business.callistrule;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.swc.hsbp.common.util.RuleTypeOperatorsUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;

/**
 * 核算名单规则
 */
public class CalListRuleHelper {
    private CalListRuleHelper() {
    }

    /**
     * 规则内容（rulecontent）的显示文本：每行“序号.入参字段 判断条件 比较值”，以分号分隔，有条件逻辑时附在最后
     */
    public static String getParamValues(String ruleContent) {
        if (SWCStringUtils.isEmpty(ruleContent)) {
            return "";
        }
        RuleConditionInfo rule = JSON.parseObject(ruleContent, RuleConditionInfo.class);
        List<String> texts = new ArrayList<>(10);
        List<ConditionInfo> rows = rule.getConditionList();
        // A null condition list is treated as empty, so only the condition logic text, if any, is
        // returned.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            ConditionInfo row = rows.get(i);
            // Display names and value texts are preferred over raw keys and values when present.
            // Example: param name Grade with value text 3 gives "1.Grade <operator name> 3"; an
            // empty value leaves "1.Grade <operator name>".
            String param = SWCStringUtils.isEmpty(row.getParamName()) ? row.getParam() : row.getParamName();
            String value = SWCStringUtils.isEmpty(row.getValueText()) ? row.getValue() : row.getValueText();
            StringBuilder text = new StringBuilder().append(i + 1).append('.').append(param).append(' ')
                .append(RuleTypeOperatorsUtils.getOperatorName(row.getComparisonOpt()));
            if (SWCStringUtils.isNotEmpty(value)) {
                text.append(' ').append(value);
            }
            texts.add(text.toString());
        }
        if (SWCStringUtils.isNotEmpty(rule.getConditionExpressStr())) {
            texts.add(rule.getConditionExpressStr());
        }
        return String.join("; ", texts);
    }
}
