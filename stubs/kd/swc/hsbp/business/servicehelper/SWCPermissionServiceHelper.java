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

    /** Throws when the current user holds no grant on the view's entity (the view may be absent: nothing to check). */
    public static void checkCancelDataAndFunctionRightWithException(kd.bos.form.IFormView view, boolean checkData) {
        if (view != null && Grants.of(view.getEntityId(), null).isEmpty()) {
            throw new kd.bos.exception.KDBizException("无\u201c" + view.getEntityId() + "\u201d的权限。");
        }
    }

    /** Whether the current user is a super user (bos_user field issuperuser). */
    public static boolean isSuperUser() {
        DynamicObject user = kd.bos.host.Store.get("bos_user", kd.bos.context.RequestContext.get().getCurrUserId());
        return user != null && user.getBoolean("issuperuser");
    }

    /** Employee groups the app may use: rows of hbss_empgroup whose app is this app. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject group : kd.bos.host.Store.query("hbss_empgroup", new QFilter[] {new QFilter("app", "=", appNumber)}, null)) {
            ids.add(group.getLong("id"));
        }
        return ids;
    }

    /** Employee groups granted on the entity (grants of item "empgroup", the group in the org column); null: all. */
    public static java.util.Set<Long> getEmpgrpSetByPermItem(String appId, String entityNumber) {
        HasPermOrgResult result = getPermOrgs(appId, entityNumber, "empgroup");
        return result.hasAllOrgPerm() ? null : new java.util.HashSet<>(result.getHasPermOrgs());
    }

    /** Tax units (orgs) granted on the entity for the item; null: all. */
    public static java.util.Set<Long> getTaxUnitSetByPermItem(String appId, String entityNumber, String permItemId) {
        HasPermOrgResult result = getPermOrgs(appId, entityNumber, permItemId);
        return result.hasAllOrgPerm() ? null : new java.util.HashSet<>(result.getHasPermOrgs());
    }
}
