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

    /** Whether the user holds the permission item on the entity in any org. */
    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNumber).and("permitem", "=", permItemId);
        return !kd.bos.host.Store.query(Grants.ENTITY, new QFilter[] {filter}, null).isEmpty();
    }

    /** Whether the current user holds the permission item on the entity in any org. */
    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        return hasPerm(kd.bos.context.RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
    }

    public static String getNoPermTips(String entityName, String operationName) {
        return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
            "SWCPermissionServiceHelper_0", "swc-hsbp-business", new Object[0]), entityName, operationName);
    }

    /** The employee groups the current user may see in the app: rows of "perm_empgroup" (user, app, empgroup). */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        QFilter filter = new QFilter("user", "=", kd.bos.context.RequestContext.get().getCurrUserId()).and("app", "=", appNumber);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : kd.bos.host.Store.query("perm_empgroup", new QFilter[] {filter}, null)) {
            ids.add(row.getLong("empgroup.id") != 0L ? row.getLong("empgroup.id") : row.getLong("empgroup"));
        }
        return ids;
    }

    /** A super user holds the "perm_superuser" row of the current user in the store. */
    public static boolean isSuperUser() {
        QFilter filter = new QFilter("user", "=", kd.bos.context.RequestContext.get().getCurrUserId());
        return !kd.bos.host.Store.query("perm_superuser", new QFilter[] {filter}, null).isEmpty();
    }

    /** The payroll groups the current user may use for the item: rows of "perm_payrollgrp" (user, entity, permitem, payrollgrp); null when none is limited. */
    public static java.util.Set<Long> getPayrollGrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", kd.bos.context.RequestContext.get().getCurrUserId())
            .and("entity", "=", entityNumber).and("permitem", "=", permItemId);
        List<DynamicObject> rows = kd.bos.host.Store.query("perm_payrollgrp", new QFilter[] {filter}, null);
        if (rows.isEmpty()) {
            return null;
        }
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("payrollgrp.id"));
        }
        return ids;
    }

    /** Whether the current user may view (query) the entity: its view item "47150e89000000ac" is granted. */
    public static boolean hasViewPermission(String appId, String entityNumber) {
        return hasPerm(appId, entityNumber, "47150e89000000ac");
    }

    /**
     * The data rules of a user on an entity's permission item: null without the item (no permission),
     * else one filter per "perm_datarule" row (user, entity, permitem, property, cp, value).
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entityNumber, String permItemId) {
        if (!hasPerm(userId, appId, entityNumber, permItemId)) {
            return null;
        }
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNumber).and("permitem", "=", permItemId);
        List<QFilter> rules = new ArrayList<>();
        for (DynamicObject rule : kd.bos.host.Store.query("perm_datarule", new QFilter[] {filter}, null)) {
            rules.add(new QFilter(rule.getString("property"), rule.getString("cp"), rule.get("value")));
        }
        return rules;
    }
}
