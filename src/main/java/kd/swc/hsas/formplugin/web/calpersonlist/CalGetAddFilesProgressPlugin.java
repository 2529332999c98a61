/*
 * Shows a dialog that tracks a background job collecting the people who can be added to a payroll
 * task, by reading a progress entry that is shared through an app cache keyed by the payroll task
 * id. After data binding, start() starts the progress bar and shows the cached percent. Each
 * onProgress tick then rereads the cache, refreshes the percent and elapsed-time labels, and calls
 * finishTask at 100. On close, beforeClosed opens the add-person list, moves the job to the
 * background, or releases the task. Cancel skips all of that through a page-cache flag and does
 * the cleanup itself.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算获取可添加档案进度页面
 */
public class CalGetAddFilesProgressPlugin extends AbstractListPlugin implements ProgresssListener {

    //关闭按钮
    private static final String BTN_CLOSE = "btnclose";
    //最小化按钮
    private static final String BTN_MIN = "btnok";
    //进度条
    private static final String PROGRESS_AP = "progressap";
    //完成面板
    private static final String FINISH_AP = "finishap";
    //获取中面板
    private static final String ONGET_AP = "ongetap";
    //获取后面板
    private static final String  AFTERGET_AP = "aftergetap";



    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // The finish panel, result panel and close button stay hidden until finishTask shows them
        // at 100 percent.
        this.getView().setVisible(Boolean.FALSE, new String[]{FINISH_AP, AFTERGET_AP, BTN_CLOSE});
    }

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl("progressbarap");
        // Registering here makes the bar call onProgress on each tick while it runs.
        progress.addProgressListener(this);
    }


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"btncancel", "btnok"});
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 开始中台任务进度条
        start();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control clkControl = (Control)evt.getSource();

        String clkKey = clkControl.getKey();
        if (SWCStringUtils.equals(clkKey,"btncancel")){
            // beforeClick runs before click, so this flag is already in the page cache when click
            // closes the view and beforeClosed runs; a non-empty flag makes beforeClosed skip
            // every branch.
            this.getView().getPageCache().put("cancel","true");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control)evt.getSource();
        String itemKey = itemControl.getKey();

        if (SWCStringUtils.equals(itemKey,"btncancel")){
            ProgressBar progressBar = this.getControl("progressbarap");
            // Stopping the bar ends further onProgress ticks once the user cancels.
            progressBar.stop();
            //解锁
            Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

            // Closing fires beforeClosed, which the cancel flag turns into a no-op; the custom
            // params are still read from the show parameter afterwards.
            this.getView().close();

            String taskId = (String)this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            // When the page was opened with a background task id, that task is marked COMPLETED
            // before the payroll task is released.
            if(!SWCObjectUtils.isEmpty(taskId)) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "COMPLETED");
            }
            // Releases the add-person operation on the payroll task; String.valueOf turns a null
            // id into "null".
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(payrolltaskId), CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
        }

    }

    /**
     * 页面开启后启动进度条并展示当前进度
     */
    private void start() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        //获取缓存
        ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        CalGetCouldAddPersonProgressInfo progressInfo = appCache.get(String.format(Locale.ROOT, "cache_getperson_key_%s", payrolltaskId) , CalGetCouldAddPersonProgressInfo.class);
        // With no cached entry yet, the bar runs with no percent set and the labels are left as
        // they are until onProgress finds one.
        if (progressInfo != null) {
            // If the job has already finished when the page opens, finishTask stops the bar at
            // once and may close the view.
            if (progressInfo.getPercent() == 100) {
                finishTask(progressInfo);
                progressBar.setPercent(progressInfo.getPercent());
            } else {
                progressBar.setPercent(progressInfo.getPercent());
            }
            Label taglabel = this.getControl("percent");
            taglabel.setText(ResManager.loadKDString("{0}%", "CalGetAddFilesProgressPlugin_0", "swc-hsas-formplugin", progressInfo.getPercent()));
            //显示耗时时间
            Label timeLabel = this.getControl("timelabel");
            // The last argument tells the helper whether the percent has reached 100, alongside
            // the start and end dates.
            CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(), progressInfo.getPercent() == 100);
        }
    }

    /**
     * Called by the bar on each tick after start(); the cache is reread every time so the latest
     * values are picked up.
     */
    public void onProgress(ProgressEvent progressEvent) {
        //获取缓存
        ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        CalGetCouldAddPersonProgressInfo progressInfo = appCache.get(String.format(Locale.ROOT, "cache_getperson_key_%s", payrolltaskId) , CalGetCouldAddPersonProgressInfo.class);
        if (progressInfo == null) {
            // No entry means the event's progress is not set, so the bar falls back to its own
            // default movement.
            return;
        }
        //显示耗时时间
        Label timeLabel = this.getControl("timelabel");
        CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(), progressInfo.getPercent() == 100);

        Label taglabel = this.getControl("percent");
        taglabel.setText(ResManager.loadKDString("{0}%", "CalGetAddFilesProgressPlugin_0", "swc-hsas-formplugin", progressInfo.getPercent()));

        // 不设百分比会默认走
        progressEvent.setProgress(progressInfo.getPercent());
        if(progressInfo.getPercent() == 100){
            // finishTask stops the bar, so no ticks follow once 100 is reached.
            finishTask(progressInfo);
        }
    }

    /**
     * 进度100%的页面展示
     * @param progressInfo
     */
    private void finishTask(CalGetCouldAddPersonProgressInfo progressInfo){
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.stop();
        // With no file ids, the finish panel and close button are shown and the view stays open;
        // when the user closes it, beforeClosed releases the payroll task.
        if(SWCListUtils.isEmpty(progressInfo.getFileIds())){
            this.getView().setVisible(Boolean.TRUE, new String[]{FINISH_AP, BTN_CLOSE});
            this.getView().setVisible(Boolean.FALSE, new String[]{PROGRESS_AP, "btncancel", "btnok"});
        }else{
            // With file ids, the count is shown (three ids give "获取成功可添加3人") and the view closes
            // at once; beforeClosed then opens the add-person list.
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_CLOSE, AFTERGET_AP});
            this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel", "btnok", ONGET_AP, "btnok"});
            Label taglabel = this.getControl("taglabel");
            taglabel.setText(ResManager.loadKDString("获取成功可添加{0}人", "CalGetAddFilesProgressPlugin_1", "swc-hsas-formplugin", progressInfo.getFileIds().size()));

            this.getView().close();
        }
    }


    //回调新页面/退出判断/返回后台运行
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // A set cancel flag means click already ended the task and released it, so nothing below
        // runs.
        String isCancel = this.getView().getPageCache().get("cancel");

        if(SWCStringUtils.isEmpty(isCancel)) {
            //获取缓存
            ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
            Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            CalGetCouldAddPersonProgressInfo progressInfo = appCache.get(String.format(Locale.ROOT, "cache_getperson_key_%s", payrolltaskId), CalGetCouldAddPersonProgressInfo.class);

            // The branches depend on percent and file ids: finished with people, unfinished, or
            // finished with none; a null entry or a percent above 100 matches none of them.
            if (progressInfo != null && progressInfo.getPercent() == 100 && !SWCListUtils.isEmpty(progressInfo.getFileIds())) {
                showAddPersonPage();// 跳转可添加名单列表界面
                String taskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
                if (SWCStringUtils.isNotEmpty(taskId)) {
                    HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "COMPLETED");
                }
            } else if (progressInfo != null && progressInfo.getPercent() < 100 && SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))) {
                toBackground();
            }else if(progressInfo != null && progressInfo.getPercent() == 100 && SWCListUtils.isEmpty(progressInfo.getFileIds())){
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(payrolltaskId), CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
            }
        }
    }

    //跳转可添加名单列表界面
    private void showAddPersonPage(){
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // Opens hsas_addpersontreelist modally from the parent view over the
        // hsas_enableaddpersonf7new list; its close callback routes to CalPersonOperateList with
        // action "addcalperson".
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_enableaddpersonf7new", true);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_addpersontreelist");
        form.setCustomParam("payrolltaskdataid", payrolltaskId);
        form.setCustomParam("option", "showhisversion");
        form.setCloseCallBack(new CloseCallBack(CalPersonOperateList.class.getName(), "addcalperson"));
        getView().getParentView().showForm(form);
        // The form is shown through the parent view while this one is closing, so the parent's
        // actions are sent explicitly.
        getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 后台运行
     */
    private void toBackground() {
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = (String)this.getView().getFormShowParameter().getCustomParam("calTaskName");
        Map<String, Object> params = new HashMap<>(16);
        params.put("taskId", payrolltaskId);
        params.put("calTaskName", calTaskName);
        IFormView mainView = this.getView().getMainView();
        // No background task is created when there is no main view.
        if (mainView != null) {
            HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
            // The task is tied to the main and parent page ids and carries the payroll task id and
            // name; a name "A" gives the title "获取可添加核算人员_A".
            String bgTaskId = instance.createBaskgroundTask("swc_hsas_getcanaddperson",
                    ResManager.loadKDString("获取可添加核算人员_{0}", "CalGetAddFilesProgressPlugin_2", "swc-hsas-formplugin", calTaskName)
                    , true, mainView.getPageId(), this.getView().getParentView().getPageId(), params);
            instance.showBaskgroundTask(bgTaskId);
        }
    }
}
