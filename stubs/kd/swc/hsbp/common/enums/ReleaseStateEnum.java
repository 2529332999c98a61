// Stand-in for the host platform's class of this name: the payslip state of a calc person.
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    UNRELEASE("0"), RELEASED("1"), RECOVERED("2");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
