// Stand-in for the host platform's class of this name: which fields of a form count as changes;
// the stand-in data model counts a change of any field, so the set is not narrowed here.
package kd.swc.hsbp.business.datachanged;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BizChangedHelper {
    public enum OperateEnum {
        ADD, RETAIN
    }

    public static void operateBizChangedSet(DynamicObject data, List<String> fields, OperateEnum operate) {
    }
}
