// Stand-in for the HR person service: getUserIdByPersonInfo maps persons (rows of hrpi_person) to
// their users ("user"), as {"success", "data": person id -> {"user": user id}}; a person without a
// user is left out.
package kd.bos.host.services.hrpi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IHRPIPersonService {
    public static Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> params) {
        Map<Long, Map<String, Long>> data = new HashMap<>();
        for (DynamicObject person : Store.query("hrpi_person", new QFilter[] {new QFilter("id", "in", params.get("person"))}, null)) {
            Object user = person.get("user");
            if (user instanceof DynamicObject) {
                user = ((DynamicObject) user).getPkValue();
            }
            if (user != null) {
                Map<String, Long> ids = new HashMap<>();
                ids.put("user", ((Number) user).longValue());
                data.put(person.getLong("id"), ids);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
