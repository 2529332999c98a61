package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 更新发放设置的一条错误
 */
public class UpdateErrorResult {

    private final UpdatePaySettingErrorEnum errorEnum;

    private final ErrorLevel errorLevel;

    private final String errorReason;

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
}
