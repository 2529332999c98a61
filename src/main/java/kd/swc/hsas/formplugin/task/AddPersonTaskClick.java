/*
 * Handles clicks on a scheduled add-person task's progress indicator by opening the modal form
 * "hsas_addpersonprogress". The form goes on the parent view, or on the main view when there is
 * none. The form receives the job's parameters plus the serialized job info, app id, scheduler
 * task id and an origin flag. Release is allowed only once the scheduler reports the task as
 * ended.
 */
package kd.swc.hsas.formplugin.task;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public class AddPersonTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs evt) {
        // 展示进度表单
        showProgressForm();
    }

    /**
     * Item clicks are accepted and ignored.
     */
    public void itemClick(ItemClickEventArgs evt) {
    }

    @Override
    public boolean release() {

        TaskInfo taskInfo = queryTask();
        // While the task is still running, false keeps it from being released.
        if (taskInfo.isTaskEnd()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 展示进度表单
     */
    public void showProgressForm() {
        // 如果已打开加人进度表单，那么直接跳过
        if (isExistProgressForm()) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addpersonprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This must come before the single setCustomParam calls below, which add to or replace
        // entries in the copied parameters.
        showParameter.setCustomParams(getJobFormInfo().getParams());// 向进度表单传入任务参数

        // 将客户端任务调度JobFormInfo传入加人进度插件
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.setCustomParam("jobFormInfo", jobInfoStr); // 将任务信息传入后台

        showParameter.setCustomParam("ServiceAppId", getJobFormInfo().getJobInfo().getAppId()); // 异步任务所在的应用
        showParameter.setCustomParam("sch_taskid", getTaskId()); // 需要TaskId来进行release
        showParameter.setCustomParam("openByProgressBall", "1"); // 标识是由点击进度球打开的表单


        showParameter.setCustomParam("parentPageId", getJobFormInfo().getParentPageId()); // 设置父pageId

        // Falling back to the main view ensures the form always has a host view.
        IFormView view = getParentView();
        if (view == null) {
            view = getMainView();
        }
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        // Keeps the opened form's page id on this handler, next to the isExistProgressForm check
        // at the top.
        this.setProgressPageId(showParameter.getPageId());

    }
}
