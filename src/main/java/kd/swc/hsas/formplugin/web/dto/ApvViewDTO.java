/*
 * A mutable holder for an approval view already in a template: its name, the referenced report and
 * the id of the report's display scheme.
 */
package kd.swc.hsas.formplugin.web.dto;

/**
 * 模板中已有的审批视图：名称、引用报表与显示方案
 */
public class ApvViewDTO {

    private String schemename;
    private String referreport;
    private Long reportscheme;

    public String getSchemename() {
        return schemename;
    }

    public void setSchemename(String schemename) {
        this.schemename = schemename;
    }

    public String getReferreport() {
        return referreport;
    }

    public void setReferreport(String referreport) {
        this.referreport = referreport;
    }

    public Long getReportscheme() {
        return reportscheme;
    }

    public void setReportscheme(Long reportscheme) {
        this.reportscheme = reportscheme;
    }
}
