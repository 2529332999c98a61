/*
 * Tells whether any pay-detail record of the given calculation persons has onholdstatus 3 and a
 * non-zero agency bill.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发放明细帮助类
 */
public class CalDetailHelper {

    /**
     * 核算人员是否有已解薪（解除停缓发）的代发单明细
     */
    public static boolean hasOnHoldReleaseAgencyBill(List<Long> calPersonIds) {
        // Null or empty input answers false without running a query.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        filter.and(new QFilter("onholdstatus", "=", "3"));
        filter.and(new QFilter("agencybill", "!=", 0L));
        return new SWCDataServiceHelper("hsas_paydetail").isExists(filter);
    }
}
