/*
 * Runs the modal page that shows payroll calculation rollback progress. initialize registers the
 * plugin on the "cancelcalprocess" bar, and afterBindData fills the totals and starts the bar.
 * Each tick rebuilds a rollback CalProcessHandler from the "params" JSON custom parameter. It then
 * updates the percentage, success, fail and pending labels and the elapsed time, and at 100 swaps
 * the visible buttons and stops the bar. On close, if rollback is unfinished and no job is cached
 * for the trace, a "swc_hsas_batchcancelcal" background task is created and the root page is
 * refreshed. Operations open the calculation record list or the request list.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalProcessHandler;
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsas.common.vo.CalProcessVO;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资核算计算回滚进度插件
 */
public class CalPayRollTaskCancelCalProcessPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(CalPayRollTaskCancelCalProcessPlugin.class);

    /**
     * 查看计算记录
     */
    private static final String VIEW_CAL_RECORD = "donothing_viewcalrecord";

    /**
     * 查看计算记录权限
     */
    private static final String PERMITEMID = "0SWBXI04K+PJ";

    /**
     * 后台执行按钮key
     */
    private static final String MINIMIZE = "minimize";


    /**
     * 完成
     */
    private static final String BTN_OK = "btn_ok";

    /**
     * 控件key
     */
    public static final String PROCESS = "cancelcalprocess";

    /**
     * Label that shows the percentage as text next to the bar.
     */
    public static final String CAL_PROCESS = "calprocess";

    /**
     * Pattern filled with the background task id in dispatchTask, e.g. task "abc" gives
     * "cancelcalInfo_abc".
     */
    public static final String CANCEL_CAL_INFO = "cancelcalInfo_%s";

    /**
     * Label for successful rollback count, filled only once progress is above 0.
     */
    private static final String CANCEL_CAL_SUCC_COUNT = "cancelcalsucccount";

    private static final String CANCEL_CAL_FAIL_COUNT = "cancelcalfailcount";

    private static final String CANCEL_CAL_TODO_LABEL = "cancelcaltodolabel";

    private static final String CANCEL_CAL_TODO_COUNT = "cancelcaltodocount";

    /**
     * Area shown while rollback runs; it is hidden at 100 together with the minimize button.
     */
    private static final String KEY_ONCANCELAP = "oncancelap";

    /**
     * Area hidden in afterBindData and shown only at 100.
     */
    private static final String KEY_AFTERCANCELAP = "aftercancelap";


    /**
     * 请求列表
     */
    private static final String VIEW_CAL_REQUEST = "donothing_viewcalrequestlist";

    @Override
    public void initialize() {
        super.initialize();
        // The control under PROCESS must be a ProgressBar; registering before afterBindData starts
        // it ensures every tick reaches onProgress.
        ProgressBar cancelCalProcess = (ProgressBar) this.getControl(PROCESS);

        cancelCalProcess.addProgressListener(this);

        logger.info("计算回滚进度条初始化");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Totals are written before the bar starts, so they do not depend on progress ticks.
        setCalInfo();

        // The OK button and after-rollback area start hidden; queryAndSetProgressDetails reveals
        // them when progress reaches 100.
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_OK, KEY_AFTERCANCELAP});

        ProgressBar cancelCalProcess = (ProgressBar) this.getControl(PROCESS);
        cancelCalProcess.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // Only events from the rollback bar update the page.
        if (StringUtils.equals(progressKey, PROCESS)) {
            queryAndSetProgressDetails(progressEvent);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (SWCStringUtils.equals(operate.getOperateKey(), VIEW_CAL_RECORD)) {
            // Without the view-record permission on hsas_calperson, an error notification is shown
            // and the operation is cancelled before any list is built.
            if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", PERMITEMID)) {
                getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(operate.getOperateName().getLocaleValue()));
                args.setCancel(true);
                return;
            }
            CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO();

            List<Long> calRecordIds = new ArrayList<>();
            // One id per CalProcessVO, duplicates kept; record ids travel as a custom param, while
            // task ids drive the list filter below.
            calPayRollTaskProcessVO.getCalProcessVOs().forEach(calProcessVO -> calRecordIds.add(calProcessVO.getCalRecordId()));

            List<Long> calTaskIds = new ArrayList<>();
            calPayRollTaskProcessVO.getCalProcessVOs().forEach(calProcessVO -> calTaskIds.add(calProcessVO.getCalTaskId()));
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_calrecord");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            show.setCustomParam("calRecordIds", calRecordIds);

            // Restricts the hsas_calrecord list to the calculation tasks of this run.
            QFilter filter = new QFilter("caltask.id", "in", calTaskIds);
            List<QFilter> filters = new ArrayList<>();
            filters.add(filter);
            show.setListFilterParameter(new ListFilterParameter(filters, ""));

            // 父页面为请求列表时，由其上级页面打开计算记录列表
            if (CalProcessHandler.isParentRequestList(getView())) {
                CalProcessHandler.grandfatherShow(getView(), show);
            } else {
                // The list opens in the parent view only while the root page still exists; this
                // page closes either way, which runs beforeClosed and therefore toBackground.
                if (getView().getView(calPayRollTaskProcessVO.getRootPageId()) != null) {
                    this.getView().getParentView().showForm(show);
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                this.getView().close();
            }
        } else if (SWCStringUtils.equals(operate.getOperateKey(), VIEW_CAL_REQUEST)) {
            // 进入计算请求列表
            CalProcessHandler.openRequestList(this.getView());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Every close, including the one after viewing records, goes through toBackground with a
        // freshly read VO.
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO();
        toBackground(calPayRollTaskProcessVO);
    }

    private void toBackground(CalPayRollTaskProcessVO calPayRollTaskProcessVO) {
        String traceId = calPayRollTaskProcessVO.getTraceId();

        CalProcessHandler calProcessHandler = CalProcessHandler.buildCancelCalProcessHandler(getCalPayRollTaskProcessVO());
        int calProcess = calProcessHandler.getCalProcess();

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_PROCESS_%s", traceId));
        // Read with the same unformatted key string that dispatchTask writes, so each trace's
        // cache holds at most one job entry, and that entry blocks a second dispatch.
        JobFormInfo jobFormInfo = appCache.get("platformTaskInfo_%s", JobFormInfo.class);

        // 进度未完成且尚未创建后台任务时，创建后台任务进行轮询
        if (calProcess < 100 && jobFormInfo == null) {
            dispatchTask();
        }

        String rootPageId = calPayRollTaskProcessVO.getRootPageId();
        IFormView rootPageView = getView().getView(rootPageId);
        if (rootPageView != null) {
            // The refresh runs on the root page, and sendFormAction pushes it to that page's
            // client.
            rootPageView.invokeOperation("refresh");

            // 将刷新指令发送到根页面
            this.getView().sendFormAction(rootPageView);
        }
    }

    private JobFormInfo dispatchTask() {

        CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO();


        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_PROCESS_%s", calPayRollTaskProcessVO.getTraceId()));

        Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
        // The custom params are copied so that adding "parentpageid" later leaves the form's own
        // map unchanged; the size hint only presizes the copy.
        Map<String, Object> params = new HashMap<>(data.size());
        params.putAll(data);

        HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
        // 薪资核算(计算回滚)后台任务轮询
        String bgTaskId = instance.createBaskgroundTask("swc_hsas_batchcancelcal", ResManager.loadKDString("薪资核算(计算回滚)", "CalPayRollTaskCancelCalProcessPlugin_2", "swc-hsas-formplugin", new Object[0]), true, this.getView().getMainView().getPageId(), this.getView().getParentView().getPageId(), params);
        // 拉到前台
        instance.showBaskgroundTask(bgTaskId);
        // The job info is looked up by the new task id and cached below, so reopening and closing
        // this page does not create another task.
        JobFormInfo jobFormInfo = instance.getJobFormInfoByTaskId(bgTaskId);

        // Added after the task is created, so the cached params below carry the parent page id.
        params.put("parentpageid", this.getView().getFormShowParameter().getParentPageId());

        appCache.put("platformTaskInfo_%s", jobFormInfo);

        // Each background task gets its own params entry in the trace cache.
        appCache.put(java.lang.String.format(Locale.ROOT, CANCEL_CAL_INFO, bgTaskId), params);

        return jobFormInfo;
    }

    /**
     * 获取并设置进度条进展情况
     *
     * @param progressEvent 进度条事件
     */
    private void queryAndSetProgressDetails(ProgressEvent progressEvent) {

        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();

        // Rebuilt on every tick from newly deserialized custom params, so each tick reflects
        // current handler state.
        CalProcessHandler calProcessHandler = CalProcessHandler.buildCancelCalProcessHandler(getCalPayRollTaskProcessVO());

        int calProcess = calProcessHandler.getCalProcess();

        Label process = (Label) this.getControl(CAL_PROCESS);
        // For example, progress 37 is shown as "37%".
        process.setText(String.valueOf(calProcess) + '%');

        progressEvent.setProgress(calProcess);
        IFormView view = this.getView();
        // At 0 the count labels keep their initial text; the elapsed time below is still updated.
        if (calProcess > 0) {

            Label calSuccessCount = (Label) this.getControl(CANCEL_CAL_SUCC_COUNT);
            calSuccessCount.setText(String.valueOf(calProcessHandler.getSuccessCount()));


            Label calFailCount = (Label) this.getControl(CANCEL_CAL_FAIL_COUNT);
            calFailCount.setText(String.valueOf(calProcessHandler.getFailCount()));


            Label calTodoCount = (Label) this.getControl(CANCEL_CAL_TODO_COUNT);
            calTodoCount.setText(String.valueOf(calProcessHandler.getPendingCount()));


            // Completion turns the bar green, hides minimize, the running area and
            // "viewcalrequest", shows OK and the after area, and stops the bar so ticks end.
            if (calProcess >= 100) {
                CalProcessHandler.changeGreenProgressColor(this.getView(), progressKey);
                view.setVisible(Boolean.FALSE, new String[]{MINIMIZE, KEY_ONCANCELAP, "viewcalrequest"});
                view.setVisible(Boolean.TRUE, new String[]{BTN_OK, KEY_AFTERCANCELAP});
                ProgressBar cancelCalProcess = (ProgressBar) this.getControl(PROCESS);
                cancelCalProcess.stop();
            }
        }

        // Elapsed time is recomputed each tick from the handler's start time.
        String consumerTime = SWCDateTimeUtils.getConsumeTime(calProcessHandler.getStartTime());
        this.setText("consumetimelabe", ResManager.loadKDString("（耗时：{0}）", "CalProgressPlugin_11", "swc-hsas-formplugin", new Object[]{consumerTime}));

    }


    private CalPayRollTaskProcessVO getCalPayRollTaskProcessVO() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The custom param must be the VO's JSON string; any other type fails the cast.
        String customParam = (String) parameter.getCustomParam("params");
        return (CalPayRollTaskProcessVO) SerializationUtils.fromJsonString(customParam, CalPayRollTaskProcessVO.class);
    }

    /**
     * 设置文本
     *
     * @param key  标签key
     * @param text 值
     */
    private void setText(String key, String text) {
        Label control = (Label) this.getControl(key);
        // Missing labels are skipped without error.
        if (control != null) {
            control.setText(text);
        }
    }

    private void setCalInfo() {
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO();
        // Adds up the record counts of all tasks in an int; with no tasks both totals show 0.
        int calCount = 0;
        for (CalProcessVO calProcessVO : calPayRollTaskProcessVO.getCalProcessVOs()) {
            calCount += calProcessVO.getCalCount();
        }

        // The task total is the number of CalProcessVOs, e.g. three entries give "3".
        setText("taskcount", String.format(Locale.ROOT, ResManager.loadKDString("本次核算任务总数：%s个", "CalPayRollTaskCalProcessPlugin_7", "swc-hsas-formplugin", new Object[0]), calPayRollTaskProcessVO.getCalProcessVOs().size()));
        setText("personcount", String.format(Locale.ROOT, ResManager.loadKDString("核算记录总数：%s条", "CalPayRollTaskCalProcessPlugin_8", "swc-hsas-formplugin", new Object[0]), calCount));
    }

}
