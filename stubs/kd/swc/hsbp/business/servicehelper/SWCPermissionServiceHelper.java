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

    /** The admin orgs in which the user holds the permission item on the entity (grants kept in the store). */
    public static kd.hr.hbp.common.model.AuthorizedOrgResult getAuthorizedAdminOrgs(String appId, String entityNumber,
        String permItemId, String orgField) {
        HasPermOrgResult orgs = getPermOrgs(appId, entityNumber, permItemId);
        return new kd.hr.hbp.common.model.AuthorizedOrgResult(orgs.hasAllOrgPerm(), orgs.getHasPermOrgs());
    }

    /** The orgs in which the user holds any grant; null when a grant covers all orgs. */
    public static List<Long> getUserHasPermOrgs(Long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : kd.bos.host.Store.query(Grants.ENTITY, new QFilter[] {new QFilter("user", "=", userId)}, null)) {
            long org = grant.getLong("org");
            if (org == 0L) {
                return null;
            }
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }



    /** Whether the user may run the operation on the entity (a grant of the operation key); a refusal is shown. */
    public static boolean checkEntityOperatePerm(kd.bos.form.IFormView view, String appId, String entityNumber, String operateKey) {
        if (!Grants.of(entityNumber, operateKey).isEmpty()) {
            return true;
        }
        view.showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("无该操作的权限，请联系管理员。",
            "SWCPermissionServiceHelper_2", "swc-hsbp-business"));
        return false;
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

    /** The current user's admin orgs for a permission item (null: all orgs). */
    public static java.util.Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItemId, String propKey) {
        return getAdminOrgSetByPermItem(kd.bos.context.RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId, propKey);
    }

    /** Whether the user's rights were taken away while the form was open: true, with an error shown, when no grant on the form's entity is left. */
    public static boolean checkCancelDataRight(kd.bos.form.IFormView view) {
        try {
            checkCancelDataAndFunctionRightWithException(view.getParentView() == null ? view : view.getParentView(), true);
            return false;
        } catch (kd.bos.exception.KDBizException e) {
            view.showErrorNotification(e.getMessage());
            return true;
        }
    }

    /** The data rule of a user on a base-data property: null (no restriction) when the current user is granted, else always false (other users too). */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey, String permItemId) {
        return hasPerm(userId, appId, entityNumber, permItemId) ? null : new QFilter("1", "!=", 1);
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

    /**
     * The payroll groups of a permission item: null (no restriction) when granted in all orgs, the
     * groups of the granted orgs when granted in some, none without a grant.
     */
    public static java.util.Set<Long> getPayrollGrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        HasPermOrgResult orgs = getPermOrgs(appId, entityNumber, permItemId);
        if (orgs.hasAllOrgPerm()) {
            return null;
        }
        java.util.Set<Long> groups = new java.util.HashSet<>();
        if (!orgs.getHasPermOrgs().isEmpty()) {
            for (DynamicObject group : kd.bos.host.Store.query("hsas_payrollgrp",
                new QFilter[] {new QFilter("org.id", "in", orgs.getHasPermOrgs())}, null)) {
                groups.add(group.getLong("id"));
            }
        }
        return groups;
    }

    /** Whether the current user may view (query) the entity: its view item "47150e89000000ac" is granted. */
    public static boolean hasViewPermission(String appId, String entityNumber) {
        return hasPerm(appId, entityNumber, "47150e89000000ac");
    }

    /** Of the base data ids given, those usable in the org (the same rule as getBaseDataFilter). */
    public static java.util.Set<Long> queryBaseDataUseOrgSet(String entityName, Long orgId, java.util.Set<Long> ids) {
        java.util.Set<Long> usable = new java.util.HashSet<>();
        QFilter[] filters = {new QFilter("id", "in", ids), getBaseDataFilter(entityName, orgId)};
        for (DynamicObject row : kd.bos.host.Store.query(entityName, filters, null)) {
            usable.add(row.getLong("id"));
        }
        return usable;
    }

    /** Whether the user holds a grant of the item on the entity in the org (or in all orgs). */
    public static boolean hasPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
        if (userId != kd.bos.context.RequestContext.get().getCurrUserId()) {
            return false;
        }
        HasPermOrgResult result = getPermOrgs(appId, entityNumber, permItemId);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId);
    }

    /** Employee groups granted to the user on the entity (grants of item "empgroup"); null: all. */
    public static java.util.Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entityNumber, String permItemId) {
        if (userId.longValue() != kd.bos.context.RequestContext.get().getCurrUserId()) {
            return new java.util.HashSet<>();
        }
        return getEmpgrpSetByPermItem(appId, entityNumber);
    }

    /** The orgs in which the user holds any grant; null when one grant is for all orgs. */
    public static List<Long> getUserHasPermOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        if (userId != kd.bos.context.RequestContext.get().getCurrUserId()) {
            return orgs;
        }
        for (DynamicObject grant : kd.bos.host.Store.query(Grants.ENTITY, new QFilter[] {new QFilter("user", "=", userId)}, null)) {
            long org = grant.getLong("org");
            if (org == 0L) {
                return null;
            }
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /** The orgs where the user may use the entity at all (any grant on it). */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        return getPermOrgs(appId, entityNumber, null);
    }

    /** A permission item given by its number, answered from the grants as the others. */
    public static boolean hasPermByPermItemNum(long userId, String appId, String entityNumber, String permItemNum) {
        return hasPerm(userId, appId, entityNumber, permItemNum);
    }

    /** The countries (regions) granted on the entity for the item (grants of the item, the country in the org column); null: all. */
    public static java.util.Set<Long> getCountrySetByPermItem(String appId, String entityNumber, String permItemId) {
        HasPermOrgResult result = getPermOrgs(appId, entityNumber, permItemId);
        return result.hasAllOrgPerm() ? null : new java.util.HashSet<>(result.getHasPermOrgs());
    }

    /** The admin orgs the user may pick in a picker under the permission item; null when all orgs are granted. */
    public static java.util.Set<Long> getAuthorizedAdminOrgsF7(long userId, String appId, String entityNumber, String permItemId,
        String propKey) {
        return getAdminOrgSetByPermItem(userId, appId, entityNumber, permItemId, propKey);
    }
}
