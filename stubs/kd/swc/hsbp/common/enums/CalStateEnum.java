// Stand-in for the host platform's class of this name: the calculation states of a calc person, by code.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1"), CALING("2"), PARTIAL_CALED("3"), ALL_CALED("4"), AUDIT("5"), PRECAL_CALED("6"), PUSHTAX_ERROR("7"),
    TAXCAL_ERROR("8"), PULLTAX_ERROR("9"), APPROVALED("10"), CANCELCALING("11"), APPROVALED_NOT_PASS("12"),
    WAIT_APPROVALED("13"),
    PRECAL_ERROR("14"), APPROVALING("15"), APPROVAL("16"), AFTERCAL_ERROR("17"), CANCELCAL_ERROR("18"), TAX_CALED("19");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The state's text; the stand-in shows the state's name. */
    public String getDesc() {
        return name();
    }

    /** The text of the state of this code; an unknown code gives an empty text. */
    public static String getDesc(String code) {
        for (CalStateEnum state : values()) {
            if (state.code.equals(code)) {
                return state.getDesc();
            }
        }
        return "";
    }
}
