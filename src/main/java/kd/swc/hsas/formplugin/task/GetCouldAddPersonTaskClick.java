/*
 * Handles clicks and release for the background job that looks up addable people. A click always
 * opens the modal progress form. Release is allowed only once the scheduler task has ended. In
 * that case it also clears the cached progress and releases the payroll task for the
 * add-calculation-person operation.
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
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class GetCouldAddPersonTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs clickEventArgs) {
        showProgressForm();
    }

    @Override
    public boolean release() {
        TaskInfo taskInfo = this.queryTask();
        if (taskInfo.isTaskEnd()) {
            ISWCAppCache iswcAppCache = SWCAppCache.get("cache_getperson_key_%s");
            // The payroll task id comes from the job parameters. It must match the id
            // GetCouldAddPersonTask uses to build the same cache key.
            Long payrolltaskId = (Long) this.getJobFormInfo().getParams().get("taskId");
            iswcAppCache.remove(String.format(Locale.ROOT, "cache_getperson_key_%s", payrolltaskId));
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(payrolltaskId),
                    CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
            return true;
        }
        // While the task is still running, release is refused and nothing is cleared.
        return false;
    }

    public void showProgressForm() {

        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter
                .setFormId("hsas_getaddperprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");
        // setCustomParams installs the job parameters as the form's parameters. The setCustomParam
        // calls after it add the app id, the payroll task id, the scheduler task id, the parent
        // page id and the whole job info as JSON.
        formShowParameter.setCustomParams(this.getJobFormInfo().getParams());
        formShowParameter.setCustomParam("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        formShowParameter.setCustomParam("payrolltaskdataid", this.getJobFormInfo().getParams().get("taskId"));
        formShowParameter.setCustomParam("sch_taskid", getTaskId());
        formShowParameter.setCustomParam("parentPageId", getJobFormInfo().getParentPageId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        formShowParameter.setCustomParam("jobFormInfo", jobInfoStr);
        // The form opens on the parent view when there is one, otherwise on the main view; either
        // way the action is sent through the main view.
        IFormView view = getParentView();
        if (view == null) {
            view = this.getMainView();
        }
        view.showForm(formShowParameter);
        this.getMainView().sendFormAction(view);

        setProgressPageId(formShowParameter.getPageId());
    }
}
