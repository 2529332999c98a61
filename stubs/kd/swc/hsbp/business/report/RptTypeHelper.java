// Stand-in for the host platform's class of this name: report types kept in the store as hsbp_rpttype rows (number = report form id, permentity).
package kd.swc.hsbp.business.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class RptTypeHelper {
    /** The report type of a report form, or null when none is registered. */
    public static RptTypeVo querytRptTypeVo(String formId) {
        for (DynamicObject row : Store.query("hsbp_rpttype", new QFilter[] {new QFilter("number", "=", formId)}, null)) {
            return new RptTypeVo(row.getString("permentity"));
        }
        return null;
    }
}
