// Stand-in for the host platform's class of this name: the payroll application's business-data service
// (hsas/IBizDataService). validateBizDataNotUse finds the audited non-recurring business data of a salary
// file (rows of hsas_nonrecurbizdata) dated within the given range that no calculation has consumed (no
// hsas_calnonbizdatarel row names it).
package kd.swc.hsas.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BizDataService {
    public Map<String, Object> validateBizDataNotUse(Map<String, Object> param) {
        QFilter filter = new QFilter("salaryfile.id", "=", param.get("fileId")).and(new QFilter("auditstatus", "=", "C"));
        if (param.get("bsed") != null) {
            filter.and(new QFilter("bsed", ">=", param.get("bsed")));
        }
        if (param.get("bsled") != null) {
            filter.and(new QFilter("bsed", "<=", (Date) param.get("bsled")));
        }
        boolean notUse = false;
        for (DynamicObject bizData : Store.query("hsas_nonrecurbizdata", new QFilter[] {filter}, null)) {
            notUse |= Store.query("hsas_calnonbizdatarel", new QFilter[] {new QFilter("bizdataid", "=", bizData.getLong("id"))}, null).isEmpty();
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("isHasNotUseBizData", notUse);
        return result;
    }
}
