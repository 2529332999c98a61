/*
 * Builds query filters that limit approval-bill templates, and messages about them, to the
 * organizations where the current user holds a given permission item, and works out which display
 * schemes a template may still reference. Every permission filter goes through orgFilter, which
 * asks the permission service for the user's organizations and falls back to an always-true
 * condition when all organizations are allowed. Template views point at copied schemes whose
 * sourceid names the original scheme. getSourceSchemeIds collects those source ids,
 * getSchemeFilters excludes them, and sendMsg finds the templates to notify by matching sourceid
 * against the changed scheme.
 */
package kd.swc.hsas.business.approve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪资审批单模板服务：模板的权限过滤
 */
public class ApproveBillTplService {

    /**
     * Application id and entity passed to every permission lookup in this class.
     */
    private static final String APP_ID = "/UHMBBGZQ65X";
    private static final String TPL_ENTITY = "hsas_approvebilltpl";
    /** 模板的查询权限项 */
    private static final String PERM_QUERY = "47150e89000000ac";
    /** 模板的修改权限项 */
    private static final String PERM_MODIFY = "4715a0df000000ac";

    /**
     * 有查询权限的组织所建的模板；含共享时，加上共享给他人的模板
     */
    public static List<QFilter> packageFilterForTpl(boolean includeShared) {
        return packageFilterForTpl(includeShared, PERM_QUERY);
    }

    public static List<QFilter> packageFilterForTpl(boolean includeShared, String permItemId) {
        List<QFilter> filters = new ArrayList<>(4);
        // With includeShared, a shared template passes even when its creating org lies outside the
        // permitted set.
        filters.add(orgFilter("createorg.id", permItemId, includeShared ? "isshare" : null));
        return filters;
    }

    /**
     * 某组织可用的模板：该组织所建，或（含共享时）共享的模板，均在权限范围内
     */
    public static List<QFilter> packageFilterForTpl(Long orgId, boolean includeShared) {
        List<QFilter> filters = packageFilterForTpl(includeShared);
        // Narrows the list to one org on top of the permission filter already in it; with
        // includeShared, shared templates of any org also pass, so org 10 sees its own templates
        // plus every shared one.
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        if (includeShared) {
            orgFilter.or(new QFilter("isshare", "=", Boolean.TRUE));
        }
        filters.add(orgFilter);
        return filters;
    }

    /**
     * 变动消息的过滤：只看有修改权限的组织所建模板的消息
     */
    public static QFilter packageTplFilterForSchemeMsg() {
        return orgFilter("approvebilltpl.createorg.id", PERM_MODIFY, null);
    }

    private static QFilter orgFilter(String orgField, String permItemId, String sharedField) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(APP_ID, TPL_ENTITY, permItemId);
        // Full-org permission yields the constant 1 = 1 condition instead of an in list of every
        // org.
        QFilter filter = permOrgs.hasAllOrgPerm() ? new QFilter("1", "=", 1)
            : new QFilter(orgField, "in", permOrgs.getHasPermOrgs());
        if (sharedField != null) {
            filter.or(new QFilter(sharedField, "=", Boolean.TRUE));
        }
        return filter;
    }

    /**
     * 模板视图所引用显示方案的来源方案id（视图引用的是复制出的方案）
     */
    public static List<Long> getSourceSchemeIds(DynamicObjectCollection schemeEntryEntity) {
        List<Long> sourceIds = new ArrayList<>(schemeEntryEntity.size());
        for (DynamicObject scheme : schemeEntryEntity) {
            long sourceId = scheme.getLong("reportscheme.sourceid");
            // A zero sourceid means the referenced scheme is not a copy and has no source to
            // record; duplicate source ids are kept.
            if (sourceId != 0L) {
                sourceIds.add(sourceId);
            }
        }
        return sourceIds;
    }

    /**
     * 可引用的显示方案：引用报表下的原始方案，已被本模板引用的除外；未选引用报表时返回null
     */
    public static List<QFilter> getSchemeFilters(ListShowParameter showParameter, IFormView view, String referReport,
        List<Long> sourceSchemeIds) {
        // Returns null after showing the tip, so callers must check for null before using the
        // list.
        if (referReport == null || referReport.trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择引用报表。", "ApproveBillTplService_0", "swc-hsas-business"));
            return null;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("referreport", "=", referReport));
        // Only original schemes qualify, meaning sourceid is 0 or empty.
        filters.add(new QFilter("sourceid", "=", 0L).or(QFilter.isNull("sourceid")));
        // Added only when there are ids, so an empty list never becomes a not-in clause.
        if (!sourceSchemeIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", sourceSchemeIds));
        }
        showParameter.setCaption(ResManager.loadKDString("选择显示方案", "ApproveBillTplService_1", "swc-hsas-business"));
        return filters;
    }

    /**
     * 显示方案变动（1 修改、2 删除）后，给引用了它的复制方案的审批单模板各发一条变动消息
     */
    public static void sendMsg(Long schemeId, String modifyType) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper msgHelper =
            new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_approveschememsg");
        DynamicObject[] tpls = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper(TPL_ENTITY)
            .query("id,schemeentryentity.reportscheme", new QFilter[] {
                new QFilter("schemeentryentity.reportscheme.sourceid", "=", schemeId)});
        // Every message from one call carries the same timestamp.
        java.util.Date now = new java.util.Date();
        for (DynamicObject tpl : tpls) {
            for (DynamicObject scheme : tpl.getDynamicObjectCollection("schemeentryentity")) {
                // The query matches a template if any of its entries has this source, so entries
                // of the same template pointing elsewhere are skipped here; one message is saved
                // per matching entry.
                if (scheme.getLong("reportscheme.sourceid") != schemeId) {
                    continue;
                }
                DynamicObject msg = msgHelper.generateEmptyDynamicObject();
                msg.set("approvebilltpl", tpl);
                msg.set("reportscheme", scheme.get("reportscheme"));
                msg.set("modifytype", modifyType);
                msg.set("issolved", Boolean.FALSE);
                msg.set("modifytime", now);
                msgHelper.saveOne(msg);
            }
        }
    }
}
