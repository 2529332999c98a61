/*
 * Release points for salary slips. Each maps a code to the calculation states in which a slip may
 * be released. The sets are cumulative: AFTER_CAL accepts three states, AFTER_AUDIT two and
 * AFTER_APPROVE one, since later states also qualify.
 */
package kd.swc.hsas.common.enums;

import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 工资条发布时点：核算记录到达该核算状态后可以发布工资条
 */
public enum ReleaseSalarySlipEnum {
    /** 计算后 */
    AFTER_CAL("1", CalStateEnum.ALL_CALED.getCode(), CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED.getCode()),
    /** 审核后 */
    AFTER_AUDIT("2", CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED.getCode()),
    /** 审批后 */
    AFTER_APPROVE("3", CalStateEnum.APPROVALED.getCode());

    /**
     * String code matched by getByCode.
     */
    private final String code;
    /**
     * Built once from CalStateEnum codes when the enum loads.
     */
    private final String[] calStates;

    /**
     * The varargs array is stored as given, one per constant.
     */
    ReleaseSalarySlipEnum(String code, String... calStates) {
        this.code = code;
        this.calStates = calStates;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the array held by the constant itself, not a copy, so a write to it is seen by every
     * later caller.
     */
    public String[] getCalStates() {
        return calStates;
    }

    /**
     * Linear scan. Null or unknown codes return null.
     */
    public static ReleaseSalarySlipEnum getByCode(String code) {
        for (ReleaseSalarySlipEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
