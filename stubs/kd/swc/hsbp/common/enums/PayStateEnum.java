// Stand-in for the host platform's class of this name: the pay state of a pay detail or calc person
// (codes kept as text on the rows).
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNPAY("0"), PAYING("1"), PAID("2"), PAYFAIL("3"), PREPAREPAY("4"), UNCREATE("5"), CREATED("6");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
