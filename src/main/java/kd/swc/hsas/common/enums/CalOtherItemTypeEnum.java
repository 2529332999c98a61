/*
 * Categories of "other" result items. Each code is the same single letter as the constant name and
 * matches the item category in the result entry.
 */
package kd.swc.hsas.common.enums;

/**
 * 核算结果其他项目的类别：基础项目（C、S）与福利项目（P），编码即结果分录的项目类别
 */
public enum CalOtherItemTypeEnum {
    C("C"), S("S"), P("P");

    /**
     * One-letter code; equal to the constant's name for all three constants.
     */
    private final String code;

    CalOtherItemTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Linear scan over the three constants. Lookup is case-sensitive, so "c" returns null, and
     * null or unknown codes also return null.
     */
    public static CalOtherItemTypeEnum getByCode(String code) {
        for (CalOtherItemTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
