/*
 * One error from a pay setting update. Kind, level and reason are fixed at construction, while
 * person name, person number and salary file number are set afterwards and stay null unless a
 * caller fills them.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 更新发放设置的一条错误
 */
public class UpdateErrorResult {

    private final UpdatePaySettingErrorEnum errorEnum;

    private final ErrorLevel errorLevel;

    private final String errorReason;

    /**
     * Nulls are not rejected; every caller passes a kind, a level and a loaded message.
     */
    public UpdateErrorResult(UpdatePaySettingErrorEnum errorEnum, ErrorLevel errorLevel, String errorReason) {
        this.errorEnum = errorEnum;
        this.errorLevel = errorLevel;
        this.errorReason = errorReason;
    }

    public UpdatePaySettingErrorEnum getErrorEnum() {
        return errorEnum;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public String getErrorReason() {
        return errorReason;
    }

    /** 出错档案的人员姓名、工号和档案编号 */
    private String personName;

    /**
     * updateByRule fills all three identification fields, UpdateCoverStrategy.addError fills only
     * the name and the file number, and synUpdatePaySetting fills none.
     */
    private String personNumber;

    private String salaryFileNumber;

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }

    public void setSalaryFileNumber(String salaryFileNumber) {
        this.salaryFileNumber = salaryFileNumber;
    }
}
