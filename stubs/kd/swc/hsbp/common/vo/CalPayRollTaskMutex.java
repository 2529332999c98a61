// Stand-in for the host platform's class of this name: the operation that holds a payroll task's lock.
package kd.swc.hsbp.common.vo;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalPayRollTaskMutex {
    private final CalPersonOperationEnum calPersonOperationEnum;

    public CalPayRollTaskMutex(CalPersonOperationEnum calPersonOperationEnum) {
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }
}
