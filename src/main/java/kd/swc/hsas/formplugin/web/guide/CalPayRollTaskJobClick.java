/*
 * Handles clicks on the progress bar of a payroll calculation background task. When the task has
 * ended, the click clears it and opens the operation result form with the job parameters. While
 * the task is running, it opens the modal progress form hsas_payrolltaskprocess, passing it the
 * job info, the task id and the re-serialized calculation context. The page id of that window is
 * recorded through the HR background task helper and read back in isExistProgressForm, so only one
 * progress window is open per task.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 提供进度条点击事件。
 */
public class CalPayRollTaskJobClick extends AbstractBizTaskClick {

    /**
     * Reads the latest task state and the job's calculation context, then chooses either the
     * result form or the progress form.
     */
    @Override
    public void click(ClickEventArgs evt) {
        // 查询任务最新状态
        TaskInfo taskInfo = queryTask();
        // The context is deserialized before the parent view check, so the job parameters must
        // always carry "calPayRollTaskContext".
        Map<String, Object> params = getJobFormInfo().getJobInfo().getParams();
        CalPayRollTaskContext calPayRollTaskContext = (CalPayRollTaskContext)SerializationUtils.fromJsonString((String) params.get("calPayRollTaskContext"),
            CalPayRollTaskContext.class);
        IFormView view = getParentView();
        // Without a parent view there is nowhere to show a form, so the click does nothing.
        if (view == null) {
            return;
        }
        // setClearTask removes the finished task from the progress bar, and the job parameters are
        // passed unchanged to the result form.
        if (taskInfo.isTaskEnd()) {
            // 已结束，清除任务并打开操作结果界面
            evt.setClearTask(Boolean.TRUE);
            FormShowParameter showParameter =  CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_caloperationresult");
            // 传递任务参数
            Map<String, Object> param=getJobFormInfo().getJobInfo().getParams();
            showParameter.setCustomParams(param);
            view.showForm(showParameter);
            getMainView().sendFormAction(view);
        } else {
            // The task is still running, so its progress window is opened instead.
            showProgressForm(view,calPayRollTaskContext);
        }
    }

    /**
     * 进度窗口是否存在
     *
     * @return
     */
    @Override
    public boolean isExistProgressForm() {
        // The page id recorded by setProgressPageId is looked up per main view and task id; an
        // empty id means no window was ever opened.
        String pageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(getMainView(), getTaskId());
        if (!StringUtils.isEmpty(pageId)) {
            // 获取进度窗口中的表单
            IFormView progressView = getMainView().getViewNoPlugin(pageId);
            if (progressView != null) {
                // 进度窗口已经存在
                return true;
            }
        }
        return false;
    }
    /**
     * 自定义进度界面
     * @param view
     * @param calPayRollTaskContext
     */
    private void showProgressForm(IFormView view,CalPayRollTaskContext calPayRollTaskContext) {
        // Stops a second progress window being opened for the same task.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter =  CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_payrolltaskprocess");
        // The job caption replaces the form's default title only when it is not empty.
        if (SWCStringUtils.isNotEmpty(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        // 从任务信息中获取任务参数
        Map<String, Object> params = getJobFormInfo().getJobInfo().getParams();
        // The whole job form info is serialized so the progress form can rebuild it from the
        // "sch_clientjobinfo" parameter.
        String jobinfosjon = SerializationUtils.toJsonString(getJobFormInfo());
        // setCustomParams may replace the map, so the app id and the keys below are put after it.
        showParameter.setCustomParams(params);
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobinfosjon);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        // The context is serialized back to JSON so the progress form receives it in the same
        // string form as the job parameters.
        showParameter.getCustomParams().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
        // The job's close callback is passed on, so closing the progress window triggers the same
        // callback as the job.
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // Sends the queued form action to the client so the window actually opens.
        getMainView().sendFormAction(view);
        // 记录进度窗口的页面ID
        setProgressPageId(showParameter.getPageId());
    }
}
