/*
 * Each method checks whether a payroll task may go ahead and returns a localized message naming
 * the reason, or null when it may. Both methods treat a null task record as a deleted task before
 * looking at its fields.
 */
package kd.swc.hsas.business.cal.check;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;

/**
 * 核算前置条件校验
 */
public class SalaryCalCheckService {

    /**
     * 核算任务须有核算规则版本、期间与起止日期
     *
     * @return 不满足时的提示
     */
    public String beforeCalCheck(CalPayRollTask calPayRollTask, DynamicObject calTask, Map<String, Object> param) {
        if (calTask == null) {
            return ResManager.loadKDString("核算任务已经被删除。", "SalaryCalCheckService_0", "swc-hsas-business");
        }
        // The rule version, the period and both dates must all be set, and a single message covers
        // any of them missing. The message is prefixed with the number held on the value object,
        // not with the number on the loaded record.
        if (calTask.get("calrulev") == null || calTask.get("period") == null || calTask.getDate("startdate") == null
                || calTask.getDate("enddate") == null) {
            return String.format(ResManager.loadKDString("%s：核算任务未设置核算规则、期间或起止日期，无法计算。", "SalaryCalCheckService_1",
                    "swc-hsas-business"), calPayRollTask.getNumber());
        }
        return null;
    }

    /**
     * 回滚前校验：核算任务须存在且未审批通过、未废弃
     *
     * @return 不满足时的提示
     */
    public String checkCalConditionInvalid(CalPayRollTask calPayRollTask, DynamicObject calTask, Map<String, Object> param) {
        if (calTask == null) {
            return ResManager.loadKDString("核算任务已经被删除。", "SalaryCalCheckService_0", "swc-hsas-business");
        }
        String status = calTask.getString("taskstatus");
        // Statuses are compared by code. A null or any other status returns null, so rollback is
        // allowed.
        if (kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum.APPROVALED.getCode().equals(status)
                || kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum.DISUSED.getCode().equals(status)) {
            return String.format(ResManager.loadKDString("%s：核算任务已审批通过或已废弃，无法计算回滚。", "SalaryCalCheckService_2",
                    "swc-hsas-business"), calPayRollTask.getNumber());
        }
        return null;
    }
}
