// Stand-in for the host platform's class of this name: the task types of the unified payroll thread pool.
package kd.swc.hsbp.common.enums;

public enum SWCUnifiedTaskTypeEnum {
    SWC_COMMONASYNCTHREADPOOL("swc_commonasyncthreadpool");

    private final String key;

    SWCUnifiedTaskTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
