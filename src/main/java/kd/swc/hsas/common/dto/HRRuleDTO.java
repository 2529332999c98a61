package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 规则：编码、名称、条件（JSON）、结果（JSON）及顺序
 */
public class HRRuleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleNumber;

    private String ruleName;

    private String filterCondition;

    private String filterResult;

    private Integer ruleOrder;

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getFilterResult() {
        return filterResult;
    }

    public void setFilterResult(String filterResult) {
        this.filterResult = filterResult;
    }

    public Integer getRuleOrder() {
        return ruleOrder;
    }

    public void setRuleOrder(Integer ruleOrder) {
        this.ruleOrder = ruleOrder;
    }
}
