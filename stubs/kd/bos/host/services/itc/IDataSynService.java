// Stand-in for the tax application's data sync service: taxFileDataSync saves the tax files of the
// collaboration task (its field-rule rows) as itc_taxfile rows (new, or a change of the employee's file)
// and returns the handed one's id; a file without a tax unit comes back as a warning.
package kd.bos.host.services.itc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IDataSynService {
    @SuppressWarnings("unchecked")
    public static Map<String, Object> taxFileDataSync(DynamicObject handed, Map<String, Object> params, Map<String, Object> taskData) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> saved = new HashMap<>();
        // all the task's tax files (its field-rule rows); the id given back is the handed one's
        for (DynamicObject data : (List<DynamicObject>) ((Map<String, Object>) taskData.get("fieldRule")).get("itc_taxfile")) {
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
            rows.add(row);
            if (data == handed) {
                saved.put("itcTaxFileBoId", id);
            }
            if (data.getLong("taxunit.id") == 0L) {
                result.put("errorMsg", "个税档案未设置纳税单位。");
            }
        }
        result.put("code", 200);
        result.put("data", saved);
        result.put("executeResult", rows);
        return result;
    }
}
