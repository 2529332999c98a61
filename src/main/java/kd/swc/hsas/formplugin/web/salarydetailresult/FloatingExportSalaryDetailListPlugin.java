/*
 * Shows a modal export progress form when the background task click handler reports a task as
 * running or as ended. The form reuses the stored progress pageId when a progress form already
 * exists. It passes on the job form's parameters plus a flag saying whether the task has ended. It
 * then records the pageId so later calls can find the same page.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class FloatingExportSalaryDetailListPlugin extends AbstractBizTaskClick {

    @Override
	protected void excuteOnRunningTask(IFormView parentView) {
		// The base handling runs before the progress form opens; here the flag passed on is false.
		super.excuteOnRunningTask(parentView);

        // 显示表单
        showProgressForm(parentView, false);
    }

    @Override
	protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);

        // 显示表单
        showProgressForm(parentView, true);
    }

    /**
     * 打开显示表单
     *
	 * @param view IFormView
     * @param isTaskEnd 是否是已经执行结束
     */
	private void showProgressForm(IFormView view, boolean isTaskEnd) {
        FormShowParameter showParameter = new FormShowParameter();
        if (isExistProgressForm()) {
            // 如果之前已经打开进度表单，则沿用其pageId，不再重新打开一个新表单
            String progressPageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(this.getMainView(), getTaskId());
            showParameter.setPageId(progressPageId);
        }

		Map<String, Object> params = getJobFormInfo().getParams();
		// The caption is set only when it is non-empty, so a missing caption leaves it unset.
		String caption = (String) params.get("caption");
        if (SWCStringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }

        showParameter.setFormId("hsas_caltableexportprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // All job form parameters are forwarded unchanged, and isEndTask is then added alongside
        // them.
        showParameter.setCustomParams(params);
        // 将是否是结束任务的状态传到进度表单
        showParameter.setCustomParam("isEndTask", isTaskEnd);
        view.showForm(showParameter);
		// 通过主视图发送该视图的表单动作
        getMainView().sendFormAction(view);
        // 记录进度表单的pageId
        setProgressPageId(showParameter.getPageId());
    }

}
