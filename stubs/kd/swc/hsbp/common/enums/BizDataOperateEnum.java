// Stand-in for the host platform's class of this name: the kinds of change a business-data flow row records.
package kd.swc.hsbp.common.enums;

public enum BizDataOperateEnum {
    OPERATE_ADD("1"), OPERATE_UPDATE("2"), OPERATE_MANUAL_UPDATE("3"), OPERATE_ITF_UPDATE("4");

    private final String code;

    BizDataOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
