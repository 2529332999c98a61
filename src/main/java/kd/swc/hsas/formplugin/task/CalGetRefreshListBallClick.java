/*
 * Click handler for the progress indicator of the job that builds a refresh list of persons for a
 * payroll calculation task. A click opens the modal form "hsas_calgetrefreshprog", but only while
 * an entry exists under "cache_getrefreshlist_progress_" plus the calculation task id. The form
 * gets the calculation task id and name, the serialized job info and the scheduler ids. Release
 * removes that entry, releases the refresh operation on the calculation task, then leaves the
 * result to the base class.
 */
package kd.swc.hsas.formplugin.task;

import java.util.Locale;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalGetRefreshListBallClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        showProgressForm();
    }

    @Override
    public boolean release() {
        // Unlike the refresh handler, there is no ended-task check: the entry is removed and the
        // operation released on every call.
        Long calTaskId = (Long) getJobFormInfo().getParams().get("calTaskId");
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        // Once this entry is gone, the list poller returns on its next read, because it stops when
        // the entry is missing.
        appCache.remove(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId));

        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());

        // The base class decides the returned value only after the cleanup above has already run.
        return super.release();
    }

    private void showProgressForm() {
        if (isExistProgressForm()) {
            return;
        }

        Long calTaskId = (Long) getJobFormInfo().getParams().get("calTaskId");
        String caltaskName = (String) getJobFormInfo().getParams().get("calTaskName");
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        // 本次实时获取人员的进度
        CalPersonRefreshProgressInfo progressInfo = appCache
                .get(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId), CalPersonRefreshProgressInfo.class);
        // Without a progress entry the click opens nothing.
        if (progressInfo != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_calgetrefreshprog");
            // Fixed page id, so every refresh-list progress form opened here shares it.
            showParameter.setPageId("showrefreshlistgrop");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(getJobFormInfo().getParams());
            showParameter.setCustomParam("calTaskId", calTaskId);
            showParameter.setCustomParam("calTaskName", caltaskName);

            // 将客户端任务调度JobFormInfo传入进度插件
            String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
            showParameter.setCustomParam("sch_clientjobinfo", jobInfoStr); // 将任务信息传入后台

            showParameter.setCustomParam("ServiceAppId", getJobFormInfo().getJobInfo().getAppId()); // 异步任务所在的应用
            showParameter.setCustomParam("sch_taskid", getTaskId()); // 需要TaskId来进行release
            showParameter.setCustomParam("openByProgressBall", "1"); // 标识是由点击进度球打开的表单
            // 父页面的pageId
            String parentViewPageId = String.valueOf(getJobFormInfo().getParams().get("parentId"));
            // If no view matches the "parentId" parameter, the main view hosts the form.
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
