package kd.swc.hsas.business.importtaskguide.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 历史数据迁移任务状态
 */
public class ImportTaskUtils {

    /**
     * 按中间表数据重算任务状态：无数据 0，全部已写入 2，其余 1
     */
    public static void updateImportTaskStatus(Long importTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter taskFilter = new QFilter("importtask.id", "=", importTaskId);
        int total = helper.count(new QFilter[] {taskFilter});
        int written = helper.count(new QFilter[] {taskFilter, new QFilter("datastatus", "=", "5")});
        updateImportTaskStatus(importTaskId, total == 0 ? "0" : total == written ? "2" : "1");
    }

    /**
     * 设置任务状态
     */
    public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject importTask = helper.queryOne(importTaskId);
        if (importTask == null) {
            return;
        }
        importTask.set("taskstatus", taskStatus);
        importTask.set("modifier", RequestContext.get().getCurrUserId());
        importTask.set("modifytime", new Date());
        helper.updateOne(importTask);
    }
}
