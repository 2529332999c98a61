// Stand-in for the host platform's class of this name: one rule of a payroll scene's rule
// group: calculation style, whether it attaches a condition, and its business items.
package kd.swc.hsbp.common.vo;

import java.util.List;

public class SceneRuleVO {
    private Long calcstyle;
    private String attachcondition;
    private List<Long> bizItems;

    public Long getCalcstyle() {
        return calcstyle;
    }

    public void setCalcstyle(Long calcstyle) {
        this.calcstyle = calcstyle;
    }

    public String getAttachcondition() {
        return attachcondition;
    }

    public void setAttachcondition(String attachcondition) {
        this.attachcondition = attachcondition;
    }

    public List<Long> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<Long> bizItems) {
        this.bizItems = bizItems;
    }
}
