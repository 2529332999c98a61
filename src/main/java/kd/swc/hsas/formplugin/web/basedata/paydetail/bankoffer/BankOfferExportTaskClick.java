/*
 * Opens the bank-offer export progress form whenever the background task entry is clicked, both
 * while the task runs and after it ends. The task's end state goes in as an "isTaskEnd" custom
 * parameter, and the job's parameters go in as "customMap". If a progress form was already shown
 * for this task, its stored page id is reused so that later clicks target the same page. The page
 * id used is then saved for the next click.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public class BankOfferExportTaskClick extends AbstractBizTaskClick {
	private static final Log logger = LogFactory.getLog(BankOfferExportTaskClick.class);

	@Override
	protected void excuteOnEndTask(IFormView parentView) {
		super.excuteOnEndTask(parentView);
		// An ended task shows the same form, only with isTaskEnd set to "true".
		showProgressForm(parentView,true);
	}

	@Override
	protected void excuteOnRunningTask(IFormView parentView) {
		super.excuteOnRunningTask(parentView);
		showProgressForm(parentView,false);
	}

	/**
	 * 显示当前进度表单
	 * @param view
	 */
	public void showProgressForm(IFormView view,boolean isTaskEnd) {
		FormShowParameter showParameter = new FormShowParameter();
		// Without the stored page id, each click could create a fresh progress page rather than
		// reopening the existing one.
		if(isExistProgressForm()){
			//指定弹出进度表单的Page对象，始终保持是同一个
			//如果已经弹过进度，则指定为之前的进度页面，保证pageId一致
			String progressPageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(getMainView(), getTaskId());
			showParameter.setPageId(progressPageId);
		}
		if(isTaskEnd){
			showParameter.setCustomParam("isTaskEnd", "true");// 任务执行完毕
		}else{
			showParameter.setCustomParam("isTaskEnd", "false");
		}
		// The job's parameters are looked up by the current task id and passed whole to the
		// progress form under "customMap".
		JobFormInfo jobFormInfo = HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(getTaskId());
		showParameter.setFormId("hsas_exportbankprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("customMap",jobFormInfo.getParams());
		showParameter.setCustomParam("isFromBall", Boolean.TRUE);
		view.showForm(showParameter);
		getMainView().sendFormAction(view);
		// Whatever page id the parameter ends up with, reused or not, is recorded so the next call
		// can find the same page.
		setProgressPageId(showParameter.getPageId());
	}
}
