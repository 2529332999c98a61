// Stand-in for the host platform's class of this name: the value types of data-grade columns, by
// the number of their data type row and the short description used inside column keys.
package kd.swc.hsbp.business.datagrade.enums;

public enum DataGradeValueTypeEnum {
    DECIMAL("decimal", "decimal"), AMOUNT("amount", "amount"), TEXT("text", "text"), INTEGER("integer", "integer"), DATE("date", "date");

    private final String code;
    private final String desc;

    DataGradeValueTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
