/*
 * Scheduled job that creates a payroll calculation task from a task template and records the
 * outcome. execute reads the template id from the job parameters and hands it to executeBiz.
 * executeBiz loads the template and its version, builds and adds the task, and saves one log row
 * with result "1" on success or "0" otherwise.
 */
package kd.swc.hsas.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 按核算任务模板创建薪资核算任务的调度作业；每次执行写一条创建日志
 */
public class CalTaskNewSheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Object tplId = params.get("swcBizObjId");
        // Without a template id nothing runs and no log is written; a non-numeric id throws
        // NumberFormatException.
        if (tplId != null) {
            executeBiz(requestContext, params, Long.valueOf(tplId.toString()));
        }
    }

    public void executeBiz(RequestContext requestContext, Map<String, Object> params, Long tplId) {
        DynamicObject tpl = new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(tplId);
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_caltasknewlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("createtime", new Date());
        // True only when the parameter is the string "true"; a Boolean value gives false.
        log.set("realtime", "true".equals(params.get("IS_SWC_JOB_REALTIME")));
        // The version is looked up only when the template exists, so a missing template and a
        // missing version both log result "0".
        DynamicObject tplV = tpl == null ? null : CalTaskNewTplHelper.getTplV(tplId);
        if (tplV == null) {
            log.set("result", "0");
        } else {
            Map<String, String> result = PayRollTaskService.createInstance().addPayrollTask(CalTaskNewTplHelper.buildTask(tplV));
            log.set("tplnumber", tpl.getString("number"));
            log.set("caltask", result.get("id") == null ? null : new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(Long.valueOf(result.get("id"))));
            // A returned id marks success, and the created task row is linked to the log; without
            // an id the log keeps the template number but no task.
            log.set("result", result.get("id") == null ? "0" : "1");
        }
        logHelper.saveOne(log);
    }
}
