// Stand-in for the host platform's class of this name: the summary view of a versioned base-data
// row; only the fields of the summary key list stay visible.
package kd.swc.hsbp.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class SWCHisBaseDataSummaryEdit extends AbstractBillPlugIn {
    protected List<String> getFixSummarykeyList() {
        List<String> keys = new ArrayList<>();
        keys.add("number");
        keys.add("name");
        return keys;
    }

    @Override
    public void afterBindData(EventObject e) {
        List<String> keys = getFixSummarykeyList();
        for (DynamicProperty property : getModel().getDataEntityType().getPropertyList()) {
            if (!"entry".equals(property.getKind())) {
                getView().setVisible(keys.contains(property.getName()), property.getName());
            }
        }
    }
}
