/*
 * Shows a progress page for a batch of payroll calculation tasks and hands the outcome back when
 * the page closes. The task context is passed in as JSON in the custom parameter
 * "calPayRollTaskContext", and every handler reads it again through getCalPayRollTaskContext, so
 * no state is kept in fields. initialize registers the plugin on the progress bar, and
 * afterBindData starts the bar and fills in the task and person totals. Each progress tick calls
 * onProgress, which asks DefaultProcessHandler for counts and a percentage, updates the labels,
 * and closes the view at 100. beforeClosed either returns the context to the parent or, if work is
 * unfinished and no "sch_taskid" was given, registers a background task.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算任务滚动页面
 *
 */
public class CalPayRollTaskProcessPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Progress bar control key; the listener is attached in initialize and the bar is started in
     * afterBindData, so onProgress only fires after binding.
     */
    private static final String PROGRESSBAR_AP = "progressbarap";
    private static final String PAY_ROLL_TASK_COUNT = "payrolltaskcount";// 核算任务附标签
    private static final String CAL_PERSON_COUNT = "calpersoncount";// 核算任务人员附标签
    private static final String SUCCESS_COUNT = "successcount";// 成功数
    private static final String FAIL_COUNT = "failcount";// 失败数
    private static final String TODO_COUNT = "todocount";// 待办数
    /**
     * Finish control: hidden at bind time and made visible once progress reaches 100.
     */
    private static final String FINISH = "finish";
    private static final String CONSUME_TIME = "consumetime";// 耗时
    private static final String PROCESS = "process";// 进度

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progressBar = (ProgressBar)  this.getControl(PROGRESSBAR_AP);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hide the finish control until onProgress sees completion.
        this.getView().setVisible(Boolean.FALSE, new String[]{FINISH});
        ProgressBar progressBar = (ProgressBar)  this.getControl(PROGRESSBAR_AP);
        progressBar.start();

        Label calTableCountLabel = (Label) this.getControl(CAL_PERSON_COUNT);
        Label payRollTaskCountLabel = (Label) this.getControl(PAY_ROLL_TASK_COUNT);

        // Both valid and invalid tasks are counted, e.g. two valid tasks with 10 and 5 persons
        // plus one invalid task with 3 give 3 tasks and 18 persons.
        int calTableCount = 0;// 总数
        int payRollTaskCount = 0;// 核算任务数
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getValidDatas()) {
            payRollTaskCount++;
            calTableCount += calPayRollTask.getCountCalPersons();
        }
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getInvalidDatas()) {
            payRollTaskCount++;
            calTableCount += calPayRollTask.getCountCalPersons();
        }
        calTableCountLabel.setText(String.valueOf(calTableCount));
        payRollTaskCountLabel.setText(String.valueOf(payRollTaskCount));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        Map<String, Object> result = DefaultProcessHandler.get(calPayRollTaskContext);
        // Progress arrives as a BigDecimal and intValue truncates it, so 99.9 becomes 99 and the
        // context is only returned on a full 100.
        int processIntValue = ((BigDecimal) result.get("progress")).intValue();
        if(processIntValue >= 100){
            this.getView().returnDataToParent(SerializationUtils.toJsonString(calPayRollTaskContext));
        }else if(SWCStringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("sch_taskid"))){
            Map<String, Object> params = new HashMap<>();
            params.put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
            IFormView mainView = this.getView().getMainView();
            if(mainView!=null){
                HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
                // The background task is registered with the serialized context and the page ids
                // of the main view and parent view, then shown to the user.
                String bgTaskId = instance.createBaskgroundTask("swc_hsas_payrolltask", calPayRollTaskContext.getCalPersonOperationEnum().getOperationName(), true, mainView.getPageId(), this.getView().getParentView().getPageId(), params);
                instance.showBaskgroundTask(bgTaskId);
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        IFormView view = this.getView();
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        Map<String, Object> result = DefaultProcessHandler.get(calPayRollTaskContext);
        // Each (int) cast unboxes an Integer from the map, so a missing key throws a
        // NullPointerException.
        int sumSuccessCount = (int) result.get("sumSuccessCount");
        int sumFailCount = (int) result.get("sumFailCount");
        int sumCount = (int) result.get("sumCount");
        int processIntValue = ((BigDecimal) result.get("progress")).intValue();
        // Passing the value back through the event is what moves the bar.
        progressEvent.setProgress(processIntValue);
        Label process = (Label) this.getControl(PROCESS);
        process.setText(String.valueOf(processIntValue)+'%');
        // At 100 the bar is stopped and the view closed, and beforeClosed applies the same >= 100
        // test to return the context to the parent.
        if(processIntValue >= 100){
            ProgressBar progressBar = (ProgressBar)  this.getControl(PROGRESSBAR_AP);
            progressBar.stop();
            view.setVisible(Boolean.TRUE, new String[]{FINISH});
            view.close();
        }

        // The labels are still updated in this same tick, even after close was called.
        Label consumeTimeLabel = (Label)view.getControl(CONSUME_TIME);
        consumeTimeLabel.setText(SWCDateTimeUtils.getConsumeTime(calPayRollTaskContext.getStartTime()));
        Label successCount = (Label)view.getControl(SUCCESS_COUNT);
        successCount.setText(String.valueOf(sumSuccessCount));
        Label failCount = (Label)view.getControl(FAIL_COUNT);
        failCount.setText(String.valueOf(sumFailCount));
        Label todoCount = (Label)view.getControl(TODO_COUNT);
        // Pending is what remains, e.g. 18 total, 12 succeeded and 2 failed leave 4 to do.
        todoCount.setText(String.valueOf(sumCount - sumSuccessCount - sumFailCount));
    }

    /**
     * Deserializes a fresh context on each call, so every reader sees the values the page was
     * opened with, including the fixed start time used for the elapsed-time label.
     */
    public CalPayRollTaskContext getCalPayRollTaskContext(){
        return SerializationUtils.fromJsonString(
                (String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"),
                CalPayRollTaskContext.class);
    }
}
