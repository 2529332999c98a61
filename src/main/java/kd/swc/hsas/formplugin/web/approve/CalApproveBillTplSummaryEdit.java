/*
 * Supplies the fixed summary field keys for the approval bill template's history base-data summary
 * view: name, number, share flag, creation time, status and enable, in that order.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

public class CalApproveBillTplSummaryEdit extends SWCHisBaseDataSummaryEdit {

    @Override
    protected List<String> getFixSummarykeyList() {
        List<String> fixSummaryKeyList = new ArrayList<>(10);
        fixSummaryKeyList.add("name");
        fixSummaryKeyList.add("number");
        fixSummaryKeyList.add("issharescheme");
        fixSummaryKeyList.add("createtime");
        fixSummaryKeyList.add("status");
        fixSummaryKeyList.add("enable");
        return fixSummaryKeyList;
    }
}
