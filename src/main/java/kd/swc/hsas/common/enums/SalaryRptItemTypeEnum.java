/*
 * Item types for salary reports. Each maps an item entity code to a short prefix for report column
 * codes.
 */
package kd.swc.hsas.common.enums;

/**
 * 薪酬报表项目类型：项目实体与报表列编码前缀
 */
public enum SalaryRptItemTypeEnum {
    SALARYITEM("hsbs_salaryitem", "si"),
    FETCHITEM("hsbs_fetchitem", "fi"),
    SUPPORTITEM("hsbs_supportitem", "sp"),
    BIZITEM("hsbs_bizitem", "bs"),
    ATTBIZITEM("hsbs_attbizitem", "ab"),
    STATISTICSTAG("hsbs_statisticstag", "st");

    /**
     * Entity code, such as "hsbs_salaryitem", matched by getCodeByEntityCode.
     */
    private final String entityCode;
    private final String code;

    SalaryRptItemTypeEnum(String entityCode, String code) {
        this.entityCode = entityCode;
        this.code = code;
    }

    public String getEntityCode() {
        return entityCode;
    }

    /**
     * Linear scan by entity code. "hsbs_attbizitem" gives "ab", and unknown or null entity codes
     * return null.
     */
    public static String getCodeByEntityCode(String entityCode) {
        for (SalaryRptItemTypeEnum type : values()) {
            if (type.entityCode.equals(entityCode)) {
                return type.code;
            }
        }
        return null;
    }
}
