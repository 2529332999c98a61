// Stand-in for the social-insurance application's file service: synchroInfo saves the social-insurance
// file handed over by the collaboration flow as a hcsi_sinsurfile row (new, or a change of the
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
    public static Map<String, Object> synchroInfo(DynamicObject data, Map<String, Object> commonParams, Map<String, Object> taskData) {
        Map<String, Object> result = new HashMap<>();
        if (data.getLong("employee.id") == 0L) {
            result.put("code", 400);
            result.put("errorMsg", "社保档案缺少员工。");
            return result;
        }
        List<DynamicObject> existing = Store.query("hcsi_sinsurfile",
            new QFilter[] {new QFilter("employee.id", "=", data.getLong("employee.id"))}, null);
        String type = "NEW";
        if (!existing.isEmpty()) {
            data.setPkValue(existing.get(0).getPkValue());
            type = "CHANGE";
        }
        long id = Store.save("hcsi_sinsurfile", data);
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> row = new HashMap<>();
        row.put("entityNumber", "HCSI_SINSURFILE");
        row.put("type", type);
        row.put("dataId", id);
        rows.add(row);
        result.put("code", 200);
        result.put("executeResult", rows);
        return result;
    }
}
