/*
 * Shows a progress page for adding calculation persons to a payroll task by polling a progress
 * object that the "hsas" app cache holds under a key built from the taskId custom parameter.
 * Starting the progress bar in afterBindData makes the platform call onProgress repeatedly. Each
 * tick reads the cache and maps total, finish, success, fail, remain and elapsed time onto labels.
 * A finished status or 100 percent calls stopProgress, which switches panels and buttons. Closing
 * an unfinished page with no background task id turns the work into a background task instead.
 * Closing a finished page confirms that task, refreshes list views above this page and calls
 * PayrollTaskHelper.release for the add-person operation.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 添加核算人员进度条页面
 *
 */
public class AddPersonProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(AddPersonProgressPlugin.class);
    /**
     * Control keys from the form design; getControl and setVisible find controls by these exact
     * strings.
     */
    private static final String ADDPROGRESSBARAP = "addprogressbarap";
    private static final String KEY_BTNMIN = "btn_min";
    private static final String KEY_OK = "btn_ok";
    private static final String KEY_ONADDAP = "onaddap";
    private static final String KEY_AFTERADDAP = "afteraddap";
    private static final String KEY_FAILDETAILHYPER = "faildetailhyper";
    private static final String KEY_VIEW_CALPERSONLIST = "view_calpersonlist";
    private static final String KEY_SHOWADDCOUNTAP = "showaddcountap";
    private static final String KEY_ADDAP = "addap";
    private static final String KEY_NOPERSONAP = "nopersonap";

    @Override
    public void registerListener(EventObject eventObject) {
        // Only the fail-detail link and the person-list link get click handling, and click()
        // branches on these two keys.
        addClickListeners(new String[]{KEY_FAILDETAILHYPER, KEY_VIEW_CALPERSONLIST});
    }

    @Override
    public void initialize() {
        // The listener must be registered here, before afterBindData starts the bar, or onProgress
        // would never be called for it.
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        // 注册进度条监听事件
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // The OK button stays hidden until stopProgress shows it once adding has finished.
        getView().setVisible(Boolean.FALSE, new String[]{KEY_OK});
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        progressBar.start();

        // Starts in the "adding" state; the result panels and links appear only after completion.
        getView().setVisible(Boolean.FALSE, new String[]{KEY_AFTERADDAP, KEY_VIEW_CALPERSONLIST, KEY_FAILDETAILHYPER, KEY_SHOWADDCOUNTAP, KEY_NOPERSONAP});
        getView().setVisible(Boolean.TRUE, new String[]{KEY_ONADDAP, KEY_ADDAP});

        Boolean isAuto = (Boolean) getView().getFormShowParameter().getCustomParam("isAuto");
        if(isAuto != null && isAuto){
            // In auto mode the count and info panels stay hidden; stopProgress later shows the
            // person-list link and count panel instead.
            getView().setVisible(Boolean.FALSE, new String[]{"addcountap", "addinfoap"});
        }
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        // For example, taskId 1001 gives "cache_addperson_key_1001". queryAndSetAddProgressDetails
        // and beforeClosed build the same key, so all three formats must stay identical.
        String format = String.format(Locale.ROOT, "cache_addperson_key_%s", taskId);
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(format, CalPersonAddProgressInfo.class);
        // Fills the page once from the cache before the first progress event, so numbers appear at
        // once. Without a cache entry the initial fill is skipped and the polling path handles it.
        if (progress != null) {
            setValueToProgressPage(null, progress);
        }
    }

    /**
     * 进度条监听
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // Events from any other progress bar are ignored.
        if(StringUtils.equals(progressKey, ADDPROGRESSBARAP)){
            queryAndSetAddProgressDetails(progressEvent);
        }
    }

    /**
     * 查询人员添加进度
     * @param progressEvent 进度条触发事件
     */
    private void queryAndSetAddProgressDetails(ProgressEvent progressEvent) {
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        String format = String.format(Locale.ROOT, "cache_addperson_key_%s", taskId);
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(format, CalPersonAddProgressInfo.class);
        // 缓存过期
        if(progress == null){
            // A missing entry ends polling without touching the labels, so they keep their last
            // values.
            stopProgress();
            return;
        }
        int status = progress.getStatus();
        setValueToProgressPage(progressEvent, progress);
        // Status 2 counts as finished even below 100 percent. If setValueToProgressPage already
        // stopped at 100 percent, stopProgress runs a second time in the same tick.
        if(status == 2){
            stopProgress();
        }
    }

    /**
     * 停止进度条执行
     */
    private void stopProgress() {
        // The minimize button is hidden and OK shown, so the finished page can only be dismissed.
        getView().setVisible(Boolean.FALSE, new String[]{KEY_BTNMIN});
        getView().setVisible(Boolean.TRUE, new String[]{KEY_OK});
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        progressBar.stop();
        getView().setVisible(Boolean.TRUE, new String[]{KEY_AFTERADDAP});
        getView().setVisible(Boolean.FALSE, new String[]{KEY_ONADDAP});
        // The remaining panel is hidden and the time title becomes a final elapsed label, because
        // no more work is pending.
        getView().setVisible(Boolean.FALSE, new String[]{"remainap"});
        setLabelText("consumetimetitle", ResManager.loadKDString("耗时", "AddPersonProgressPlugin_3", "swc-hsas-formplugin", new Object[0]));
        Boolean isAuto = (Boolean) getView().getFormShowParameter().getCustomParam("isAuto");
        if(isAuto != null && isAuto){
            getView().setVisible(Boolean.TRUE, new String[]{KEY_VIEW_CALPERSONLIST, KEY_SHOWADDCOUNTAP});
        }
    }

    /**
     * 映射进度信息到添加页面
     * @param progressEvent 进度事件
     * @param progress 缓存中的进度对象
     */
    private void setValueToProgressPage(ProgressEvent progressEvent, CalPersonAddProgressInfo progress) {
        // 取进度信息
        int total = progress.getTotal();
        int finishCount = progress.getFinish();
        int percentage = 0;
        if(total > 0){
            // The ratio is truncated to two decimals before scaling. For example, finish 2 of
            // total 3 gives 0.66, which becomes 66, so the bar reaches 100 only when finish is at
            // least total.
            percentage = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
        }else if(progress.getStatus() == 2){
            // With total 0 the bar stays at 0 until status is 2, then jumps to 100.
            percentage = 100;
        }
        // The initial fill from afterBindData passes no event, so it sets the percent on the
        // control directly.
        if (progressEvent != null) {
            progressEvent.setProgress(percentage);
        } else {
            ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
            progressBar.setPercent(percentage);
        }
        // 没有可添加的人员时显示无人员提示
        if (percentage == 100 && progress.getTotal() == 0) {
            getView().setVisible(Boolean.FALSE, new String[]{KEY_ADDAP});
            getView().setVisible(Boolean.TRUE, new String[]{KEY_NOPERSONAP});
        }
        // Reaching 100 percent stops polling here even if status is not yet 2.
        if(percentage == 100){
            stopProgress();
            // 有失败记录时显示失败详情链接
            getView().setVisible(progress.getFail() > 0, new String[]{KEY_FAILDETAILHYPER});
        }
        // All labels are rewritten on every call. Success goes to two labels, one in the
        // in-progress panel and one in the result panel.
        setLabelText("totalcount", String.valueOf(total));
        setLabelText("progress", String.valueOf(percentage) + "%");
        setLabelText("successcount", String.valueOf(progress.getSuccess()));
        setLabelText("successcountshow", String.valueOf(progress.getSuccess()));
        setLabelText("failcount", String.valueOf(progress.getFail()));
        setLabelText("remaincount", String.valueOf(progress.getRemain()));
        // Elapsed time is measured from the cached start date to now on each call, so it keeps
        // growing until polling stops.
        setLabelText("addconsumetime", getCostTime(progress.getStartDate()));
        setLabelText("consumetime", getCostTime(progress.getStartDate()));
    }

    private void setLabelText(String key, String value){
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Label text is set through the client proxy's "text" field property rather than through
        // the data model.
        proxy.setFieldProperty(key, "text", value);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        String name = (String) getView().getFormShowParameter().getCustomParam("name");

        String format = String.format(Locale.ROOT, "cache_addperson_key_%s", taskId);
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(format, CalPersonAddProgressInfo.class);
        if (progress != null) {
            int status = progress.getStatus();
            String bgtaskId = (String) getView().getFormShowParameter().getCustomParam("sch_taskid");
            // Unfinished work with no background task becomes a background task ball. The return
            // skips list refresh and the release call. If a background task id exists and status
            // is not 2, nothing is done.
            if (status != 2 && SWCObjectUtils.isEmpty(bgtaskId)) {
                openProgressBall(taskId, name);
                return;
            }
            if (status == 2 && !SWCObjectUtils.isEmpty(bgtaskId)) {
                // A finished run that was started as a background task is confirmed as completed.
                HRBackgroundTaskHelper.getInstance().confirmEndTask(bgtaskId, "COMPLETED");
            }
            if (status == 2){
                IFormView parentView = getView().getParentView();
                // An explicit parentPageId overrides the direct parent view as the page to
                // refresh.
                String parentPageId = (String) getView().getFormShowParameter().getCustomParam("parentPageId");
                if (SWCStringUtils.isNotEmpty(parentPageId)) {
                    parentView = getView().getView(parentPageId);
                }
                if (parentView instanceof IListView) {
                    ((IListView)parentView).refresh();
                    // sendFormAction pushes the refreshed list to the client; refresh alone would
                    // not update the other page's display.
                    getView().sendFormAction(parentView);
                }
                if (parentView != null) {
                    // The grandparent is also refreshed when it is a list view.
                    IFormView grandFatherView = parentView.getParentView();
                    if (grandFatherView instanceof IListView) {
                        ((IListView)grandFatherView).refresh();
                        getView().sendFormAction(grandFatherView);
                    }
                }
                // This runs only for status 2, with or without a background task.
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
            }
        }
    }

    private void openProgressBall(Long taskId, String name) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Name priority: isExc overrides isAuto, which overrides the default name, because each
        // later assignment replaces the earlier one.
        Boolean isAuto = (Boolean) formShowParameter.getCustomParam("isAuto");
        Boolean isExc = (Boolean) formShowParameter.getCustomParam("isExc");
        String ballName = String.format(Locale.ROOT, ResManager.loadKDString("添加核算人员_%s", "AddPersonProgressPlugin_2", "swc-hsas-formplugin", new Object[0]), name);
        if(isAuto != null && isAuto){
            ballName = String.format(Locale.ROOT, ResManager.loadKDString("自动添加核算人员：%s。", "AddPersonProgressPlugin_4", "swc-hsas-formplugin", new Object[0]), name);
        }
        if(isExc != null && isExc){
            ballName = String.format(Locale.ROOT, ResManager.loadKDString("添加例外人员_%s", "AddPersonProgressPlugin_5", "swc-hsas-formplugin", new Object[0]), name);
        }
        // 创建后台任务
        Map<String, Object> params = new HashMap<>(16);
        params.put("taskId", taskId);
        IFormView mainView = this.getView().getMainView();
        // Without a main view no background task is created, and the page simply closes.
        if(mainView != null){
            HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
            String bgTaskId = instance.createBaskgroundTask("swc_hsas_addcalperson", ballName, true, mainView.getPageId(), getView().getParentView().getPageId(), params);
            instance.showBaskgroundTask(bgTaskId);
        }
    }

    /**
     * 计算人员添加耗时
     *
     * @param startDate 开始时间
     */
    private String getCostTime(Date startDate) {
        Date endtime = new Date();
        // The difference is in milliseconds and is formatted as a time of day in GMT. For example,
        // 3725000 ms gives 01:02:05, and a duration of 24 hours or more wraps back to 00.
        long between = (endtime.getTime() - startDate.getTime());

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String hms = formatter.format(between);
        return hms;

    }

    @Override
    public void click(EventObject evt) {
        // 点击事件
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        // Both branches open the list in the parent view, so it stays open after this page closes.
        if(SWCStringUtils.equals(key, KEY_FAILDETAILHYPER)){
            // 查看失败核算人员信息
            ListShowParameter show = ShowFormHelper.createShowListForm("hsas_addfailcalperson", true);
            // The form id set here replaces the one passed to createShowListForm, while the list
            // entity stays hsas_addfailcalperson.
            show.setFormId("hsas_calpersonaddfaillist");
            show.setCustomParam("taskId", taskId);
            Boolean isExc = (Boolean) this.getView().getFormShowParameter().getCustomParam("isExc");
            show.setCustomParam("isExc", isExc);
            this.getView().getParentView().showForm(show);
            // 发送刷新
            getView().sendFormAction(getView().getParentView());
            getView().close();
        }else if(SWCStringUtils.equals(key, KEY_VIEW_CALPERSONLIST)){
            // 查看核算人员(此处用于在自动添加核算人员时查看核算人员列表)
            ListShowParameter showParameter = CalPayrollTaskHelper.getCalTableListForm(this.getView().getParentView().getPageId(), taskId);
            this.getView().getParentView().showForm(showParameter);

            // 发送刷新
            getView().sendFormAction(getView().getParentView());
            getView().close();
        }
    }
}
