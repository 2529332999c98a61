package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算审批单帮助类
 */
public class HSASCalApproveBillHelper {

    /**
     * 核算任务的薪资组别id，逗号分隔、不重复
     */
    public static String getPayRollGroupStr(List<CalPayRollTask> calPayRollTasks) {
        List<Long> taskIds = new ArrayList<>(calPayRollTasks.size());
        calPayRollTasks.forEach(task -> taskIds.add(task.getCalPayRollTaskId()));
        List<Long> groupIds = new ArrayList<>(taskIds.size());
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalArray("id,payrollgroup.id",
                new QFilter[] {new QFilter("id", "in", taskIds)})) {
            if (!groupIds.contains(task.getLong("payrollgroup.id"))) {
                groupIds.add(task.getLong("payrollgroup.id"));
            }
        }
        StringJoiner joiner = new StringJoiner(",");
        groupIds.forEach(id -> joiner.add(String.valueOf(id)));
        return joiner.toString();
    }
}
