package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算名单帮助类
 */
public class CalPersonListHelper {

    /**
     * 重新统计核算任务下的核算人员数量，写回核算任务的calpersoncount
     *
     * @param calTaskId 核算任务id
     */
    public static void updatePersonCount(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(calTaskId);
        if (task == null) {
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        int count = calPersonHelper.count(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        task.set("calpersoncount", count);
        taskHelper.updateOne(task);
    }
}
