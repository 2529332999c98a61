// Stand-in for the host platform's class of this name: tells the history (version) list of versioned base data.
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;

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

    /** Narrows a filter to the current versions. */
    public static void addHisCurrFilter(kd.bos.orm.query.QFilter filter) {
        filter.and(getHisCurrFilter());
    }
}
