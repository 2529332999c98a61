/*
 * Attendance business item types. Each has a code, a localized description and a sign string for
 * report columns. Two static lookups map a code to either text.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考勤业务项目类型：类型编码、名称与报表列标识
 */
public enum AttBizItemtypeEnum {
    ATTSUM("1", "attsum"),
    ATTDETAIL("2", "attdetail");

    private final String code;
    private final String sign;

    AttBizItemtypeEnum(String code, String sign) {
        this.code = code;
        this.sign = sign;
    }

    /**
     * Returns localized text from resource ids in swc-hsas-common, with the Chinese text as the
     * default. Any code other than "1" or "2", including null, returns null. The constant's code
     * is on the left of equals, so a null argument is handled.
     */
    public static String getDesc(String code) {
        if (ATTSUM.code.equals(code)) {
            return ResManager.loadKDString("考勤汇总项目", "AttBizItemtypeEnum_0", "swc-hsas-common");
        }
        if (ATTDETAIL.code.equals(code)) {
            return ResManager.loadKDString("考勤明细项目", "AttBizItemtypeEnum_1", "swc-hsas-common");
        }
        return null;
    }

    /**
     * Scans all constants and falls back to the input itself. For example "1" gives "attsum", but
     * "9" gives "9" and null gives null.
     */
    public static String getSign(String code) {
        for (AttBizItemtypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.sign;
            }
        }
        return code;
    }
}
