// Stand-in for the payroll calculation application's pay-detail service (hscs/IPayDetailService): generates pay details of calc
// persons on the store.
package kd.swc.hscs.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;

public class PayDetailService {
    /**
     * Generates the pay details of the calc persons of a calc task again: each person's current details
     * are abandoned and a new unpaid one is made from each. A person without a current detail fails.
     */
    public static PayDetailResult synCreatePayDetail(List<Long> calPersonIds, CreatePayDetailType type, Object calTaskId) {
        PayDetailResult result = PayDetailResult.getInstance();
        int done = 0;
        for (Object calPersonId : calPersonIds) {
            long id = Long.parseLong(String.valueOf(calPersonId));
            QFilter filter = new QFilter("calpersonid", "=", id).and("abandonedstatus", "!=", true);
            List<DynamicObject> details = Store.query("hsas_paydetail", new QFilter[] {filter}, null);
            if (details.isEmpty()) {
                result.getErrorList().add("核算记录" + id + "没有可重新生成的发放明细。");
                continue;
            }
            for (DynamicObject old : details) {
                DynamicObject fresh = Store.copy(old, "hsas_paydetail");
                fresh.setPkValue(null);
                fresh.set("id", null);
                fresh.set("paystate", "0");
                fresh.set("agencypaystate", "0");
                fresh.set("bankofferstatus", "0");
                fresh.set("createtype", type.name());
                old.set("abandonedstatus", true);
                Store.save("hsas_paydetail", old);
                Store.save("hsas_paydetail", fresh);
            }
            done++;
        }
        result.setSuccessNum(done);
        Host.print("service", "hscs IPayDetailService.synCreatePayDetail task " + calTaskId + " (" + calTaskId.getClass().getSimpleName()
            + "): " + done + " of " + calPersonIds.size() + " calc persons");
        return result;
    }
}
