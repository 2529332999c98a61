// Stand-in for the host platform's class of this name: the salary-file page has embedded its sub-pages
// (extension point afterEmbedChildPage); an extension may replace pages (their ids by page number).
package kd.sdk.swc.hsas.common.events.salaryfile;

import java.util.Map;
import kd.bos.form.IFormView;

public class AfterEmbedChildPageEvent {
    private final IFormView view;
    private final Long salaryFileBoId;
    private final Map<String, Object> customParams;
    private final Map<String, String> pageIds;

    public AfterEmbedChildPageEvent(IFormView view, Long salaryFileBoId, Map<String, Object> customParams, Map<String, String> pageIds) {
        this.view = view;
        this.salaryFileBoId = salaryFileBoId;
        this.customParams = customParams;
        this.pageIds = pageIds;
    }

    public IFormView getView() {
        return view;
    }

    public Long getSalaryFileBoId() {
        return salaryFileBoId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Map<String, String> getPageIds() {
        return pageIds;
    }
}
