/*
 * Agency-pay state of a pay detail, as a string code: "0" when no agency bill has been generated
 * and "1" once it has.
 */
package kd.swc.hsas.common.enums;

/**
 * 发放明细代发状态
 */
public enum AgencyPayStateEnum {
    /** 未生成代发单 */
    NOT_GENERATE("0"),
    /** 已生成代发单 */
    GENERATED("1");

    /**
     * Stored as a string, so callers compare with getCode rather than by ordinal.
     */
    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
