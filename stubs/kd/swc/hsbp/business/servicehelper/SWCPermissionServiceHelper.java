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

    /**
     * The user's data rules for an operation on an entity: null without a grant of the operation,
     * none for a grant in all orgs, else the granted orgs on the entity's main org field.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entityNumber, String opKey) {
        List<DynamicObject> grants = Grants.of(entityNumber, opKey);
        if (grants.isEmpty()) {
            return null;
        }
        List<QFilter> rules = new ArrayList<>();
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants) {
            if (grant.getLong("org") == 0L) {
                return rules;
            }
            orgs.add(grant.getLong("org"));
        }
        String orgField = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber).getMainOrg();
        rules.add(new QFilter((orgField == null ? "org" : orgField) + ".id", "in", orgs));
        return rules;
    }

    /** The user's data rules for a permission item on an entity, as getAuthorizedDataRuleQFilterByOpKey. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return getAuthorizedDataRuleQFilterByOpKey(appId, entityNumber, permItemId);
    }

    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        return !Grants.of(entityNumber, permItemId).isEmpty();
    }

    public static boolean hasPerm(Long userId, String entityNumber, String permItemId) {
        return hasPerm(userId.longValue(), null, entityNumber, permItemId);
    }

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return userId == kd.bos.context.RequestContext.get().getCurrUserId() && hasPerm(appId, entityNumber, permItemId);
    }

    public static String getNoPermTips(String objectName, String operationName) {
        return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
            "SWCPermissionServiceHelper_0", "swc-hsbp-business", new Object[0]), objectName, operationName);
    }

    /** The admin orgs the user may see under a permission item; null when all orgs are granted. */
    public static java.util.Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityNumber,
        String permItemId, String propKey) {
        java.util.Set<Long> orgs = new java.util.HashSet<>();
        if (userId.longValue() != kd.bos.context.RequestContext.get().getCurrUserId()) {
            return orgs;
        }
        HasPermOrgResult result = getPermOrgs(appId, entityNumber, permItemId);
        if (result.hasAllOrgPerm()) {
            return null;
        }
        orgs.addAll(result.getHasPermOrgs());
        return orgs;
    }

    /** The data rule on a base-data property: null (no restriction) with a query grant on the entity, else always false. */
    public static QFilter getDataRuleForBdProp(String appId, String entityNumber, String propKey) {
        return Grants.of(entityNumber, "47150e89000000ac").isEmpty() ? new QFilter("1", "!=", 1) : null;
    }

    /** The data rule of a user on a base-data property, as getDataRuleForBdProp for the current user; other users get an always-false filter. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey, String permItemId) {
        if (userId != kd.bos.context.RequestContext.get().getCurrUserId() || Grants.of(entityNumber, permItemId).isEmpty()) {
            return new QFilter("1", "!=", 1);
        }
        return null;
    }

    /** Whether the user may view an entity: a grant of the view item (47150e89000000ac). */
    public static boolean hasViewPermission(String appId, String entityNumber) {
        return hasPerm(appId, entityNumber, "47150e89000000ac");
    }

    public static String getNoPermTips(String operationName) {
        return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("无“%s”权限，请联系管理员。",
            "SWCPermissionServiceHelper_1", "swc-hsbp-business", new Object[0]), operationName);
    }
}
