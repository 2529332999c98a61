// Stand-in for the social-insurance application's file service: synchroInfo saves the social-insurance
// files of the collaboration task (its field-rule rows) as hcsi_sinsurfile rows (new, or a change of the
// employee's existing file) and reports what it did.
package kd.bos.host.services.hcsi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ISinsurFileService {
    @SuppressWarnings("unchecked")
    public static Map<String, Object> synchroInfo(DynamicObject handed, Map<String, Object> commonParams, Map<String, Object> taskData) {
        Map<String, Object> result = new HashMap<>();
        // all the task's files (its field-rule rows), the one handed over among them
        List<DynamicObject> files = (List<DynamicObject>) ((Map<String, Object>) taskData.get("fieldRule")).get("hcsi_sinsurfile");
        for (DynamicObject data : files) {
            if (data.getLong("employee.id") == 0L) {
                result.put("code", 400);
                result.put("errorMsg", "社保档案缺少员工。");
                return result;
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject data : files) {
            List<DynamicObject> existing = Store.query("hcsi_sinsurfile",
                new QFilter[] {new QFilter("employee.id", "=", data.getLong("employee.id"))}, null);
            String type = "NEW";
            if (!existing.isEmpty()) {
                data.setPkValue(existing.get(0).getPkValue());
                type = "CHANGE";
            }
            long id = Store.save("hcsi_sinsurfile", data);
            Map<String, Object> row = new HashMap<>();
            row.put("entityNumber", "HCSI_SINSURFILE");
            row.put("type", type);
            row.put("dataId", id);
            rows.add(row);
        }
        result.put("code", 200);
        result.put("executeResult", rows);
        return result;
    }
}
