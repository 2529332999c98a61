/*
 * Supplies the fixed summary fields for proration generation rules in the history base-data
 * summary view.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationgenrule;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

public class ProrationGenRuleSummaryViewEdit extends SWCHisBaseDataSummaryEdit {
    @Override
    protected List<String> getFixSummarykeyList() {
        // The parent's list is requested but its result is not used, so exactly these seven keys,
        // in this order, make up the fixed summary.
        super.getFixSummarykeyList();
        List<String> fixSummaryKeyList = new ArrayList<>(10);
        fixSummaryKeyList.add("name");
        fixSummaryKeyList.add("number");
        fixSummaryKeyList.add("createorg");
        fixSummaryKeyList.add("creator");
        fixSummaryKeyList.add("createtime");
        fixSummaryKeyList.add("status");
        fixSummaryKeyList.add("enable");
        return fixSummaryKeyList;
    }
}
