// Stand-in for the host platform's class of this name: whether cost allocation is switched on
// (the hsas_salaryparam row "enablecost").
package kd.swc.hsbp.business.cost;

import java.util.Map;

import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

public class CostHelper {
    public static boolean isEnableCost() {
        Map<String, Object> param = SWCSalaryParameterServiceHelper.getSalaryParam("enablecost");
        return param != null && Boolean.TRUE.equals(param.get("enable"));
    }
}
