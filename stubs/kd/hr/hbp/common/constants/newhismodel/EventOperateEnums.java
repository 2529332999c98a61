// Stand-in for the host platform's class of this name: the data statuses of the HR history model's change events.
package kd.hr.hbp.common.constants.newhismodel;

public enum EventOperateEnums {
    /** 变更前数据：生效中 */
    CHANGE_BEFORE_STATUS_EFFECTING("1");

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
