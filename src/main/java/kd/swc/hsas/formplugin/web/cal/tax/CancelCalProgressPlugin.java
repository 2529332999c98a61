/*
 * Shows and drives the progress dialog for rolling back payroll calculation records, and hands
 * unfinished work to a background task when the dialog closes. initialize registers the plugin on
 * the progress bar, and afterBindData fills the header and starts the bar. Each onProgress tick
 * then reads success and fail counts from the shared "SWC_CAL" cache entry for the record and
 * turns them into a percent and label texts. Most methods read the same custom parameters of the
 * form's show parameter (cancelCount, calTaskId, calRecordId, startTime, calTaskName).
 * beforeClosed checks a per-record cache for an existing background job before dispatching a new
 * one.
 */
package kd.swc.hsas.formplugin.web.cal.tax;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalProcessHandler;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 取消核算进度界面
 */
public class CancelCalProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
	
	private static final Log logger = LogFactory.getLog(CancelCalProgressPlugin.class);
	private static final String PROGRESSBARAP = "progressbarap";
	private static final String OK = "donothing_ok";
	private static final String BTN_VIEWREPORT = "donothing_viewreport";
	private static final String KEY_BUTTONCLOSE = "buttonclose";
	private static final String KEY_ONCANCELAP = "oncancelap";
	private static final String KEY_AFTERCANCELAP = "aftercancelap";
	private static final String VIEW_CAL_REQUEST = "donothing_viewcalrequestlist";
	
	/**
	 * Registering here is what makes onProgress fire once afterBindData starts the bar.
	 */
	public void initialize() {
		super.initialize();
		ProgressBar progressBar = this.getControl(PROGRESSBARAP);
		progressBar.addProgressListener(this);

	}
	
	@SuppressWarnings("unchecked")
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The unboxing cast requires the opener to pass cancelCount; a missing value throws
		// NullPointerException.
		int calCount = (Integer) parameter.getCustomParam("cancelCount");
		Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
		Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
		logger.info("startCancel calTaskId = {} , calRecordId = {}",calTaskId,calRecordId);
		// The count of existing rollback records for the task is shown as the ordinal of this
		// rollback.
		this.setCancelInfo(calCount,countCancelTimes(calTaskId));
		ProgressBar progress = getControl(PROGRESSBARAP);
        progress.start();
        // The finished panel and close button stay hidden until queryAndSetProgressDetails sees
        // 100%.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_AFTERCANCELAP, KEY_BUTTONCLOSE});

	}

	/**
	 * Counts hsas_calrecord rows of this task whose optype is "2". For example, three such rows
	 * make the header read as the third rollback.
	 */
	private int countCancelTimes(Long calTaskId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter=new QFilter("caltask","=",calTaskId);
        filter.and("optype", "=", "2");
        return helper.count(new QFilter[]{filter});
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The confirm operation closes the dialog and clicks the parent's refresh button if it has
		// one. sendFormAction then delivers that click to the parent page.
		if (SWCStringUtils.equals(args.getOperateKey(), OK)) {
			this.getView().close();
			if (this.getView().getParentView() != null) {
				Button btnRefresh = this.getView().getParentView().getControl("refresh");
				if (btnRefresh != null) {
					btnRefresh.click();
					this.getView().sendFormAction(this.getView().getParentView());
				}
			}

		} else if (SWCStringUtils.equals(args.getOperateKey(), BTN_VIEWREPORT)) {
			this.openCalReportDetail();

		}else if (SWCStringUtils.equals(args.getOperateKey(), VIEW_CAL_REQUEST)) {
			CalProcessHandler.openRequestList(this.getView());
		}
	}

	/**
	 * Opens the calculation report in a new main tab, passing this record id as calReportId. When
	 * the parent is the request list, CalProcessHandler shows it from the grandparent view;
	 * otherwise the parent shows it and this dialog closes.
	 */
	private void openCalReportDetail() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_calreport");
		showParameter.setCaption(ResManager.loadKDString("计算报告", "CancelCalProgressPlugin_4", "swc-hsas-formplugin"));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("calReportId", calRecordId);
		if(CalProcessHandler.isParentRequestList(getView())){
			CalProcessHandler.grandfatherShow(getView(),showParameter);
		}else{
			this.getView().getParentView().showForm(showParameter);
			this.getView().sendFormAction(this.getView().getParentView());
			this.getView().close();
		}
		
	}

	/**
	 * Formats the time elapsed since startTime ("yyyy-MM-dd HH:mm:ss") as HH:mm:ss; an unparsable
	 * start falls back to now, giving 00:00:00.
	 */
	private String getCalTime(String startTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(startTime);
        } catch (ParseException e) {
            logger.error("parse date error");
            date = new Date();
        }
        Date endtime = new Date();
        // Example: 3,725,000 ms gives hour 1, min 62 - 60 = 2 and second 3725 - 3600 - 120 = 5, so
        // "01:02:05". Hours above 99 simply print more digits.
        long between = endtime.getTime() - date.getTime();
        long hour = (between / (60 * 60 * 1000));
        long min = ((between / 60000) - hour * 60);
        long second = ((between / 1000) - hour * 60 * 60 - min * 60);
        String hvalue = hour < 10 ? "0" + hour : hour + "";
        String minvalue = min < 10 ? "0" + min : min + "";
        String secondvalue = second < 10 ? "0" + second : second + "";
        return hvalue + ":" + minvalue + ":" + secondvalue;
    }
	
	@SuppressWarnings("unchecked")
	public void onProgress(ProgressEvent evt) {
		
		// A page-cache value of "false" tells queryAndSetProgressDetails to stop the bar instead
		// of waiting for 100%.
		String startProgress = this.getPageCache().get("cachekey_startpropgress");
		queryAndSetProgressDetails(evt, startProgress);		
	}
	
	private void queryAndSetProgressDetails(ProgressEvent evt, String startProgress) {
		Control control = (Control) evt.getSource();
		String progressKey = control.getKey();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String startTime = (String) parameter.getCustomParam("startTime");
		Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
		Integer cancelCount = (Integer) parameter.getCustomParam("cancelCount");
		Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
		String consumerTime = getCalTime(startTime);
		this.setText("consumetimelabe", ResManager.loadKDString("（耗时：{0}）", "CalProgressPlugin_11", "swc-hsas-formplugin", consumerTime));
		Label successLabel = (Label) this.getView().getControl("successcount");
		Label failLabel = (Label) this.getView().getControl("failcount");
		Label pendingLabel = (Label) this.getView().getControl("todocount");
		
		ISWCAppCache appCache = SWCAppCache.get("SWC_CAL");
		// Progress is shared through the application cache under
		// tax_record_progress_<calRecordId>; with no entry, both counts stay 0 and the bar reads
		// 0%.
		Map<String,Integer> progressMap = appCache.get(MessageFormat.format("tax_record_progress_{0}",String.valueOf(calRecordId)), Map.class);
		Integer sucesscount = 0;
		Integer failcount = 0;
		if(null!=progressMap&&progressMap.size()>0){
			sucesscount = progressMap.get("successcount");
			failcount = progressMap.get("failcount");
		}
		// Example: 10 to roll back, 6 succeeded and 1 failed leaves 3 pending.
		Integer pendingCount = cancelCount - sucesscount - failcount;
		
		int progressPercent = setProgress(evt, cancelCount, sucesscount, failcount);
		successLabel.setText(String.valueOf(sucesscount));
		failLabel.setText(String.valueOf(failcount));
		pendingLabel.setText(String.valueOf(pendingCount));
		// The stop flag wins over the percent check: the bar stops, the cancel button hides and
		// the payroll task status is refreshed, but the finished panel is not shown.
		if (StringUtils.equals("false", startProgress)) {
        	ProgressBar progress = this.getControl(PROGRESSBARAP);
        	progress.stop();
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_cancelcancel"});
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        }
		else if (progressPercent == 100) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"btn_cancelcancel",
					"btnok",KEY_ONCANCELAP,"viewcalrequest"});
			this.getView().setVisible(Boolean.TRUE, new String[]{KEY_BUTTONCLOSE, KEY_AFTERCANCELAP});
			CalProcessHandler.changeGreenProgressColor(getView(), progressKey);
			PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
			
		}
                
    }
	
	private void setResultDetail(Long calTaskId, Integer tatolCount, String calTaskName,
			int sucesscount,
			int failcount,
			int progressPercent) {
	}
	
	/**
	 * Writing the percent into the event is what moves the bar; the same value is also shown as
	 * text in the "process" label.
	 */
	private Integer setProgress(ProgressEvent evt, Integer calCount, Integer calSuccess, Integer calFail) {
        StringBuilder calText = new StringBuilder();
        Integer progressPercent = calProgress(calSuccess,calFail,calCount);
        calText.append(progressPercent).append('%');
        evt.setProgress(progressPercent);
        this.setText("process", calText.toString());
        return progressPercent;
    }
	
	private void setText(String key, String text) {
        Label control = this.getControl(key);
        if (control != null) {
            control.setText(text);
        }
    }

	private void setCancelInfo(int cancelCount,int cancelTimes) {
		this.setText("caltaskname", (String) this.getView().getFormShowParameter().getCustomParam("calTaskName"));
		this.setText("countlabel", ResManager.loadKDString("共{0}条核算记录", "CancelCalProgressPlugin_0", "swc-hsas-formplugin", cancelCount));
		this.setText("canceltimeslabel", ResManager.loadKDString("（第{0}次回滚）", "CancelCalProgressPlugin_1",
				"swc-hsas-formplugin", cancelTimes));

	}
	
	/**
	 * Returns 100 when done equals total, which also covers a total of 0 and so avoids dividing by
	 * zero. It returns 0 when nothing is done. Otherwise the ratio is truncated to two decimals
	 * and scaled: 7 of 9 gives 0.77, then 77.
	 */
	private int calProgress(Integer sucesscount, Integer failcount, Integer calCount) {
		
		Integer caledCount = sucesscount + failcount;
		if (caledCount.equals(calCount)) {
			return 100;
		}
		if (sucesscount + failcount == 0) {
			return 0;
		}
		BigDecimal progress = new BigDecimal(String.valueOf(caledCount))
				.divide(new BigDecimal(String.valueOf(calCount)), 2, BigDecimal.ROUND_DOWN)
				.multiply(new BigDecimal("100"));
		return progress.intValue();
	}

	/**
	 * Closing the dialog does not stop the rollback; toBackground decides whether to continue it
	 * as a background task.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		toBackground();
	}

	private void toBackground() {

		Long calRecordId = (Long) getView().getFormShowParameter().getCustomParam("calRecordId");
		// The per-record cache "SWC_CAL_<id>" holds the JobFormInfo that dispatchTask stores.
		// Finding it means a background task already exists, so closing the dialog again does not
		// create a second one.
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
		JobFormInfo jobFormInfo = appCache.get(String.format(Locale.ROOT, "platformTaskInfo_%s", calRecordId), JobFormInfo.class);
		
		// 进度等信息
		ISWCAppCache progressAppCache = SWCAppCache.get("SWC_CAL");
		@SuppressWarnings("unchecked")
		Map<String,Integer> progressMap = progressAppCache.get(MessageFormat.format("tax_record_progress_{0}",String.valueOf(calRecordId)), Map.class);
		Integer cancelCount = (Integer) getView().getFormShowParameter().getCustomParam("cancelCount");
		Integer sucesscount = 0;
		Integer failcount = 0;
		if(null!=progressMap&&progressMap.size()>0){
			sucesscount = progressMap.get("successcount");
			failcount = progressMap.get("failcount");
		}
		Integer pendingCount = cancelCount - sucesscount - failcount;
		// Dispatches only when no job is recorded and work is still pending; with pending 0 the
		// rollback is finished and needs no task.
		if (jobFormInfo == null && !pendingCount.equals(0)) {
			dispatchTask(getView().getFormShowParameter().getCustomParams());
		}
		IFormView parentView = getView().getParentView();
		// Only a list-view parent is refreshed here. sendFormAction delivers that refresh to the
		// parent page.
		if (parentView instanceof IListView) {
			parentView.invokeOperation("refresh");
			this.getView().sendFormAction(parentView);
		}

	}
	
	/**
	 * Copies every custom parameter and adds the parent page id, then creates the
	 * "swc_hsas_cancelcal" background task tied to the main and parent pages. It shows the task
	 * and records its JobFormInfo in the per-record cache that toBackground checks.
	 */
	private JobFormInfo dispatchTask(Map<String, Object> data) {
		Map<String, Object> params = new HashMap<>(16);
		params.putAll(data);
		params.put("calRecordId", data.get("calRecordId"));
		params.put("parentpageid", this.getView().getFormShowParameter().getParentPageId());
		HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
		String taskName = (String) getView().getFormShowParameter().getCustomParam("calTaskName");
		String bgTaskId = instance.createBaskgroundTask("swc_hsas_cancelcal", ResManager.loadKDString("薪资核算回滚{0}", "CancelCalProgressPlugin_5", "swc-hsas-formplugin",taskName), true,
				this.getView().getMainView().getPageId(), this.getView().getParentView().getPageId(), params);
		instance.showBaskgroundTask(bgTaskId);
		JobFormInfo jobFormInfo = instance.getJobFormInfoByTaskId(bgTaskId);
		Long calRecordId = (Long) data.get("calRecordId");
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
		appCache.put(String.format(Locale.ROOT, "platformTaskInfo_%s", calRecordId), jobFormInfo);
		return jobFormInfo;
	}
}
