/*
 * Supplies the fixed summary field keys for a history base-data summary view. They are name,
 * number, createtime, status, enable and ismodify, returned in that order.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

public class PayRollSceneSummaryViewEdit extends SWCHisBaseDataSummaryEdit {

    @Override
    protected List<String> getFixSummarykeyList() {
        // Each call builds a new list, so a caller that changes it does not affect later calls.
        List<String> fixSummaryKeyList = new ArrayList<String>(10);
        fixSummaryKeyList.add("name");
        fixSummaryKeyList.add("number");
        fixSummaryKeyList.add("createtime");
        fixSummaryKeyList.add("status");
        fixSummaryKeyList.add("enable");
        fixSummaryKeyList.add("ismodify");
        return fixSummaryKeyList;
    }

}
