// Stand-in for the host platform's class of this name: the on-hold status of a calc person or pay
// detail, with its code (kept as text on the rows) and description.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_TOPAY(0, "待发放"), STATUS_RELEASE(1, "已解除"), STATUS_ONHOLD(2, "缓发"), STATUS_STOPPAY(3, "停发"),
    ABANDON(4, "已废弃");

    private final int code;
    private final String desc;

    OnHoldStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public static String getDesc(Integer code) {
        for (OnHoldStatusEnum value : values()) {
            if (code != null && value.code == code) {
                return value.desc;
            }
        }
        return null;
    }
}
