// Stand-in for the host platform's class of this name: admin orgs (haos_adminorghr rows) with their long number, the
// numbers of the org and its parents joined by "!", whose count of parts is the org's level.
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AdminOrgHelper {
    private static final String ADMIN_ORG = "haos_adminorghr";

    public static Map<String, Object> getAdminOrgDataMap(Long id) {
        Map<String, Object> data = new HashMap<>(4);
        DynamicObject org = Store.get(ADMIN_ORG, id);
        if (org != null) {
            data.put("id", id);
            data.put("longnumber", org.getString("longnumber"));
        }
        return data;
    }

    public static int getAdminOrgLevel(String longNumber) {
        return longNumber == null || longNumber.isEmpty() ? 0 : longNumber.split("!").length;
    }

    /** The orgs below this one (at any depth): orgId and structLongNumber. */
    public static List<Map<String, Object>> getAllSubAdminOrg(Long id) {
        List<Map<String, Object>> subs = new ArrayList<>();
        DynamicObject org = Store.get(ADMIN_ORG, id);
        if (org == null) {
            return subs;
        }
        for (DynamicObject sub : Store.query(ADMIN_ORG, new QFilter[] {new QFilter("longnumber", "like", org.getString("longnumber") + "!%")}, "longnumber")) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("orgId", sub.getPkValue());
            info.put("structLongNumber", sub.getString("longnumber"));
            subs.add(info);
        }
        return subs;
    }
}
