// Stand-in for the host platform's class of this name: what a web-office page opens.
package kd.bos.mvc.form.helper;

import java.util.Map;

public class WebOfficeBrowserParam {
    private final String formId;
    private Map<String, Object> params;
    private boolean hideAddressBar;

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public boolean isHideAddressBar() {
        return hideAddressBar;
    }

    public void setHideAddressBar(boolean hideAddressBar) {
        this.hideAddressBar = hideAddressBar;
    }
}
