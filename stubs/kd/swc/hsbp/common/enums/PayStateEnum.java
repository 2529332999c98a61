// Stand-in for the host platform's class of this name: the pay-detail states of a calc person.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0"), CREATED("1");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
