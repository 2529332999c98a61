/*
 * A mutable holder for one view shown when an approver approves under a special rule: the view's
 * name and its view-entry id.
 */
package kd.swc.hsas.formplugin.web.dto;

/**
 * 特殊规则中审批人审批时显示的一个视图：视图名称与视图分录 id
 */
public class ApvSpecialDTO {

    private String apvspecialschename;
    private Long apvspecialschentry;

    public String getApvspecialschename() {
        return apvspecialschename;
    }

    public void setApvspecialschename(String apvspecialschename) {
        this.apvspecialschename = apvspecialschename;
    }

    public Long getApvspecialschentry() {
        return apvspecialschentry;
    }

    public void setApvspecialschentry(Long apvspecialschentry) {
        this.apvspecialschentry = apvspecialschentry;
    }
}
