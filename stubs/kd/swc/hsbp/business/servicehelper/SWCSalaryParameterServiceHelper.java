// Stand-in for the host platform's class of this name: payroll parameters, kept in the store as
// hsas_salaryparam rows (number, paramvalue as JSON text).
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SWCSalaryParameterServiceHelper {
    /** The parameter's values, or null when it was never set. */
    public static Map<String, Object> getSalaryParam(String number) {
        for (DynamicObject row : Store.query("hsas_salaryparam", new QFilter[] {new QFilter("number", "=", number)}, null)) {
            String value = row.getString("paramvalue");
            return value == null ? null : JSON.parseObject(value);
        }
        return null;
    }
}
