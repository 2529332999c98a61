/*
 * Click handler for a payroll calculation task's progress indicator. If the scheduler reports the
 * task ended, the user is told to view results in the calculation task and the task record is
 * deleted. Otherwise a modal "hsas_calprogress" form is reopened from link parameters. Those
 * parameters were stored under the scheduler task id in the record's "SWC_CAL_" cache. Release is
 * always allowed.
 */
package kd.swc.hsas.formplugin.task;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalTaskClick extends AbstractTaskClick {
    private static final String CAL_INFO = "calInfo_%s";

    @Override
    public void click(ClickEventArgs e) {
        // 用户点击执行点击环节
        TaskInfo taskInfo = queryTask();
        // 判断任务是否已结束
        if (taskInfo.isTaskEnd()) {
            // The message is shown first, then the task record is deleted, so a later click no
            // longer finds this task.
            getMainView().showMessage(
                ResManager.loadKDString("任务已结束，请进入核算任务查看计算结果。", "CalTaskClick_1", "swc-hsas-formplugin", new Object[0]));
            // 任务结束后清理任务
            TaskRecordHelper.delTask(getTaskId(), getJobFormInfo(), null);
        } else {
            // The main view hosts the reopened form.
            showProgressForm(getMainView());
        }
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    @Override
    public boolean release() {
        // Always true, whatever the task's state.
        return true;
    }

    private void showProgressForm(IFormView view) {
        // 如果已有弹框，无需再次打开
        if (isExistProgressForm()) {
            return;
        }
        // Read from the scheduler job's parameters, and selects the same per-record cache that
        // CalTask writes and clears.
        Long calRecordId = (Long)getJobFormInfo().getJobInfo().getParams().get("calRecordId");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 核算任务进度缓存存放的缓存键：SWC_CAL_%s
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        // 根据taskId从app缓存取链接参数
        Map<String, Object> param =
            (Map<String, Object>)appCache.get(String.format(Locale.ROOT, CAL_INFO, getTaskId()), Map.class);
        // Null once CalTask has cleared the entry after finishing or timing out, or if it was
        // never stored.
        if (param == null) {
            getMainView().showMessage(
                ResManager.loadKDString("任务信息已过期，请重新尝试。", "CalTaskClick_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 获取calTaskId再次打开表单
        Long calTaskId = (Long)param.get("calTaskId");
        // Every stored link parameter is copied onto the form before the fixed keys below, so
        // those keys win on a clash.
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            showParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        // 将客户端任务调度JobFormInfo传入进度插件
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.setCustomParam("sch_clientjobinfo", jobInfoStr); // 将任务信息传入后台
        showParameter.setCustomParam("sch_taskid", getTaskId()); // 需要TaskId来进行release
        // Closing the form runs the job's close callback.
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }
}
