/*
 * Maps a payroll group version id to its group id, which is read from the version's boid.
 */
package kd.swc.hsas.business.salaryresultlist.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算结果列表辅助
 */
public class HSASCalResultListHelper {

    /**
     * 薪资核算组版本对应的核算组
     */
    public static long getPayGroupIdByVid(long payRollGroupVid) {
        DynamicObject version = new SWCDataServiceHelper("hsas_payrollgrpv").queryOne(payRollGroupVid);
        // A version that is not found yields 0.
        return version == null ? 0L : version.getLong("boid");
    }
}
