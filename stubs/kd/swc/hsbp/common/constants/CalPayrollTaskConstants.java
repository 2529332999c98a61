// Stand-in for the host platform's class of this name: field keys of the payroll task.
package kd.swc.hsbp.common.constants;

public class CalPayrollTaskConstants {
    /** The calc-list view set on the payroll group. */
    public static final String CAL_LIST_VIEW_IN_GROUP = "callistviewingroup";
    /** The calc-list view set on the payroll scene. */
    public static final String CAL_LIST_VIEW_IN_SCENE = "callistviewinscene";
}
