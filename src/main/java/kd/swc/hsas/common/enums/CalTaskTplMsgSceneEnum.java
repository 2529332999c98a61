/*
 * Notification scenes for calculation task templates; per the class comment the full message scene
 * code is "hsas_" plus the constant's code.
 */
package kd.swc.hsas.common.enums;

/**
 * 核算任务模板的通知场景；消息场景编码为 "hsas_" + code
 */
public enum CalTaskTplMsgSceneEnum {
    TASKTPLCALLFAIL("tasktplcallfail"),
    PAYROLLGROUPCALLFAIL("payrollgroupcallfail"),
    CALPAYROLLSCENECALLFAIL("calpayrollscenecallfail"),
    CALPERIODCALLFAIL("calperiodcallfail"),
    CALPERSONRULECALLFAIL("calpersonrulecallfail"),
    CALLISTVIEWCALLFAIL("calllistviewcallfail"),
    TASKNEWDATAFAIL("tasknewdatafail");

    /**
     * Lowercase suffix. Callers prepend "hsas_", so TASKNEWDATAFAIL becomes
     * "hsas_tasknewdatafail".
     */
    private final String code;

    CalTaskTplMsgSceneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
