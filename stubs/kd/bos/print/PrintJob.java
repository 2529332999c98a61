// Stand-in for the host platform's class of this name: what to print: bills of a form with a template.
package kd.bos.print;

import java.util.List;

public class PrintJob {
    private List<Object> billIds;
    private String formId;
    private String pageId;
    private Object templateId;

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }
}
