/*
 * Detail of one special rule: a condition held as a string, plus a list of pay-rule rows, each a
 * map from field name to value.
 */
package kd.swc.hsas.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 特殊规则明细：条件（序列化的FilterCondition）与发放规则行（字段 -> 值，引用存id）
 */
public class PayRuleDetailDTO {

    private String ruleContent;

    /**
     * Pre-filled with an empty list, so getDetails returns a usable list on a new object. It
     * returns null only after setDetails(null). The getter hands out the live list, so rows added
     * through it change this object.
     */
    private List<Map<String, Object>> details = new ArrayList<>(10);

    public String getRuleContent() {
        return ruleContent;
    }

    public void setRuleContent(String ruleContent) {
        this.ruleContent = ruleContent;
    }

    public List<Map<String, Object>> getDetails() {
        return details;
    }

    public void setDetails(List<Map<String, Object>> details) {
        this.details = details;
    }
}
