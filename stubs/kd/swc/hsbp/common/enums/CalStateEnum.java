// Stand-in for the host platform's class of this name: the calculation states of a calc person.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1"), CALING("2"), PARTIAL_CALED("3"), ALL_CALED("4"), AUDIT("5"), APPROVALED("8"), APPROVALED_NOT_PASS("9"), WAIT_APPROVALED("7"),
    CANCELCALING("11");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
