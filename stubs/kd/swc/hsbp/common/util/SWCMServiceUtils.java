// Stand-in for the host platform's class of this name: calls another payroll application's
// service. The calls made here are answered by small working replacements on the store:
// hscs IHSCSCostAllotDetailService.generateAllotDetail(calTaskId, .., batchId) adds one
// pcs_allotdetail row per calc person of the task and returns their number.
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SWCMServiceUtils {
    @SuppressWarnings("unchecked")
    public static <T> T invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        String call = appId + "." + serviceName + "." + methodName;
        if (!"hscs.IHSCSCostAllotDetailService.generateAllotDetail".equals(call)) {
            throw new UnsupportedOperationException("no stand-in for " + call);
        }
        Object calTaskId = args[0];
        int count = 0;
        for (DynamicObject calPerson : Store.query("hsas_calperson", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}, null)) {
            DynamicObject detail = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("pcs_allotdetail"));
            detail.set("caltask", Store.get("hsas_calpayrolltask", calTaskId));
            detail.set("calperson", calPerson);
            detail.set("batchid", args[args.length - 1]);
            Store.save("pcs_allotdetail", detail);
            count++;
        }
        Host.print("service", call + " task " + calTaskId + ": " + count + " allocation details");
        return (T) Integer.valueOf(count);
    }
}
