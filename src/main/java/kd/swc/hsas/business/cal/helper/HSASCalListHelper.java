/*
 * Loads a single payroll calculation task record by id through SWCDataServiceHelper for the
 * calculation list.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算列表辅助
 */
public class HSASCalListHelper {

    /**
     * 核算任务信息，任务不存在时为null
     */
    public DynamicObject getTaskInfo(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }
}
