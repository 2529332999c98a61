/*
 * Error kinds reported by pay setting updates, each with a fixed string code; NOT_UPDATE_RULE also
 * marks a setting skipped because it was edited by hand.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

/**
 * 更新发放设置的错误类型
 */
public enum UpdatePaySettingErrorEnum {
    /** 薪资档案不存在 */
    NOT_EXIST_SALARY_FILE("1"),
    /** 无可用的发放规则，不更新 */
    NOT_UPDATE_RULE("2"),
    /** 无可用的银行卡，不更新 */
    NOT_UPDATE_BANK_CARD("3");

    private final String code;

    UpdatePaySettingErrorEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
