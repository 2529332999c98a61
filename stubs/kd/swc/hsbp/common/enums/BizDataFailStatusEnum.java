// Stand-in for the host platform's class of this name: why a business-data row failed to push or
// withdraw, by code.
package kd.swc.hsbp.common.enums;

public enum BizDataFailStatusEnum {
    NO_FILE("1", "未找到薪资档案"), NO_ITEM("2", "未找到业务项目"), LOCKED("3", "数据已被锁定"),
    CALCULATED("4", "数据已被核算使用");

    private final String code;
    private final String desc;

    BizDataFailStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The description of a code; an unknown code is returned as it is. */
    public static String getDesc(String code) {
        for (BizDataFailStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return code;
    }
}
