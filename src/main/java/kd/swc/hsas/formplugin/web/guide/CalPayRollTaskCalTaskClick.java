/*
 * Handles clicks on a payroll calculation background task entry. If the scheduled task has ended,
 * the user is told to view results in the accounting task and the task record is deleted.
 * Otherwise the "hsas_caltaskcalprocess" progress form is opened as a modal. The form opens only
 * when no progress form is already open and a "calInfo_<taskId>" entry exists in the app cache
 * named after the VO's traceId. The job parameters plus the app id and task id become the form's
 * custom params, and the new page id is stored.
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

public class CalPayRollTaskCalTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {

        TaskInfo taskInfo = queryTask();
        if (taskInfo.isTaskEnd()) {
            //任务已经结束，提示用户到任务进行管理
            getMainView().showMessage(ResManager.loadKDString("任务已结束，请进入核算任务查看计算结果。", "CalTaskClick_1", "swc-hsas-formplugin", new Object[0]));
            // The record for this task id is deleted right after the message, so later clicks on
            // an ended task follow this same branch only while the record still exists.
            TaskRecordHelper.delTask(this.getTaskId(), this.getJobFormInfo(), null);
        } else {
            //展示计算进度页面
            showProgressForm(getMainView());
        }
    }

    /**
     * 是否释放资源，true则释放
     */
    @Override
    public boolean release() {
        return true;
    }

    /**
     * 展示进度
     *
     * @param view 当前视图
     */
    private void showProgressForm(IFormView view) {
        // Prevents a second progress page from being opened when this click handler already has
        // one showing.
        if (isExistProgressForm()) {
            return;
        }
        Map<String, Object> params = this.getJobFormInfo().getJobInfo().getParams();

        CalPayRollTaskProcessVO calPayRollTaskProcessVO =
                (CalPayRollTaskProcessVO) SerializationUtils.fromJsonString((String) params.get("params"), CalPayRollTaskProcessVO.class);

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_PROCESS_%s", calPayRollTaskProcessVO.getTraceId()));

        // The cached map is used only as a presence check; the form receives the job parameters,
        // not this map.
        Map<String, Object> param = appCache.get(String.format(Locale.ROOT, "calInfo_%s", this.getTaskId()), Map.class);

        // A missing entry means the task info is no longer cached, so nothing is opened and the
        // user is asked to retry.
        if (param == null) {
            getMainView().showMessage(ResManager.loadKDString("任务信息已过期，请重新尝试。", "CalTaskClick_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId("hsas_caltaskcalprocess");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCustomParams(params);
        // Called after setCustomParams so these two keys are set on top of the copied job
        // parameters.
        showParameter.setCustomParam("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        showParameter.setCustomParam("sch_taskid", this.getTaskId());

        view.showForm(showParameter);

        // Forwards the form action queued on view through the main view so the modal reaches the
        // client.
        getMainView().sendFormAction(view);

        // The stored id is read from the same showParameter that was just passed to showForm.
        setProgressPageId(showParameter.getPageId());
    }
}
