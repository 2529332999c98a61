// Stand-in for the host platform's class of this name: whether cost allocation is switched on,
// read from the common payroll parameters ("enablecost").
package kd.swc.hsbp.business.cost;

import java.util.Map;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

public class CostHelper {
    public static Boolean isEnableCost() {
        Map<String, Object> param = SWCSalaryParameterServiceHelper.getSalaryParam(0L);
        return param != null && Boolean.TRUE.equals(param.get("enablecost"));
    }
}
