// Stand-in for the host platform's class of this name: the indexes of a salary-result check, by
// code, with the text put before the index value.
package kd.swc.hsbp.common.enums;

public enum ResultCheckIndexEnum {
    VALUE_BIGGER("1", "数值大于"), VALUE_LESS("2", "数值小于"), VALUE_EQUALS("3", "数值等于"),
    CHAININCREASE_BIGGER("4", "环比增加额大于"), CHAININCREASE_LESS("5", "环比增加额小于"),
    CHAINGROWTH_BIGGER("6", "环比增长率大于"), CHAINGROWTH_LESS("7", "环比增长率小于"),
    YEARINCREASE_BIGGER("8", "同比增加额大于"), YEARINCREASE_LESS("9", "同比增加额小于"),
    YEARGROWTH_BIGGER("10", "同比增长率大于"), YEARGROWTH_LESS("11", "同比增长率小于");

    private final String code;
    private final String desc;

    ResultCheckIndexEnum(String code, String desc) {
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
