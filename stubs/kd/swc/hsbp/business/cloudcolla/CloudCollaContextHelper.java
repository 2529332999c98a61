// Stand-in for the host platform's class of this name: reads the collaboration flow's shared data.
// The flow's handed-down values ("flowOutData" in the common parameters: field -> value) are set on
// the assembled row.
package kd.swc.hsbp.business.cloudcolla;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CloudCollaContextHelper {
    private static final CloudCollaContextHelper INSTANCE = new CloudCollaContextHelper();

    public static CloudCollaContextHelper getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public void parseAndSetCustomizeResultOnlyFlowOutData(DynamicObject data, Map<String, Object> commonParams) {
        Object flowOut = commonParams.get("flowOutData");
        if (flowOut instanceof Map) {
            for (Map.Entry<String, Object> value : ((Map<String, Object>) flowOut).entrySet()) {
                data.set(value.getKey(), value.getValue());
            }
        }
    }
}
