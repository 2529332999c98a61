// Stand-in for the host platform's class of this name: the failure kinds of a history-data migration check, by the element that failed.
package kd.swc.hsbp.common.enums;

public enum ImportTaskFailMsgEnum {
    PAYROLLGROUP_NOT_EXIST("payrollgroup"),
    PAYROLLSCENCE_NOT_AUDIT("payrollscene"),
    CALPERIODTYPE_NOT_EXIST("calperiodtype"),
    CALPERIOD_NOT_EXIST("calperiod"),
    CALTASK_NOT_EXIST("caltask"),
    PERSON_NOT_EXIST("person"),
    SALARYFILE_NOT_EXIST("salaryfile");

    private final String errorElement;

    ImportTaskFailMsgEnum(String errorElement) {
        this.errorElement = errorElement;
    }

    public String getErrorElement() {
        return errorElement;
    }
}
