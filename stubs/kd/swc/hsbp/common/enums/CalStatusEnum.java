// Stand-in for the host platform's class of this name: the outcome of one person in a calc record (success, fail).
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {
    SUCCESS("1"), FAIL("2");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
