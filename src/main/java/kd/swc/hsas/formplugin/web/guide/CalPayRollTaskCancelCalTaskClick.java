/*
 * Handles a click on the floating progress bar of a cancel-calculation task. It first asks the
 * scheduler for the task's latest state. If the task has ended, it tells the user and deletes the
 * task record. Otherwise it opens the modal form hsas_cancelcalprocess, but only if no progress
 * window is already open and the cancel information for this task can still be found in the
 * application cache.
 */
package kd.swc.hsas.formplugin.web.guide;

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
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 浮窗进度条【查看进度】按钮
 */
public class CalPayRollTaskCancelCalTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs evt) {
        // 查询任务最新状态
        TaskInfo taskInfo = queryTask();
        // An ended task gets no progress window: the user is sent to the calculation task for the
        // rollback result, and the task record is deleted so the bar stops offering it.
        if (taskInfo.isTaskEnd()) {
            getMainView().showMessage(
                ResManager.loadKDString("任务已结束，请进入核算任务，查看计算回滚结果。", "CalPayRollTaskCancelCalTaskClick_0",
                    "swc-hsas-formplugin", new Object[0]));
            TaskRecordHelper.delTask(getTaskId(), getJobFormInfo(), null);
            return;
        }
        // The task is still running, so the progress form is shown on the main view.
        showProgressForm(getMainView());

    }

    /**
     * Opens the cancel progress form once per task, and only while cached cancel information for
     * the task still exists.
     */
    private void showProgressForm(IFormView mainView) {
        // Returns early so that repeated clicks do not stack a second modal window on the first.
        if (isExistProgressForm()) {
            return;
        }

        // 从任务信息中获取任务参数
        Map<String, Object> params = getJobFormInfo().getJobInfo().getParams();
        // The job parameters hold a JSON string under "params"; it is deserialized here only to
        // read the trace id that names the cache region.
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = SerializationUtils.fromJsonString((String)params.get("params"),
            CalPayRollTaskProcessVO.class);
        // The cache region is per trace id, so every task started by one operation shares it.
        ISWCAppCache swcAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_PROCESS_%s", calPayRollTaskProcessVO.getTraceId()));
        // Inside the region the entry is keyed per scheduler task id, so each task reads only its
        // own cancel information.
        String key = String.format(Locale.ROOT, "cancelcalInfo_%s", getTaskId());
        Map<String, Object> cancelCalInfo = swcAppCache.get(key, Map.class);
        // A missing entry is treated as expired: the user is asked to retry and no form is opened.
        if (null == cancelCalInfo) {
            getMainView().showMessage(
                ResManager.loadKDString("任务信息已过期，请重新尝试。", "CalTaskClick_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprocess");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // All job parameters go to the form, and the app id and task id are then added so the form
        // can find this task.
        showParameter.setCustomParams(params);
        showParameter.setCustomParam("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        showParameter.setCustomParam("sch_taskid", getTaskId());

        mainView.showForm(showParameter);
        // Sends the queued form action to the client so the modal actually appears.
        getMainView().sendFormAction(mainView);
        // 记录进度窗口的页面ID
        setProgressPageId(showParameter.getPageId());
    }

}
