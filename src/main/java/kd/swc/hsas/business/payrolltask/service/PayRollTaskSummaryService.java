/*
 * Computes a task summary as the count of calculation person records linked to the form's task.
 * setTaskSummary writes it both to the page cache and to the summary field. updateSummaryCache
 * refreshes only the cache.
 */
package kd.swc.hsas.business.payrolltask.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * 核算任务摘要：核算人数
 */
public class PayRollTaskSummaryService {

    public static PayRollTaskSummaryService createInstance() {
        return new PayRollTaskSummaryService();
    }

    /**
     * 在表单上显示核算任务的摘要
     */
    public void setTaskSummary(AbstractFormPlugin plugin) {
        // summary is called twice, so the cached and displayed values come from two separate count
        // queries.
        plugin.getView().getPageCache().put("summary", summary(plugin.getModel().getDataEntity()));
        plugin.getModel().setValue("summary", summary(plugin.getModel().getDataEntity()));
    }

    /**
     * 保存后重新计算摘要并缓存
     */
    public void updateSummaryCache(AbstractFormPlugin plugin) {
        plugin.getView().getPageCache().put("summary", summary(plugin.getModel().getDataEntity()));
    }

    private String summary(DynamicObject task) {
        Object pk = task.getPkValue();
        // A task without a primary key counts as 0 without querying.
        int count = pk == null ? 0
                : new SWCDataServiceHelper("hsas_calperson").count(new QFilter[] {new QFilter("caltask.id", "=", pk)});
        return String.valueOf(count);
    }
}
