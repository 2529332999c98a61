package kd.swc.hsas.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 按核算任务模板创建薪资核算任务的调度作业；每次执行写一条创建日志
 */
public class CalTaskNewSheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Object tplId = params.get("swcBizObjId");
        if (tplId != null) {
            executeBiz(requestContext, params, Long.valueOf(tplId.toString()));
        }
    }

    public void executeBiz(RequestContext requestContext, Map<String, Object> params, Long tplId) {
        DynamicObject tpl = new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(tplId);
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_caltasknewlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("createtime", new Date());
        log.set("realtime", "true".equals(params.get("IS_SWC_JOB_REALTIME")));
        DynamicObject tplV = tpl == null ? null : CalTaskNewTplHelper.getTplV(tplId);
        if (tplV == null) {
            log.set("result", "0");
        } else {
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject task = taskHelper.generateEmptyDynamicObject();
            task.set("name", tplV.getString("namesample"));
            task.set("payrollgroup", tplV.getDynamicObject("payrollgrp"));
            task.set("payrollscene", tplV.getDynamicObject("payrollscene"));
            task.set("caltasktpl", tpl);
            taskHelper.saveOne(task);
            log.set("tplnumber", tpl.getString("number"));
            log.set("caltask", task);
            log.set("result", "1");
        }
        logHelper.saveOne(log);
    }
}
