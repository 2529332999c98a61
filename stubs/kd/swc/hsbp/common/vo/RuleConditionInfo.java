// Stand-in for the host platform's class of this name: a rule condition as the condition control keeps it: its rows and the logic joining them ("1 AND (2 OR 3)").
package kd.swc.hsbp.common.vo;

import java.util.List;

public class RuleConditionInfo {
    private List<ConditionInfo> conditionList;
    private String conditionExpressStr;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }
}
