/*
 * Builds a payroll calculation task from a calculation-task template and saves it when a user runs
 * the template from a form view. manaulExcuteSch loads the template and passes it to buildTask. It
 * then hands the task to PayRollTaskService.addPayrollTask and reports the outcome on the view.
 * buildTask fills the task in stages and returns what it has whenever a lookup comes back empty.
 * getTplV separately finds the template version in force at the current time.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import java.util.Date;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class CalTaskNewTplHelper {

    /**
     * 手动执行模板：按模板新建核算任务
     */
    public static void manaulExcuteSch(IFormView view, Object tplId) {
        // A missing template ends the run with an error notice, and no task is created.
        DynamicObject tpl = new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(tplId);
        if (tpl == null) {
            view.showErrorNotification(ResManager.loadKDString("核算任务模板已不存在。", "CalTaskNewTplHelper_0", "swc-hsas-business"));
            return;
        }
        // addPayrollTask reports failure through the returned map. A non-null isSaveErrorMark
        // means the save failed, and SaveErrorField names the field whose message is looked up in
        // getFieldErrMsgWhenSaveMap(true).
        java.util.Map<String, String> result = PayRollTaskService.createInstance().addPayrollTask(buildTask(tpl));
        if (result.get("isSaveErrorMark") != null) {
            view.showErrorNotification(PayRollTaskService.getFieldErrMsgWhenSaveMap(true).get(result.get("SaveErrorField")));
            return;
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("已按模板创建核算任务：%s", "CalTaskNewTplHelper_1",
                "swc-hsas-business"), result.get("name")));
        // The view's refresh operation runs only after a successful save, so the new task appears.
        view.invokeOperation("refresh");
    }

    /**
     * 模板描述的核算任务：模板的薪资组别与核算场景，今天生效的组别版本与其中的场景版本，场景期间类型中今天所在的期间，
     * 期间结束日生效的计算规则版本；名称由模板的名称前缀、主体、期间名称与后缀拼成（未配齐时取默认名称）。取不到的字段留空
     */
    public static DynamicObject buildTask(DynamicObject tpl) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").generateEmptyDynamicObject();
        DynamicObject group = tpl.getDynamicObject("payrollgrp");
        DynamicObject scene = tpl.getDynamicObject("payrollscene");
        // Task type is fixed to "0", and group and scene are copied before any check. A template
        // missing either one still yields a task carrying whatever it has.
        task.set("tasktype", "0");
        task.set("payrollgroup", group);
        task.set("payrollscene", scene);
        if (group == null || scene == null) {
            return task;
        }
        task.set("org", group.getDynamicObject("org"));
        // One timestamp drives both the group version and the period lookup. The rule version date
        // then follows from the chosen period.
        Date now = new Date();
        Long groupVId = PayRollTaskHelper.queryCurrentTimePayRollGrpVId(group.getLong("id"), now);
        // The scene row is looked up under the group version in force now.
        // checkAndGetPayRollGroupInfo must return a map. Any other result, or no scene row, leaves
        // the task without versions, period or name.
        DynamicObject groupScene = new SWCDataServiceHelper("hsas_payrollscenef7").queryOne(new QFilter[] {
            new QFilter("payrollgroupv.id", "=", groupVId).and(new QFilter("payrollscene.id", "=", scene.getLong("id")))});
        Object info = groupScene == null ? null : PayRollTaskService.checkAndGetPayRollGroupInfo(groupScene.getLong("id"));
        if (!(info instanceof Map)) {
            return task;
        }
        Map<String, Long> ids = (Map<String, Long>) info;
        DynamicObject sceneV = new SWCDataServiceHelper("hsas_payrollscenev").queryOne(ids.get("payrollscenev"));
        task.set("payrollgroupv", new SWCDataServiceHelper("hsas_payrollgrpv").queryOne(groupVId));
        task.set("payrollscenev", sceneV);
        // The period must belong to the scene's period type and contain now. For example, a
        // monthly type run on the 15th picks the period running from the 1st to the month's last
        // day.
        QFilter periodFilter = new QFilter("periodtype.id", "=", ids.get("periodtype"));
        periodFilter.and(new QFilter("startdate", "<=", now)).and(new QFilter("enddate", ">=", now));
        DynamicObject period = new SWCDataServiceHelper("hsbp_calperiod").queryOne(new QFilter[] {periodFilter});
        if (period == null) {
            return task;
        }
        task.set("period", period);
        // The rule version is the one in force on the period's end date, not today. Only the first
        // returned version is reloaded in full, and calrulev stays null when none is found.
        DynamicObject[] ruleVs = PayRollTaskHelper.queryCalRuleVersionArr(sceneV.getLong("calrule.id"), period.getDate("enddate"));
        task.set("calrulev", ruleVs.length == 0 ? null : new SWCDataServiceHelper("hsas_calrulev").queryOne(ruleVs[0].getPkValue()));
        String prefix = tpl.getString("nameprefix");
        String body = tpl.getString("namebody");
        String suffix = tpl.getString("namesuffix");
        // A name is composed only when prefix, body and suffix are all set; otherwise name stays
        // unset. Body code B takes the rule name, C the group name and D the scene name, and any
        // other code adds nothing. For example, prefix "P-", body C with group "Sales", period
        // "March" and suffix "-run" give "P-SalesMarch-run".
        if (!SWCStringUtils.isEmpty(prefix) && !SWCStringUtils.isEmpty(body) && !SWCStringUtils.isEmpty(suffix)) {
            String part = "B".equals(body) ? sceneV.getString("calrule.name") : "C".equals(body) ? group.getString("name")
                : "D".equals(body) ? scene.getString("name") : "";
            task.set("name", prefix + part + period.getString("name") + suffix);
        }
        return task;
    }

    /**
     * The version of the template (by its business object id) that is in force today, or null.
     */
    public static DynamicObject getTplV(Long tplId) {
        Date now = new Date();
        // A version matches on business object id, data status 1 or 2, an effective start on or
        // before now, and an effective end on or after now or left open.
        QFilter filter = new QFilter("boid", "=", tplId);
        filter.and("datastatus", "in", new String[] {"1", "2"});
        filter.and("bsed", "<=", now);
        filter.and(new QFilter("bsled", ">=", now).or(new QFilter("bsled", "is null", null)));
        return new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(new QFilter[] {filter});
    }
}
