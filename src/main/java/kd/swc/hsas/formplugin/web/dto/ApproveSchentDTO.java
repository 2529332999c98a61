/*
 * Carries the settings of an approval view as one immutable value: the localized scheme name, the
 * referenced report and its display scheme's id and name, the pay detail, the total and sum-type
 * options, and whether zero and empty items are shown. Every field is final and set only in the
 * constructor.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 审批视图（新增或编辑视图弹窗返回给模板的内容）
 */
public class ApproveSchentDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible as long as the field layout
     * stays the same.
     */
    private static final long serialVersionUID = 1L;

    private final ILocaleString schemename;
    private final String referreport;
    private final Long reportscheme;
    private final String paydetail;
    private final Boolean isdisplaytotal;
    private final String sumtype;
    private final String reportschemename;
    private final Boolean displayZeroItem;
    private final Boolean displayEmptyItem;

    /**
     * Arguments are positional, and several are Strings or Booleans of the same type, so order
     * matters. reportschemename comes after sumtype, not next to reportscheme. The Boolean flags
     * are boxed and may be null.
     */
    public ApproveSchentDTO(ILocaleString schemename, String referreport, Long reportscheme, String paydetail,
        Boolean isdisplaytotal, String sumtype, String reportschemename, Boolean displayZeroItem, Boolean displayEmptyItem) {
        this.schemename = schemename;
        this.referreport = referreport;
        this.reportscheme = reportscheme;
        this.paydetail = paydetail;
        this.isdisplaytotal = isdisplaytotal;
        this.sumtype = sumtype;
        this.reportschemename = reportschemename;
        this.displayZeroItem = displayZeroItem;
        this.displayEmptyItem = displayEmptyItem;
    }

    public ILocaleString getSchemename() {
        return schemename;
    }

    public String getReferreport() {
        return referreport;
    }

    public Long getReportscheme() {
        return reportscheme;
    }

    public String getPaydetail() {
        return paydetail;
    }

    public Boolean getIsdisplaytotal() {
        return isdisplaytotal;
    }

    public String getSumtype() {
        return sumtype;
    }

    public String getReportschemename() {
        return reportschemename;
    }

    public Boolean getDisplayZeroItem() {
        return displayZeroItem;
    }

    public Boolean getDisplayEmptyItem() {
        return displayEmptyItem;
    }
}
