/*
 * Extension for approval bill creation. Before creation it records an error message, keyed by task
 * id, for each calculation task whose payroll group id is 0, and it leaves the set of calculated
 * persons unchanged.
 */
package kd.swc.hsas.formplugin.web.approve;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillValidateEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEvent;

public class CreateApproveBillExtPlugin implements ICreateApproveBillExtService {

    @Override
    public void doPreValidate(CreateApproveBillValidateEvent event) {
        for (DynamicObject calTask : event.getCalTasks()) {
            // An unset payroll group reads as id 0.
            if (calTask.getLong("payrollgroup.id") == 0L) {
                event.getValidateResult().put(calTask.getLong("id"), kd.bos.dataentity.resource.ResManager.loadKDString(
                        "核算任务未设置薪资组别，无法生成审批单。", "CreateApproveBillExtPlugin_0", "swc-hsas-formplugin"));
            }
        }
    }

    @Override
    public void setCalPersonSet(CreateApproveBillCalPersonDealEvent event) {
        // 默认不调整核算人员范围
    }
}
