// Stand-in for the host platform's class of this name: filters of versioned base data.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    /** Keeps the version rows of the history (not the current master row). */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "0"));
    }
}
