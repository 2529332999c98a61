// Stand-in for the host platform's class of this name: answers permission questions from the
// grants kept in the store (kd.bos.host.Grants).
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Grants;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : Grants.of(entityNumber, permItemId)) {
            long org = grant.getLong("org");
            if (org == 0L) {
                all = true;
            } else if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    public static HasPermOrgResult getPermOrgs(String bizObjType, String appId, String entityNumber, String permItemId) {
        return getPermOrgs(appId, entityNumber, permItemId);
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
        return new QFilter("createorg.id", "in", orgIds);
    }

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        for (DynamicObject grant : Grants.of(entityNumber, permItemId)) {
            if (grant.getLong("user") == userId) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        return !Grants.of(entityNumber, permItemId).isEmpty();
    }

    public static String getNoPermTips(String entityName, String permItemName) {
        return String.format("无“%s”的“%s”权限，请联系管理员。", entityName, permItemName);
    }
}
