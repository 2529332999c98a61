// Stand-in for the host platform's class of this name: the value types of a data grade's
// conditions and results, by code.
package kd.swc.hsbp.business.datagrade.enums;

public enum DataGradeValueTypeEnum {
    TEXT("1"), DECIMAL("2"), AMOUNT("3"), DATE("4");

    private final String code;

    DataGradeValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
