// Stand-in for the host platform's class of this name: the address of a web-office page, relative to
// this host.
package kd.bos.mvc.form.helper;

public class WebOfficeBrowserHelper {
    public static String buildUrl(WebOfficeBrowserParam param) {
        return "weboffice.html?formId=" + param.getFormId() + (param.isHideAddressBar() ? "&hideAddressBar=true" : "")
            + (param.getParams() == null || param.getParams().isEmpty() ? "" : "&params=" + param.getParams());
    }
}
