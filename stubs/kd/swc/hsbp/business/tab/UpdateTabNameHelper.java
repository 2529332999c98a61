// Stand-in for the host platform's class of this name: names a form's tab after one of its fields.
package kd.swc.hsbp.business.tab;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public class UpdateTabNameHelper {
    public static void updateTabName(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        if (value != null && !"".equals(value)) {
            Host.print("tab", String.valueOf(value));
        }
    }

    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        if (suffix != null && !suffix.isEmpty()) {
            Host.print("tab", view.getFormShowParameter().getFormId() + " - " + suffix);
        }
    }

    public static void updateTabNameByWholeValue(IFormView view, String value) {
        if (value != null && !value.isEmpty()) {
            Host.print("tab", value);
        }
    }
}
