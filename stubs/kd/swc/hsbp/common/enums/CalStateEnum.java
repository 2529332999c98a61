// Stand-in for the host platform's class of this name: calculation states of a calculated person, by code.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    PRECAL_CALED("6"), PUSHTAX_ERROR("7"), TAXCAL_ERROR("8"), PULLTAX_ERROR("9");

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
}
