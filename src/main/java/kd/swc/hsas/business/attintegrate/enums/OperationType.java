/*
 * Attendance integration operation types, each carrying the string code read through getCode: "1"
 * for push and "2" for withdraw.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 考勤集成操作类型：推送、撤回
 */
public enum OperationType {
    PUSH("1"), WITHDRAW("2");

    private final String code;

    OperationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
