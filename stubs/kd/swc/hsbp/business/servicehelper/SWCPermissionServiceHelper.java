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

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, java.util.Collections.singletonList(orgId), true);
    }

    /** The orgs where the user may use the entity at all (any grant on it). */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        return getPermOrgs(appId, entityNumber, null);
    }

    /** The employee groups granted to the user in an application (grants on "<app>_empgroup", item = group id). */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> groups = new ArrayList<>();
        for (DynamicObject grant : Grants.of(appNumber + "_empgroup", null)) {
            groups.add(Long.valueOf(grant.getString("permitem")));
        }
        return groups;
    }
}
