/*
 * Click handler for the progress indicator of a person-refresh job on a payroll calculation task.
 * A click opens the modal form "hsas_caldorefreshprog", but only while a progress entry for the
 * calculation task exists in the "cachekey_hsas_calperson_refresh" cache. The entry's total goes
 * to the form as refreshTotalNum. When the scheduler reports the task ended, release calls
 * PayrollTaskHelper.release with the calculation task id and the refresh operation key, then
 * allows release.
 */
package kd.swc.hsas.formplugin.task;

import java.util.Locale;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalDoRefreshBallClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        // The base click behaviour runs before the progress form is considered.
        super.click(e);
        showProgressForm();
    }

    @Override
    public boolean release() {
        TaskInfo taskInfo = queryTask();
        if (taskInfo.isTaskEnd()) {
            // calTaskId comes from the job parameters, the same value the background task uses to
            // build its cache key.
            Long calTaskId = (Long) getJobFormInfo().getParams().get("calTaskId");
            // Reached only for an ended task; while it runs, false is returned and nothing is
            // released.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            return true;
        } else {
            return false;
        }
    }

    private void showProgressForm() {
        // 打开过实时更新人员详情界面，那么直接退出
        if (isExistProgressForm()) {
            return;
        }

        Long calTaskId = (Long) getJobFormInfo().getParams().get("calTaskId");
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        //查询缓存中的进度信息实体
        CalPersonAddProgressInfo progressInfo = appCache
                .get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        // With no cache entry, no form is opened and the click has no visible effect.
        if (progressInfo != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_caldorefreshprog");
            // A fixed page id means every refresh progress form opened here gets the same id,
            // which setProgressPageId then records.
            showParameter.setPageId("dorefreshsuccessgrop");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(getJobFormInfo().getParams());
            showParameter.setCustomParam("calTaskId", calTaskId);
            // 将客户端任务调度参数传入进度插件
            String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo().getParams());
            showParameter.setCustomParam("sch_clientjobinfo", jobInfoStr); // 将任务信息传入后台

            showParameter.setCustomParam("ServiceAppId", getJobFormInfo().getJobInfo().getAppId()); // 异步任务所在的应用
            // Closing the form runs the job's own close callback.
            showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
            showParameter.setCustomParam("refreshTotalNum", progressInfo.getTotal());
            showParameter.setCustomParam("sch_taskid", getTaskId()); // 需要TaskId来进行release
            showParameter.setCustomParam("openByProgressBall", "1"); // 标识是由点击进度球打开的表单


            // The parent is looked up by the "parentId" job parameter; if no view matches that id,
            // the form opens on the main view instead.
            String parentViewPageId = String.valueOf(getJobFormInfo().getParams().get("parentId"));
            IFormView view = getMainView().getView(parentViewPageId);
            if (view == null) {
                view = getMainView();
            }
            view.showForm(showParameter);
            getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }


    }
}
