/*
 * Transfer object for a policy with its rules and usable ranges, serializable and convertible to
 * JSON. Every field is read and written through plain getters and setters. toJson serializes the
 * whole object, including the rule list and the range list.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 策略：编码、名称、是否返回默认值、默认结果（JSON）及规则列表
 */
public class HRPolicyDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    /**
     * Starts as FALSE rather than null, so getIsDefaultResult returns FALSE until it is set.
     */
    private Boolean isDefaultResult = Boolean.FALSE;

    /**
     * Default result text kept exactly as given; nothing here parses it.
     */
    private String results;

    /**
     * Null until set; fastjson leaves null properties out of toJson by default.
     */
    private List<HRRuleDTO> entryRuleList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsDefaultResult() {
        return isDefaultResult;
    }

    public void setIsDefaultResult(Boolean isDefaultResult) {
        this.isDefaultResult = isDefaultResult;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public List<HRRuleDTO> getEntryRuleList() {
        return entryRuleList;
    }

    public void setEntryRuleList(List<HRRuleDTO> entryRuleList) {
        this.entryRuleList = entryRuleList;
    }

    /**
     * Stays null until setId is called.
     */
    private Long id;

    private String policyMode;

    private String nodeId;

    private List<HRUsableRangeDTO> entryBuList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPolicyMode() {
        return policyMode;
    }

    public void setPolicyMode(String policyMode) {
        this.policyMode = policyMode;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public List<HRUsableRangeDTO> getEntryBuList() {
        return entryBuList;
    }

    public void setEntryBuList(List<HRUsableRangeDTO> entryBuList) {
        this.entryBuList = entryBuList;
    }

    /**
     * fastjson serializes through the getters, so each getter gives one property, for example
     * isDefaultResult from getIsDefaultResult.
     */
    public String toJson() {
        return com.alibaba.fastjson.JSON.toJSONString(this);
    }
}
