/*
 * Handles clicks on the proration background task. When the task has ended, it points the user to
 * the calculation task and deletes the intermediate task record. Otherwise it opens the modal
 * proration progress form. The form is filled from the parameters cached under handle_param_ plus
 * the scheduler task id, and it also receives the serialized job info, the task id and the close
 * callback.
 */
package kd.swc.hsas.formplugin.task;

import java.text.MessageFormat;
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

/**
 * 执行分段操作进度条
 */
public class ProrationTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs clickEventArgs) {
        TaskInfo taskInfo = this.queryTask();
        if (taskInfo.isTaskEnd()) {
            this.getMainView()
                    .showMessage(ResManager.loadKDString("任务已结束，请进入核算任务，查看分段结果。", "ProrationTaskClick_0", "swc-hsas-formplugin"));
            //调用Record service删除中间记录
            TaskRecordHelper.delTask(this.getTaskId(), this.getJobFormInfo(), null);
        } else {
            showProgressForm(this.getMainView());
        }
    }

    public void itemClick(ItemClickEventArgs itemClickEventArgs) {

    }

    @Override
    public boolean release() {
        // Release is always allowed, whatever state the task is in.
        return true;
    }

    private void showProgressForm(IFormView fromView) {
        // Only one progress form is opened at a time; a repeated click returns here.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_prorationprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        //获取参数进行分段操作
        ISWCAppCache iSWCAppCache = SWCAppCache.get("SWC_CAL");
        Map<String, Object> param = (Map<String, Object>) iSWCAppCache.get(MessageFormat.format("handle_param_{0}", getTaskId()), Map.class);
        // ProrationTask removes the cached parameters once proration completes, so a missing entry
        // means the run is over or the entry has expired. In that case the user is told to retry,
        // and the task record is deleted instead of the form being opened.
        if (param == null) {
            this.getMainView().showMessage(ResManager.loadKDString("任务信息已过期，请重新尝试。", "ProrationTaskClick_1", "swc-hsas-formplugin"));
            TaskRecordHelper.delTask(this.getTaskId(), this.getJobFormInfo(), null);
            return;
        }
        // calTaskId and prorationCount are copied from the cached parameters, not from the job
        // parameters, so the form follows the same calculation task that ProrationTask polls.
        Long calTaskId = (Long) param.get("calTaskId");
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("prorationCount", param.get("prorationCount"));
        showParameter.setCustomParam("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        //传入后端任务Id
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.setCustomParam("sch_clientjobinfo", jobInfoStr);
        showParameter.setCustomParam("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        fromView.showForm(showParameter);
        this.getMainView().sendFormAction(fromView);
        setProgressPageId(showParameter.getPageId());
    }
}
