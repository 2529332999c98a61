// Stand-in for the host platform's class of this name: the result of processing one row, by code.
package kd.swc.hsbp.common.enums;

public enum ProcessResultEnum {
    SUCCESS("1"), FAILURE("2");

    private final String code;

    ProcessResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
