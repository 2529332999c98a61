// Stand-in for the host platform's class of this name: filters of versioned base data.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    /** Limits a query to the history versions (rows that are not the current one). */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", Boolean.FALSE));
    }

    /** Whether a list shows the history versions of versioned base data (opened with isHisList). */
    public static boolean isHisList(kd.bos.form.IFormView view) {
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("isHisList"));
    }
}
