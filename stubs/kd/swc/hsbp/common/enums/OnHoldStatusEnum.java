// Stand-in for the host platform's class of this name: the on-hold state of a calc person.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_NORMAL("1"), STATUS_ONHOLD("2"), STATUS_RELEASE("3"), STATUS_STOPPAY("4");

    private final String code;

    OnHoldStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
