/*
 * Runs the progress dialog for refreshing the calculation persons of a payroll task. It polls a
 * CalPersonAddProgressInfo held in app cache under a key built from the calTaskId custom
 * parameter. beforeBindData fills the counters and calls start, after which each onProgress tick
 * of the bar re-reads the cache and updates the success, fail, remaining and percent labels. When
 * the status is 2 or the percent reaches 100, finishTask stops the bar, marks isFinish in the page
 * cache and saves the fail ids as JSON for the fail-detail link. On close, a finished run clears
 * its cache entry and refreshes the parent list, while an unfinished one is moved to a background
 * task.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 更新核算人员进度界面
 */
public class CalDoRefreshPlugin extends SWCDataBaseEdit implements ProgresssListener, HyperLinkClickListener {

    /**
     * Resource project name for the multilingual log message written in finishTask.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String PROGRESS_AP = "progressap";// 进度条
    private static final String FINISH_AP = "finishap";// 完成数
    private static final String TOTAL_LABEL = "totallabel";// 总数
    private static final String TOTAL_LABEL1 = "totallabel1";// 进度条样式中的总数
    private static final String SUCCESS_LABEL = "successlabel";// 成功数
    private static final String FAIL_LABEL = "faillabel";// 失败数
    /**
     * Keys of the remaining, success and fail labels; TOTAL shows refreshTotalNum minus the
     * finished count, not the full total.
     */
    private static final String TOTAL = "total";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String FINISH_TIME_LABEL = "finishtimelabel";// 完成时间
    /**
     * Label used as the fail-detail link; initialize registers it as a click listener, so its
     * clicks reach click() rather than hyperLinkClick.
     */
    private static final String FAIL_DETAIL_HYPER = "faildetailhyper";
    private static final String MINI_FINISH_AP = "minifinishap";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";


    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl("progressbarap");
        Label hyperLinkLabel = this.getControl(FAIL_DETAIL_HYPER);
        // The progress bar listener makes the bar call onProgress on each tick once start() has
        // started it.
        hyperLinkLabel.addClickListener(this);
        progress.addProgressListener(this);
    }


    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnok");
        this.addClickListeners("btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // These stay hidden until finishTask, which shows the mini finish area and shows the fail
        // link only when failures exist.
        this.getView().setVisible(Boolean.FALSE, new String[]{FINISH_AP, FAIL_DETAIL_HYPER, MINI_FINISH_AP});

    }

    public void onProgress(ProgressEvent evt) {
        // The progress object is fetched from cache again on each tick, so every tick shows the
        // latest cached state.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        //根据taskId 获得进度信息
        CalPersonAddProgressInfo calPersonAddProgressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        int finishMsgCount = calPersonAddProgressInfo.getFinish();
        int totalCount = calPersonAddProgressInfo.getTotal();
        int progress = 0;
        if (totalCount > 0) {
            // The ratio is cut to two decimals (rounding mode 1 rounds down) before scaling, e.g.
            // 7 finished of 9 gives 0.77, shown as 77; 100 is reached when finish equals total.
            progress = (new BigDecimal(String.valueOf(finishMsgCount)).divide(new BigDecimal(String.valueOf(totalCount)), 2, 1).multiply(new BigDecimal("100")).intValue());
        }
        Map<String, List<Long>> failMap = calPersonAddProgressInfo.getFailIds();
        // Failures are the sum of the add, update and delete fail lists; all three keys are
        // expected in the map.
        int failCount = failMap.get("addFailIds").size() + failMap.get("updateFailIds").size()
                + failMap.get("delFailIds").size();
        // Success is finished minus failed, e.g. 9 finished with 2 failures shows 7.
        this.<Label>getControl(SUCCESS).setText(String.valueOf(finishMsgCount - failCount));
        this.<Label>getControl(FAIL).setText(String.valueOf(failCount));
        int total = (int) this.getView().getFormShowParameter().getCustomParam("refreshTotalNum");
        // The remaining count uses refreshTotalNum from the show parameter, not the cached total:
        // 20 requested with 9 finished shows 11.
        this.<Label>getControl(TOTAL).setText(String.valueOf(total - finishMsgCount));
        this.<Label>getControl(PROGRESS_NUM_LABEL).setText(String.valueOf(progress));
        Label timeLabel = this.getControl("timelabel");
        CalPersonListHelper.setCostTime(calPersonAddProgressInfo.getStartDate(), timeLabel, null, Boolean.FALSE);
        evt.setProgress(progress);
        // Either condition ends polling; a cached total of 0 keeps progress at 0, so such a run
        // finishes only through status 2.
        if (calPersonAddProgressInfo.getStatus() == 2 || progress == 100) {
            finishTask();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // isFinish is written only by finishTask, so a missing value parses to false and closing
        // mid-run takes the background branch.
        boolean isFinish = Boolean.parseBoolean(this.getView().getPageCache().get("isFinish"));
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        String schTaskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
        if (isFinish) {
            // 销毁缓存key
            SWCAppCache.get("cachekey_hsas_calperson_refresh").remove(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId));

            // Only a list parent is refreshed; sendFormAction pushes the parent's refresh to the
            // client from this dialog's request.
            if (this.getView().getParentView() instanceof IListView) {
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
            // The parent receives the marker string dorefreshfinish as return data.
            this.getView().setReturnData("dorefreshfinish");
            this.getView().returnDataToParent(this.getView().getReturnData());

            // When the dialog was opened for a scheduled background task, that task is confirmed
            // as COMPLETED.
            if (!SWCObjectUtils.isEmpty(schTaskId)) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(schTaskId, "COMPLETED");
            }
        } else {
            // 转后台
            toBackground();
        }

    }


    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        if (SWCStringUtils.equals(itemKey, "btnok")) {
            // Closing triggers beforeClosed, which sends an unfinished run to the background.
            this.getView().close();
        } else if (SWCStringUtils.equals(itemKey, FAIL_DETAIL_HYPER)) {
            //查看错误详情
            Map<String, List<Long>> failMsgMap = null;
            // finishTask cached the fail ids as JSON; they are parsed back into a raw Map, so
            // element types are not checked against List<Long>.
            failMsgMap = JSON.parseObject(this.getPageCache().get("failMsg"), Map.class);
            //跳转到错误列表界面
            ListShowParameter show = ShowFormHelper.createShowListForm("hsas_calpersonupdatefail", true);
            show.setCustomParam("failMsg", failMsgMap);
            // The fail list opens in the parent view before this dialog closes, so it stays on
            // screen after the close.
            this.getView().getParentView().showForm(show);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        //根据taskId 获得进度信息
        CalPersonAddProgressInfo calPersonAddProgressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);

        // TOTAL_LABEL1 keeps the full requested count, while TOTAL is overwritten below with the
        // remaining count.
        int total = (int) this.getView().getFormShowParameter().getCustomParam("refreshTotalNum");
        this.<Label>getControl(TOTAL).setText(String.valueOf(total));
        this.<Label>getControl(TOTAL_LABEL1).setText(String.valueOf(total));
        int finishMsgCount = calPersonAddProgressInfo.getFinish();
        int totalCount = calPersonAddProgressInfo.getTotal();
        int progress = 0;
        if (totalCount > 0) {
            progress = (new BigDecimal(String.valueOf(finishMsgCount)).divide(new BigDecimal(String.valueOf(totalCount)), 2, 1).multiply(new BigDecimal("100")).intValue());
        }
        Map<String, List<Long>> failMap = calPersonAddProgressInfo.getFailIds();
        int failCount = failMap.get("addFailIds").size() + failMap.get("updateFailIds").size()
                + failMap.get("delFailIds").size();
        this.<Label>getControl(SUCCESS).setText(String.valueOf(finishMsgCount - failCount));
        this.<Label>getControl(FAIL).setText(String.valueOf(failCount));
        this.<Label>getControl(TOTAL).setText(String.valueOf(total - finishMsgCount));
        this.<Label>getControl(PROGRESS_NUM_LABEL).setText(String.valueOf(progress));
        Label timeLabel = this.getControl("timelabel");

        // A run that is already complete finishes at once with its end date in the cost time;
        // otherwise OK is shown so the user can close and send the run to the background.
        if (progress == 100) {
            CalPersonListHelper.setCostTime(calPersonAddProgressInfo.getStartDate(), timeLabel, calPersonAddProgressInfo.getEndDate(), Boolean.TRUE);
            finishTask();
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnok"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel"});
        }
        // start runs in both branches.
        start();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }


    private void finishTask() {
        ProgressBar progressbar = this.getControl("progressbarap");
        // Stopping the bar ends the onProgress ticks; the button swap then leaves only the cancel
        // button.
        progressbar.stop();
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnok", "total", "labelap3", "labelap5"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"btncancel", MINI_FINISH_AP});
        // beforeClosed reads this flag to choose between cleanup and moving the run to the
        // background.
        this.getView().getPageCache().put("isFinish", "true");
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonAddProgressInfo calPersonAddProgressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        // The fail ids are copied into the page cache so the fail-detail click reads them from
        // this page rather than from the shared app cache entry.
        getPageCache().put("failMsg", JSON.toJSONString(calPersonAddProgressInfo.getFailIds()));
        this.setFinishNumLabel(calPersonAddProgressInfo);
        //更新核算任务状态
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        // 记录日志
        String opkey = CalPersonOperationEnum.OP_REFRESH.getOperationKey();
        // The refresh is logged as successful under the OP_REFRESH key whatever the fail count.
        MultiLangEnumBridge bridge = new MultiLangEnumBridge("更新核算人员成功", "CalDoRefreshPlugin_2", SWC_HSAS_FORMPLUGIN);
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", opkey, "", bridge, new String[0]);
    }

    /**
     * 启动进度条
     */
    private void start() {
        ProgressBar progressbar = this.getControl("progressbarap");
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonAddProgressInfo calPersonAddProgressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        int totalCount = calPersonAddProgressInfo.getTotal();
        int finishMsgCount = calPersonAddProgressInfo.getFinish();
        int progress = 0;
        if (totalCount > 0) {
            progress = (new BigDecimal(String.valueOf(finishMsgCount)).divide(new BigDecimal(String.valueOf(totalCount)), 2, 1).multiply(new BigDecimal("100")).intValue());
        }
        String isOpenByProgressBall = (String) this.getView().getFormShowParameter().getCustomParam("openByProgressBall");
        // Only when the dialog is opened from the progress ball are the bar preset to the current
        // percent and an already finished run closed out here; otherwise onProgress does this on
        // its first tick.
        if (SWCStringUtils.equals(isOpenByProgressBall, "1")) {
            progressbar.setPercent(progress);
            Label timeLabel = this.getControl("timelabel");
            CalPersonListHelper.setCostTime(calPersonAddProgressInfo.getStartDate(), timeLabel, null, Boolean.FALSE);
            // 对已经完成的任务做处理，如果不处理，则会一直处于进行中的状态
            if (calPersonAddProgressInfo.getStatus() == 2 || (progress == 100)) {
                finishTask();
            }
        }
        // The bar is started in every case.
        progressbar.start();
    }

    private void toBackground() {
        String clientJobInfo = (String) this.getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");
        // sch_clientjobinfo holds a JSON object whose taskName names the background task.
        @SuppressWarnings("unchecked") Map<String, Object> jobFormInfo = (Map<String, Object>) SerializationUtils.fromJsonString(clientJobInfo, Map.class);
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonAddProgressInfo calPersonAddProgressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        // The flag is set on the progress object fetched from cache.
        calPersonAddProgressInfo.setShowInProgress(false);

        // A background task is created only when no sch_taskid was passed and a main view is
        // available.
        if (SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))) {
            IFormView mainView = this.getView().getMainView();
            if (mainView != null) {
                HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
                // The task is tied to the main page and the parent page and carries jobFormInfo as
                // its data.
                String bgTaskId = instance.createBaskgroundTask("swc_hsas_dorefresh", (String) jobFormInfo.get("taskName"), true, mainView.getPageId(), this.getView().getParentView().getPageId(), jobFormInfo);
                instance.showBaskgroundTask(bgTaskId);
            }
        }
    }

    /**
     * 有失败数据时显示失败详情链接，并设置耗时
     *
     * @param calPersonAddProgressInfo
     */
    private void setFinishNumLabel(CalPersonAddProgressInfo calPersonAddProgressInfo) {
        Map<String, List<Long>> failMap = calPersonAddProgressInfo.getFailIds();
        int failCount = failMap.get("addFailIds").size() + failMap.get("updateFailIds").size()
                + failMap.get("delFailIds").size();
        // The fail-detail link is shown only when at least one add, update or delete failed.
        if (failCount != 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{FAIL_DETAIL_HYPER});
        }
        Label timeLabel = this.getControl("timelabel");
        // Passing the end date and TRUE here, unlike the ticks, gives the final elapsed time.
        CalPersonListHelper.setCostTime(calPersonAddProgressInfo.getStartDate(), timeLabel, calPersonAddProgressInfo.getEndDate(), Boolean.TRUE);
    }
}
