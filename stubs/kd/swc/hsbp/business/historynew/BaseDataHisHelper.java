// Stand-in for the host platform's class of this name: tells the history (version) list of versioned base data.
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;

public class BaseDataHisHelper {
    /** A list opened to show the history versions of a business object. */
    public static boolean isHisList(IFormView view) {
        return "showhisversion".equals(view.getFormShowParameter().getCustomParam("option"));
    }
}
