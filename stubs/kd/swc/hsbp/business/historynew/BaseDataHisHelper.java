// Stand-in for the host platform's class of this name: tells the history (version) list of versioned base data.
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    /** A list opened to show the history versions of a business object. */
    public static boolean isHisList(IFormView view) {
        return "showhisversion".equals(view.getFormShowParameter().getCustomParam("option"));
    }

    /** A form showing an old version (opened from the history list). */
    public static boolean isHisPage(IFormView view) {
        return "showhisversion".equals(view.getFormShowParameter().getCustomParam("option"))
            || Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("ishis"));
    }

    /** A form showing the current version. */
    public static boolean isCurrPage(IFormView view) {
        return !isHisPage(view);
    }

    /** Rows that are the current version. */
    public static kd.bos.orm.query.QFilter getHisCurrFilter() {
        return new kd.bos.orm.query.QFilter("iscurrentversion", "=", "1");
    }

    /** On a history list, drops the default "current version only" filter. */
    public static void removeDefaultHRQFilter(IFormView view, List<QFilter> filters) {
        if (isHisList(view)) {
            filters.removeIf(filter -> filter != null && "iscurrentversion".equals(filter.getProperty()));
        }
    }

    /** A list showing the current versions (not opened as a history list). */
    public static boolean isCurrList(IFormView view) {
        return !isHisList(view);
    }

    /** Keeps the version rows of the history (not the current master row). */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "0"));
    }

    /** Limits a filter to the current version. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }

    /** The history list of an entity's versions (custom parameter option "showhisversion"), in a new tab. */
    public static kd.bos.list.ListShowParameter getOpenHisListPageParam(IFormView view, String entityNumber, QFilter filter,
        boolean showTree, String caption) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityNumber);
        parameter.setCaption(caption);
        parameter.setCustomParam("option", "showhisversion");
        parameter.setCustomParam("hisinfolist", "true");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        return parameter;
    }

    /** Opens the history list of an entity's versions. */
    public static void openHisListPage(IFormView view, String entityNumber, QFilter filter, boolean showTree, String caption) {
        view.showForm(getOpenHisListPageParam(view, entityNumber, filter, showTree, caption));
    }

    /** Rows that are versions (not the business object's own row). */
    public static QFilter getHisVerFilter() {
        return new QFilter("iscurrentversion", "=", "0");
    }

    /**
     * Saves rows as the new current versions of their business objects (boid): the version current so far
     * is kept as history (iscurrentversion "0").
     */
    public static void saveTimeVersion(kd.bos.dataentity.entity.DynamicObject[] rows, boolean isAudit) {
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            String entity = row.getDataEntityType().getName();
            for (kd.bos.dataentity.entity.DynamicObject current : kd.bos.host.Store.query(entity, new QFilter[] {
                new QFilter("boid", "=", row.getLong("boid")), new QFilter("iscurrentversion", "=", "1")}, null)) {
                current.set("iscurrentversion", "0");
                kd.bos.host.Store.save(entity, current);
            }
            row.set("id", null);
            row.set("iscurrentversion", "1");
            if (isAudit) {
                row.set("status", "C");
            }
            kd.bos.host.Store.save(entity, row);
        }
    }
}
