/*
 * Salary report types with int codes 1, 3 and 4.
 */
package kd.swc.hsas.common.enums;

/**
 * 薪酬报表类型（1、2为带小计的报表：按部门编码、按工号小计）
 */
public enum SalaryRptTypeEnum {
    /** 算发薪组织工资月汇总表（按部门编码小计） */
    MONTHDEPTSALSUMRPT(1),
    /** 工资表汇总表 */
    SALARYSUMRPT(3),
    /** 差异对比表 */
    SALARYDIFFRPT(4);

    /**
     * Kept as an int, so comparisons use == on getCode rather than equals.
     */
    private final int code;

    SalaryRptTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
