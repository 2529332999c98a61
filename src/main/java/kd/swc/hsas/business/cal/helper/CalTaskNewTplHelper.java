package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.util.Date;
import kd.bos.orm.query.QFilter;

public class CalTaskNewTplHelper {

    /**
     * 手动执行模板：按模板新建核算任务
     */
    public static void manaulExcuteSch(IFormView view, Object tplId) {
        DynamicObject tpl = new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(tplId);
        if (tpl == null) {
            view.showErrorNotification(ResManager.loadKDString("核算任务模板已不存在。", "CalTaskNewTplHelper_0", "swc-hsas-business"));
            return;
        }
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        for (String field : new String[] {"name", "tasktype", "org", "payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "period",
            "calrulev", "isautoaddperson"}) {
            task.set(field, tpl.get(field));
        }
        java.util.Map<String, String> result = PayRollTaskService.createInstance().addPayrollTask(task);
        if (result.get("isSaveErrorMark") != null) {
            view.showErrorNotification(PayRollTaskService.getFieldErrMsgWhenSaveMap(true).get(result.get("SaveErrorField")));
            return;
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("已按模板创建核算任务：%s", "CalTaskNewTplHelper_1",
                "swc-hsas-business"), result.get("name")));
        view.invokeOperation("refresh");
    }

    /**
     * The version of the template (by its business object id) that is in force today, or null.
     */
    public static DynamicObject getTplV(Long tplId) {
        Date now = new Date();
        QFilter filter = new QFilter("boid", "=", tplId);
        filter.and("datastatus", "in", new String[] {"1", "2"});
        filter.and("bsed", "<=", now);
        filter.and(new QFilter("bsled", ">=", now).or(new QFilter("bsled", "is null", null)));
        return new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(new QFilter[] {filter});
    }
}
