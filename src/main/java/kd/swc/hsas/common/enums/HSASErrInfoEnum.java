/*
 * Calculation error messages. Each has a resource id and default Chinese text. The text can be
 * loaded localized, or formatted with arguments through MessageFormat.
 */
package kd.swc.hsas.common.enums;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资核算错误信息
 */
public enum HSASErrInfoEnum {
    PAYROLL_GROUP_ERROR_WHEN_OPEN_SAL_SUM_SWITCH("HSASErrInfoEnum_0", "所选薪资核算场景均不发放工资条，无法开启工资条汇总。"),
    APPROVE_BILL_PREVIEW_TIPS("HSASErrInfoEnum_1", "预览仅展示前{0}条核算记录。");

    private final String resId;
    private final String msg;

    HSASErrInfoEnum(String resId, String msg) {
        this.resId = resId;
        this.msg = msg;
    }

    /**
     * Loads the localized text for resId from swc-hsas-common, with msg as the default.
     */
    public String getMsg() {
        return ResManager.loadKDString(msg, resId, "swc-hsas-common");
    }

    /**
     * Fills {0}-style placeholders in the localized text. With APPROVE_BILL_PREVIEW_TIPS and args
     * {1000}, MessageFormat prints the number with grouping as "1,000". Text without placeholders,
     * such as the first constant, comes back unchanged.
     */
    public String getMsg(Object[] args) {
        return MessageFormat.format(getMsg(), args);
    }
}
