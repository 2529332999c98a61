// Stand-in for the host platform's class of this name: answers permission questions from the
// grants kept in the store (kd.bos.host.Grants).
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Grants;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.context.RequestContext;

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

    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        return !Grants.of(entityNumber, permItemId).isEmpty();
    }

    /** The data-rule filters of a permission item: none to add when granted, null without a grant. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return hasPerm(appId, entityNumber, permItemId) ? new ArrayList<>() : null;
    }

    /** The data rule on a base-data property: null (no restriction) when granted, else always false. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey, String permItemId) {
        return hasPerm(appId, entityNumber, permItemId) ? null : new QFilter("1", "!=", 1);
    }

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return userId == RequestContext.get().getCurrUserId() && hasPerm(appId, entityNumber, permItemId);
    }

    public static String getNoPermTips(String operationName) {
        return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("无“%s”权限，请联系管理员。", "SWCPermissionServiceHelper_0", "swc-hsbp-business"), operationName);
    }

    /**
     * Checks the right to cancel data on the view's entity: true (and a message) when the user has
     * no grant on it, so the caller stops.
     */
    public static boolean checkCancelDataAndFunctionRight(kd.bos.form.IFormView view, boolean showMessage) {
        boolean noRight = Grants.of(view.getEntityId(), null).isEmpty();
        if (noRight && showMessage) {
            view.showErrorNotification(getNoPermTips(view.getEntityId()));
        }
        return noRight;
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entityNumber, String permItemId) {
        return userId == RequestContext.get().getCurrUserId() ? getAuthorizedDataRuleQFilter(appId, entityNumber, permItemId) : null;
    }

    /** The orgs (payroll calc scopes) of a permission item: null when granted in all orgs. */
    public static java.util.Set<Long> getPayrollCalSetByPermItem(String appId, String entityNumber, String permItemId) {
        HasPermOrgResult orgs = getPermOrgs(appId, entityNumber, permItemId);
        return orgs.hasAllOrgPerm() ? null : new java.util.HashSet<>(orgs.getHasPermOrgs());
    }

    /** The payroll groups of a permission item: null (no restriction) when granted, else none. */
    public static java.util.Set<Long> getPayrollGrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        return hasPerm(appId, entityNumber, permItemId) ? null : new java.util.HashSet<>();
    }
}
