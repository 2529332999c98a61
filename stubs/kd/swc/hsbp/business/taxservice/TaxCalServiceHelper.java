// Stand-in for the host platform's class of this name: whether a payroll task calculates tax: its "enabletax" flag in the store.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TaxCalServiceHelper {
    public static boolean getTaxCalEnableStatusByTaskId(Long calTaskId) {
        DynamicObject task = calTaskId == null ? null : Store.get("hsas_calpayrolltask", calTaskId);
        return task != null && task.getBoolean("enabletax");
    }
}
