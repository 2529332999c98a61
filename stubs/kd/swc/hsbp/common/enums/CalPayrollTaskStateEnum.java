// Stand-in for the host platform's class of this name: the states of a payroll task.
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CREATE("1"), UNCAL("2"), APPROVALEDING("3"), APPROVALED("4"), APPROVALED_NOT_PASS("5"), AUDIT("6"), DISUSED("7"), CALPROCESSING("8");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The state's text by code; the stand-in shows the state's name. */
    public static String getDesc(String code) {
        for (CalPayrollTaskStateEnum state : values()) {
            if (state.code.equals(code)) {
                return state.name();
            }
        }
        return null;
    }

    public static CalPayrollTaskStateEnum getCalTaskState(String code) {
        for (CalPayrollTaskStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
