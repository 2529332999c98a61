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
     * Saves each row as the new current version of its business object (boid) from its bsed on: the version
     * it replaces is kept as a history row (iscurrentversion "0", ending the day before), the current row takes
     * the new values.
     */
    public static void saveTimeVersion(kd.bos.dataentity.entity.DynamicObject[] rows, boolean isCurrent) {
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            String entity = row.getDataEntityType().getName();
            long boid = row.getLong("boid");
            kd.bos.dataentity.entity.DynamicObject current = kd.bos.host.Store.get(entity, boid);
            if (current != null) {
                kd.bos.dataentity.entity.DynamicObject old = kd.bos.host.Store.copy(current, entity);
                old.setPkValue(null);
                old.set("iscurrentversion", "0");
                old.set("sourcevid", boid);
                if (row.getDate("bsed") != null) {
                    old.set("bsled", new java.util.Date(row.getDate("bsed").getTime() - 86400000L));
                }
                kd.bos.host.Store.save(entity, old);
            }
            row.setPkValue(boid);
            row.set("iscurrentversion", isCurrent ? "1" : "0");
            kd.bos.host.Store.save(entity, row);
        }
    }
}
