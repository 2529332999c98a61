/*
 * Recomputes the payment status of calculated persons from their payment details. It counts
 * non-abandoned details per person by pay state in one query, then loads the persons, derives each
 * status from the counts, and saves all of them in one update.
 */
package kd.swc.hsas.business.agencypay;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 代发结果回写服务
 */
public class AgencyPayWriteBackService {

    /**
     * 按核算名单下未废弃发放明细的付款状态回写核算名单的付款状态：全部已付款为已付款，
     * 有付款中或部分已付款为付款中，有付款失败为付款失败，否则为待付款
     *
     * @param calPersonIds 核算名单id
     */
    public void updateCaltablePayState(Set<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter detailFilter = new QFilter("calpersonid", "in", calPersonIds);
        detailFilter.and("abandonedstatus", "!=", true);
        Map<Long, int[]> counts = new HashMap<>(calPersonIds.size());
        for (DynamicObject detail : detailHelper.query("calpersonid,paystate", new QFilter[] {detailFilter})) {
            // Counter slots: 0 total, 1 paid, 2 paying, 3 payment failed. Other states add only to
            // the total.
            int[] count = counts.computeIfAbsent(detail.getLong("calpersonid"), key -> new int[4]);
            String payState = detail.getString("paystate");
            count[0]++;
            if (PayStateEnum.PAID.getCode().equals(payState)) {
                count[1]++;
            } else if (PayStateEnum.PAYING.getCode().equals(payState)) {
                count[2]++;
            } else if (PayStateEnum.PAYFAIL.getCode().equals(payState)) {
                count[3]++;
            }
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.query("id,paystatus", new QFilter[] {new QFilter("id", "in", calPersonIds)});
        for (DynamicObject calPerson : calPersons) {
            int[] count = counts.get(calPerson.getLong("id"));
            String state = PayStateEnum.UNPAY.getCode();
            // Checks run in order, so a failure outranks paying. Example: 3 details with 2 paid
            // and 1 failed give payment failed; 2 paid and 1 unpaid give paying. Persons with no
            // counted details stay unpaid.
            if (count != null && count[1] == count[0]) {
                state = PayStateEnum.PAID.getCode();
            } else if (count != null && count[3] > 0) {
                state = PayStateEnum.PAYFAIL.getCode();
            } else if (count != null && (count[2] > 0 || count[1] > 0)) {
                state = PayStateEnum.PAYING.getCode();
            }
            calPerson.set("paystatus", state);
        }
        calPersonHelper.update(calPersons);
    }
}
