/*
 * Data precision as decimal places from 0 to 10, stored as string codes. A helper turns a code
 * into a localized description.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据精度：小数位数
 */
public enum DataPrecisionEnum {
    /**
     * Eleven constants whose codes are the decimal strings "0" through "10".
     */
    ZERO("0"), ONE("1"), TWO("2"), THREE("3"), FOUR("4"), FIVE("5"), SIX("6"), SEVEN("7"), EIGHT("8"), NINE("9"), TEN("10");

    private final String code;

    DataPrecisionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 精度编码的说明，如"2"为"2位小数"；未知编码返回空串 */
    public static String getDesc(String code) {
        // Linear scan. A null or unmatched code such as "11" skips the loop and returns "".
        for (DataPrecisionEnum value : values()) {
            if (value.code.equals(code)) {
                // ZERO gets its own wording. Any other code is prefixed to the localized suffix,
                // so "10" yields "10" followed by the decimal-places text.
                return value == ZERO ? ResManager.loadKDString("整数", "DataPrecisionEnum_0", "swc-hsas-common")
                        : code + ResManager.loadKDString("位小数", "DataPrecisionEnum_1", "swc-hsas-common");
            }
        }
        return "";
    }
}
