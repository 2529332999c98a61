/*
 * Records which special-rule row a salary file matched. A value of -1 means no special rule
 * matched.
 */
package kd.swc.hsas.common.dto;

/**
 * 薪资档案命中的发放规则人员范围：特殊规则的行号，未命中任何特殊规则时为-1（取默认规则）
 */
public class PersonRangeDTO {

    /**
     * Boxed Long, so it is null until setSalaryFileId is called.
     */
    private Long salaryFileId;

    /**
     * Defaults to -1, so a new object reads as "no special rule matched" until an index is set.
     * Valid row indexes start at 0.
     */
    private int specialRuleIndex = -1;

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public int getSpecialRuleIndex() {
        return specialRuleIndex;
    }

    public void setSpecialRuleIndex(int specialRuleIndex) {
        this.specialRuleIndex = specialRuleIndex;
    }
}
