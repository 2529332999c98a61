package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.util.HashSet;
import java.util.Set;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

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

    /**
     * 按当前用户的数据规则筛选出有权限的数据
     *
     * @return 有权限的主键
     */
    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entityNumber, String permItemId, Object[] pkIds) {
        Set<Long> fitIds = new HashSet<>(16);
        if (pkIds == null || pkIds.length == 0) {
            return fitIds;
        }
        java.util.List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, entityNumber, permItemId);
        if (ruleFilters == null) {
            return fitIds;
        }
        QFilter filter = new QFilter("id", "in", pkIds);
        ruleFilters.forEach(filter::and);
        for (DynamicObject row : new SWCDataServiceHelper(entityNumber).queryOriginalArray("id", new QFilter[] {filter})) {
            fitIds.add(row.getLong("id"));
        }
        return fitIds;
    }

    /**
     * 核算任务的核算规则版本仍然有效时才能添加核算人员
     */
    public static boolean validateRuleVersion(Long calTaskId, kd.bos.form.IFormView view, boolean showMessage) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        DynamicObject calRuleV = task == null ? null : task.getDynamicObject("calrulev");
        boolean valid = calRuleV != null && !"0".equals(calRuleV.getString("enable"));
        if (!valid && showMessage && view != null) {
            view.showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("核算任务的计算规则版本不可用，无法添加核算人员。",
                    "CalPersonListHelper_0", "swc-hsas-business"));
        }
        return valid;
    }
}
