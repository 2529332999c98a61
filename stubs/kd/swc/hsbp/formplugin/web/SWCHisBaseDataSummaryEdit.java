// Stand-in for the host platform's class of this name: the base of versioned base-data forms,
// whose summary panel shows the fields of the summary key list with their values.
package kd.swc.hsbp.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.host.Host;

public class SWCHisBaseDataSummaryEdit extends AbstractBillPlugIn {
    protected List<String> getFixSummarykeyList() {
        List<String> keys = new ArrayList<>();
        keys.add("number");
        keys.add("name");
        return keys;
    }

    @Override
    public void afterBindData(EventObject e) {
        StringBuilder summary = new StringBuilder();
        for (String key : getFixSummarykeyList()) {
            summary.append(summary.length() > 0 ? "; " : "").append(key).append(": ")
                .append(AbstractFormDataModel.show(getModel().getValue(key)));
        }
        Host.print("summary", summary.toString());
    }

    /** Refreshes the summary panel after an operation changed the data. */
    protected void changeAboutSummary() {
        StringBuilder summary = new StringBuilder();
        for (String key : getFixSummarykeyList()) {
            summary.append(summary.length() > 0 ? "; " : "").append(key).append(": ")
                .append(AbstractFormDataModel.show(getModel().getValue(key)));
        }
        Host.print("summary", summary.toString());
    }
}
