/*
 * Wraps one query of calculation persons for the payment detail view.
 */
package kd.swc.hsas.business.cal.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算列表服务
 */
public class HSASCalListService {

    /**
     * 查看发放明细用的核算名单：发放状态、停缓发状态、所属期间、档案与任务信息
     */
    public DynamicObject[] queryCalTableForShowDetail(QFilter[] filters) {
        // The caller's filters are applied as given. The selected fields include the employee
        // number, reached through the salary file, and the task number and dates.
        return new SWCDataServiceHelper("hsas_calperson").query(
                "id,paystatus,onholdstatus,belongperiod,salaryfile.employee.empnumber,caltask.number,caltask.startdate,caltask.enddate",
                filters);
    }
}
