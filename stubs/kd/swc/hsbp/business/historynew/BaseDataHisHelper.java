// Stand-in for the host platform's class of this name: helpers of versioned (history) base data lists.
package kd.swc.hsbp.business.historynew;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    /** A list opened to show the past versions of a row (custom param option=showhisversion). */
    public static boolean isHisList(IFormView view) {
        return "showhisversion".equals(view.getFormShowParameter().getCustomParam("option"));
    }

    /** On a history list, drops the default "current version only" filter. */
    public static void removeDefaultHRQFilter(IFormView view, List<QFilter> filters) {
        if (isHisList(view)) {
            filters.removeIf(filter -> filter != null && "iscurrentversion".equals(filter.getProperty()));
        }
    }
}
