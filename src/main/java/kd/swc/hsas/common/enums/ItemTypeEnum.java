/*
 * Item categories. Each has a data key, a description that matches the category shown in import
 * files, and a unique-code prefix. Static lookups map a key to its description and a description
 * to its prefix, and return the input when nothing matches.
 */
package kd.swc.hsas.common.enums;

/**
 * 项目类别：数据键（项目数据 map 的键）、描述（导入文件上的项目类别）与唯一码前缀
 */
public enum ItemTypeEnum {
    SALARYITEMKEY("salaryitemkey", "薪酬项目", "SL"),
    FTITEMKEY("ftitemkey", "取数项目", "FT"),
    BSITEMKEY("bsitemkey", "业务项目", "BS"),
    SPITEMKEY("spitemkey", "支持项目", "SP"),
    ACKEY("ackey", "累加器", "AC");

    private final String key;
    private final String desc;
    private final String prefix;

    ItemTypeEnum(String key, String desc, String prefix) {
        this.key = key;
        this.desc = desc;
        this.prefix = prefix;
    }

    /**
     * Returns the raw Chinese description. It is not loaded through localization.
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Matches on key, not description. "ackey" returns "累加器", while an unknown key such as "x" is
     * returned as "x".
     */
    public static String getDesc(String key) {
        for (ItemTypeEnum type : values()) {
            if (type.key.equals(key)) {
                return type.desc;
            }
        }
        return key;
    }

    /**
     * Exact match on the Chinese description, so a translated name will not match. "累加器" gives
     * "AC", and any other text is returned unchanged.
     */
    public static String getPrefixByName(String desc) {
        for (ItemTypeEnum type : values()) {
            if (type.desc.equals(desc)) {
                return type.prefix;
            }
        }
        return desc;
    }
}
