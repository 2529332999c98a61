/*
 * Report templates an approval view can reference: detail table "1" and collect table "2".
 */
package kd.swc.hsas.common.enums;

/**
 * 审批视图引用的报表
 */
public enum ApproveBillTplEnum {
    DETAIL_TABLE("1"),
    COLLECT_TABLE("2");

    /**
     * String code of the template.
     */
    private final String code;

    ApproveBillTplEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
