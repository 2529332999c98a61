// Stand-in for the host platform's class of this name: the use of a payroll schedule config.
package kd.swc.hsbp.business.schedule;

public class SwcBizSchConfigConstants {
    /** Schedule configs used by calculation task templates. */
    public static final String PRE_DATA_CAL_TASK_TPL = "hsas_caltasknewtpl";
}
