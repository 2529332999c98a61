// Stand-in for the host platform's class of this name: the payroll parameters, kept in the store as
// hsas_salaryparam rows (number, paramvalue as JSON text) or as maps in the app cache region
// "salaryparam" (the runner's cache verb puts them); none set, none read.
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class SWCSalaryParameterServiceHelper {
    /** The parameter's values (for example "wtcinte", "salaryslip_encrypt"), or null when never set. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSalaryParam(String number) {
        for (DynamicObject row : Store.query("hsas_salaryparam", new QFilter[] {new QFilter("number", "=", number)}, null)) {
            String value = row.getString("paramvalue");
            return value == null ? null : JSON.parseObject(value);
        }
        return SWCAppCache.get("salaryparam").get(number, Map.class);
    }

    /** The payroll parameters of an org (0: the common ones). */
    public static Map<String, Object> getSalaryParam(Long orgId) {
        return getSalaryParam(String.valueOf(orgId));
    }
}
