// Stand-in for the host platform's class of this name: how a salary item shows: text, number, amount or date, by code.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("1"), NUM("2"), AMOUNT("3"), DATE("4");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
