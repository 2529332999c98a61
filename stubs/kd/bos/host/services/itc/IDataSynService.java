// Stand-in for the tax application's data sync service: taxFileDataSync saves the tax file handed
// over by the collaboration flow as an itc_taxfile row (new, or a change of the employee's file)
// and returns its id; a file without a tax unit comes back as a warning.
package kd.bos.host.services.itc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IDataSynService {
    public static Map<String, Object> taxFileDataSync(DynamicObject data, Map<String, Object> params, Map<String, Object> taskData) {
        Map<String, Object> result = new HashMap<>();
        List<DynamicObject> existing = Store.query("itc_taxfile",
            new QFilter[] {new QFilter("employee.id", "=", data.getLong("employee.id"))}, null);
        String type = "NEW";
        if (!existing.isEmpty()) {
            data.setPkValue(existing.get(0).getPkValue());
            type = "CHANGE";
        }
        long id = Store.save("itc_taxfile", data);
        Map<String, Object> row = new HashMap<>();
        row.put("entityNumber", "ITC_TAXFILE");
        row.put("type", type);
        row.put("dataId", id);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        Map<String, Object> saved = new HashMap<>();
        saved.put("itcTaxFileBoId", id);
        result.put("code", 200);
        result.put("data", saved);
        result.put("executeResult", rows);
        if (data.getLong("taxunit.id") == 0L) {
            result.put("errorMsg", "个税档案未设置纳税单位。");
        }
        return result;
    }
}
