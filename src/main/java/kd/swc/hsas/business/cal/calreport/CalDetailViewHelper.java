/*
 * Read-only queries for the single-person calculation detail view: detail rows matching given
 * filters, the calculation status of calculation persons, and a single detail row checked against
 * its record.
 */
package kd.swc.hsas.business.cal.calreport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算报告的核算明细（单人）
 */
public class CalDetailViewHelper {

    private static final String ENTITY = "hsas_caldetail";

    /**
     * 符合条件的核算明细的核算人员
     */
    public DynamicObject[] getCalPersonIds(List<QFilter> filters) {
        // The filter list is passed as an array, so its conditions are combined together.
        return new SWCDataServiceHelper(ENTITY).query("id,calpersonid", filters.toArray(new QFilter[0]));
    }

    /**
     * 核算人员的核算状态
     */
    public DynamicObject[] getCalPersonAndStatusRelations(QFilter filter) {
        return new SWCDataServiceHelper("hsas_calperson").query("id,calstatus", new QFilter[] {filter});
    }

    /**
     * 核算记录下的一条核算明细，不存在时为null
     */
    public DynamicObject getCalReportInfoById(long calDetailId, Long recordId) {
        // Both the detail id and the record id must match, so a detail id from another record
        // gives null.
        QFilter filter = new QFilter("id", "=", calDetailId).and(new QFilter("record.id", "=", recordId));
        return new SWCDataServiceHelper(ENTITY).queryOne("id,calpersonid", new QFilter[] {filter});
    }
}
