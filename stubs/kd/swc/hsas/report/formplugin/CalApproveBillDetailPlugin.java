// Stand-in for the payroll report module's form plugin of the approval bill's detail page
// (hsas_calapprovebilldetail, embedded by the bill): it shows the bill's calc results and keeps their
// calc person ids in the bill page's cache (entryCalTableIds: id -> 1), which the bill's save and submit
// and its overview read. Ids the bill page has cached already (after a template change) stay as they are.
package kd.swc.hsas.report.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class CalApproveBillDetailPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        IFormView bill = getView().getParentView();
        SWCPageCache billCache = new SWCPageCache(bill);
        if (billCache.get("entryCalTableIds") != null) {
            return;
        }
        Map<String, Integer> ids = new HashMap<>(16);
        for (DynamicObject row : bill.getModel().getEntryEntity("calentryentity")) {
            if (row.getLong("calpersonid") != 0L) {
                ids.put(String.valueOf(row.getLong("calpersonid")), 1);
            }
        }
        billCache.put("entryCalTableIds", ids);
    }
}
