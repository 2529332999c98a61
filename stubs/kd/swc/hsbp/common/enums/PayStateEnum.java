// Stand-in for the host platform's class of this name: the pay state of a calc person.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0"), PREPAREPAY("1"), UNPAY("2"), PAID("3"), PAYING("4");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
