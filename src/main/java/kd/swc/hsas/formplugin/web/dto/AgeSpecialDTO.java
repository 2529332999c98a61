/*
 * A mutable holder for one view shown when an agent approves under a special rule: the view's name
 * and its view-entry id.
 */
package kd.swc.hsas.formplugin.web.dto;

/**
 * 特殊规则中代办人审批时显示的一个视图：视图名称与视图分录 id
 */
public class AgeSpecialDTO {

    private String agespecialschename;
    private Long agespecialschentry;

    public String getAgespecialschename() {
        return agespecialschename;
    }

    public void setAgespecialschename(String agespecialschename) {
        this.agespecialschename = agespecialschename;
    }

    public Long getAgespecialschentry() {
        return agespecialschentry;
    }

    public void setAgespecialschentry(Long agespecialschentry) {
        this.agespecialschentry = agespecialschentry;
    }
}
