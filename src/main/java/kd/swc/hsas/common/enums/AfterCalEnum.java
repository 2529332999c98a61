/*
 * Post-calculation handling modes, each with a string code; only PERSONALPAY, code "1", is
 * defined.
 */
package kd.swc.hsas.common.enums;

/**
 * 核算后处理方式
 */
public enum AfterCalEnum {
    /** 个体发放 */
    PERSONALPAY("1");

    /**
     * String code matched against stored values, not the ordinal.
     */
    private final String code;

    AfterCalEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
