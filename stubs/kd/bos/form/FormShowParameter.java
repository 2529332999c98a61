// Stand-in for the host platform's class of this name: what form to show, and with which parameters.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String caption;
    private String appId;
    private Map<String, Object> customParams = transportable(new LinkedHashMap<>());
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private boolean hasRight;
    private String parentFormId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        if (pageId == null) {
            pageId = UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Adds the given parameters to those set before (a key given again takes the new value), as the host does. */
    public void setCustomParams(Map<String, Object> customParams) {
        Map<String, Object> params = new LinkedHashMap<>(this.customParams);
        if (customParams != null) {
            params.putAll(customParams);
        }
        this.customParams = transportable(params);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setOpenStyle(OpenStyle style) {
        openStyle.setShowType(style.getShowType());
        openStyle.setTargetKey(style.getTargetKey());
    }

    /** Whether the user's data permission changed since the page opened (custom parameter cancelDataRight). */
    public boolean isCancelDataRight() {
        return Boolean.TRUE.equals(getCustomParam("cancelDataRight")) || "true".equals(getCustomParam("cancelDataRight"));
    }

    private boolean sendToClient;

    public boolean isSendToClient() {
        return sendToClient;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    private boolean showTitle = true;

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The application the form is served by. */
    public String getServiceAppId() {
        return getAppId();
    }

    /** The page id of the outermost form this one was opened from. */
    public String getRootPageId() {
        kd.bos.form.IFormView view = getParentPageId() == null ? null : kd.bos.host.Forms.find(getParentPageId());
        return view == null ? getPageId() : view.getFormShowParameter().getRootPageId();
    }

    private boolean listentimerElapsed;

    public void setListentimerElapsed(boolean listentimerElapsed) {
        this.listentimerElapsed = listentimerElapsed;
    }

    public boolean isListentimerElapsed() {
        return listentimerElapsed;
    }

    private FormConfig formConfig;

    /** The form's configuration from its metadata (its caption and entity), kept with these parameters. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(getFormId());
            if (formConfig.getEntityTypeId() == null) {
                com.alibaba.fastjson.JSONObject form = kd.bos.host.Metadata.form(getFormId());
                formConfig.setEntityTypeId(form == null ? getFormId() : form.getString("entity"));
            }
        }
        return formConfig;
    }

    /** Custom parameters travel as JSON: the host hands them over as a JSON object (printed as a map). */
    private static Map<String, Object> transportable(Map<String, Object> values) {
        return new com.alibaba.fastjson.JSONObject(values) {
            private static final long serialVersionUID = 1L;

            @Override
            public String toString() {
                return getInnerMap().toString();
            }
        };
    }

    /** The page no longer checks data rights (the user's member scope changed): custom parameter cancelDataRight. */
    public void setCancelDataRight(boolean cancelDataRight) {
        setCustomParam("cancelDataRight", cancelDataRight);
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    private String permissionItemId;

    /** The permission item the form is opened under. */
    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }
}
