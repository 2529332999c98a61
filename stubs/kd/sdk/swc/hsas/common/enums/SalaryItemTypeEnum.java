// Stand-in for the host platform's class of this name: the kinds of payroll items, by code.
package kd.sdk.swc.hsas.common.enums;

public enum SalaryItemTypeEnum {
    ITEMSL("sl");

    private final String code;

    SalaryItemTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
