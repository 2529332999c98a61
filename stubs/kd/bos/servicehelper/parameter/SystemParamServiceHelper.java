// Stand-in for the host platform's class of this name: reads an application's parameters, kept in the
// store as bos_appparam rows (appid, name, value); null when the application has none.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        List<DynamicObject> rows = Store.query("bos_appparam", new QFilter[] {new QFilter("appid", "=", param.getAppId())}, null);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> values = new HashMap<>();
        for (DynamicObject row : rows) {
            values.put(row.getString("name"), row.get("value"));
        }
        return values;
    }
}
