// Stand-in for the host platform's class of this name: sets or clears the changed flags of a
// data entity's fields.
package kd.swc.hsbp.business.datachanged;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class BizChangedHelper {
    public enum OperateEnum {
        ADD, DELETE, RETAIN
    }

    public static void operateBizChangedSet(DynamicObject data, List<String> fields, OperateEnum operate) {
        data.getDataEntityState().setBizChanged(operate == OperateEnum.ADD);
    }
}
