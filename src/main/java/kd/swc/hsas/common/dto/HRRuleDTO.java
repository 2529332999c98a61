/*
 * Transfer object for one rule of a policy: number, name, condition text, result text, order and
 * id. It converts to JSON with toJson and can be built from a rule data row with
 * fromDynamicObject.
 */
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

    /**
     * Boxed so it can stay null until set; fromDynamicObject always fills it from seq.
     */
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

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Properties come from the getters, and unset values are left out under fastjson's default
     * handling of nulls.
     */
    public String toJson() {
        return com.alibaba.fastjson.JSON.toJSONString(this);
    }

    /**
     * 由规则数据（number、name、filtercondition、filterresult、seq）生成
     */
    public static HRRuleDTO fromDynamicObject(kd.bos.dataentity.entity.DynamicObject rule) {
        HRRuleDTO dto = new HRRuleDTO();
        // An id of 0 becomes null, so a row without a stored id gives a DTO with no id; for
        // example, id 0 gives null and id 42 gives 42.
        dto.setId(rule.getLong("id") == 0L ? null : rule.getLong("id"));
        dto.setRuleNumber(rule.getString("number"));
        dto.setRuleName(rule.getString("name"));
        dto.setFilterCondition(rule.getString("filtercondition"));
        dto.setFilterResult(rule.getString("filterresult"));
        // getInt returns a primitive that is boxed here, so a rule built this way never has a null
        // order.
        dto.setRuleOrder(rule.getInt("seq"));
        return dto;
    }
}
