/*
 * Runs the progress page for a task that generates business data, identified by the Long custom
 * parameter taskId. Each tick of the progress bar calls onProgress, which calls
 * updateProgressAndRetLabel. That method reads total, success and fail counts from the
 * GenBizDataService progress cache, refreshes the count, percent and elapsed-time labels, and
 * pushes the percentage back to the service. When every record is counted it puts "finished"="1"
 * in the page cache and shows any cached failures. click and beforeClosed read that flag: before
 * it is set they open the background task, and after it is set they log success or release the
 * payroll task entry.
 */
package kd.swc.hsas.formplugin.web.cal.genbizdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.genbizdata.GenBizDataService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 生成业务数据进度页面plugin
 */
public class GenBizDataProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log log = LogFactory.getLog(GenBizDataProgressPlugin.class);

    /**
     * Key of the button handled in click; initialize registers the click listener for it.
     */
    private static final String KEY_BTN_BG = "btncancel";

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(KEY_BTN_BG);

        // 增加进度条监听
        ProgressBar progress = (ProgressBar)this.getControl("progress");
        // Registering this plugin is what routes the bar's ticks into onProgress.
        progress.addProgressListener(this);
    }


    @Override
    public void afterBindData(EventObject object) {
        super.afterBindData(object);
        // 设置"完成"区域不可见
        getView().setVisible(Boolean.FALSE, "finishap");
        //总数
        this.setText("totalcnt", getView().getFormShowParameter().getCustomParam("totalcnt") + "");
        // To-do starts equal to the total because no records are counted yet;
        // updateProgressAndRetLabel overwrites it on each tick.
        this.setText("todocnt",getView().getFormShowParameter().getCustomParam("totalcnt") + "");
        // 启动进度条
        ProgressBar progress = (ProgressBar)this.getControl("progress");
        // Starting the bar here is what begins the onProgress callbacks.
        progress.start();
    }

    public void onProgress(ProgressEvent progressEvent) {
        // The incoming value is only logged; the bar is given the percentage recomputed from the
        // cache instead.
        int progress = progressEvent.getProgress();
        log.info("onProgress:{}", progress);
        progress = updateProgressAndRetLabel();
        progressEvent.setProgress(progress);

    }

    // 查询是否存在失败信息
    private void checkFailMsg() {
        // The cast requires the caller to pass taskId as a Long custom parameter.
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        GenBizDataService service = new GenBizDataService();
        List<String> cacheFailMsg = service.getCacheFailMsg(taskId);
        // The result form opens only when failure messages are cached; with none cached, nothing
        // is shown.
        if(!SWCListUtils.isEmpty(cacheFailMsg)) {
            Map<String, Integer> progressMap = service.getGenBizDataProgressCache(taskId);
            log.info("progressMap:{}", progressMap.toString());
            Integer totalCnt = progressMap.get("total");
            Integer successCnt = progressMap.get("success");
            Integer failCnt = progressMap.get("fail");
            // The counts come from the same progress cache that drives the labels, so the popup
            // matches the final label values.
            String msg = ResManager.loadKDString("共{0}薪资档案，成功{1}条，失败{2}条。", "GenBizDataProgressPlugin_1",
                    "swc-hsas-formplugin", totalCnt, successCnt, failCnt);
            FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(CalPersonOperationEnum.OP_GENBIZDATA.getOperationName(), msg, cacheFailMsg);
            this.getView().showForm(resultParameter);
        }

    }
    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String controlKey = source.getKey();
        if (KEY_BTN_BG.equals(controlKey)) {
            // "finished" is "1" only after updateProgressAndRetLabel has seen every record
            // counted; before that it is absent.
            String finished = getView().getPageCache().get("finished");
            Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
            // 没执行完，放后台执行
            if(!SWCStringUtils.equals("1", finished)) {
                // The cache name is built from taskId, so task 42 reads
                // "genbizdata_bggroud_taskid_42"; if it holds no bgTaskId, nothing is opened.
                ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_bggroud_taskid_%s", taskId));
                String bgTaskId = bgAppCache.get("bgTaskId", String.class);
                // 打开后台任务
                if (SWCStringUtils.isNotEmpty(bgTaskId)) {
                    HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
                }
                // 更新进度,返回进度条label显示
                updateProgressAndRetLabel();
            } else {
                // 执行完了点，直接加"完成"日志
                saveOpLog(true, CalPersonOperationEnum.OP_GENBIZDATA.getOperationName());
            }
            // The page closes in both branches.
            this.getView().close();
        }

    }

    @Override
    public void pageRelease(EventObject e) {
        // 移除缓存
        GenBizDataService service = new GenBizDataService();
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        // Drops this task's cached failure messages when the page is released.
        service.removeCacheFailMsg(taskId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "failMsgConfirm" callback clears the failure cache and closes the page; other
        // callback ids are ignored.
        if (SWCStringUtils.equals("failMsgConfirm", callBackId)) {
            // 移除缓存
            GenBizDataService service = new GenBizDataService();
            Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
            service.removeCacheFailMsg(taskId);
            getView().close();
        }
    }

    // beforeclose 的时候把action释放
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String finished = getView().getPageCache().get("finished");
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        // 没执行完，放后台执行
        if(!SWCStringUtils.equals("1", finished)) {
            ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_bggroud_taskid_%s", taskId));
            String bgTaskId = bgAppCache.get("bgTaskId", String.class);
            // 打开后台任务
            if (SWCStringUtils.isNotEmpty(bgTaskId)) {
                HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
            }
        } else {
            // 执行完了,释放taskId，让下一个任务进来
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_GENBIZDATA.getOperationKey());
        }
    }

    /**
     * Writes an operation log for generating business data with a success or failure description;
     * any exception from the log service is caught and only logged, so the caller continues.
     */
    public void saveOpLog(boolean success, String opName) {
        MultiLangEnumBridge opDescBridge;
        if (success) {// 操作描述：操作成功
            opDescBridge = new MultiLangEnumBridge("操作成功。", "CalPersonGenBizDataPlugin_9", "swc-hsas-formplugin");
        } else {// 操作描述：操作失败
            opDescBridge = new MultiLangEnumBridge("操作失败。", "CalPersonGenBizDataPlugin_10", "swc-hsas-formplugin");
        }
        try {
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("生成业务数据", "CalPersonOperationEnum_40", "swc-hsbp-common");
            SWCOpLogServiceHelper.addOpLog(this.getView(), opName, opNameBridge, null, opDescBridge, null);

        } catch (Exception exception) {
            log.info("addLog error");
        }
    }
    /**
     * 进度方法
     *
     * @return 进度
     */
    private int updateProgressAndRetLabel( ) {
        // 读取进度缓存
        GenBizDataService service = new GenBizDataService();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long taskId = (Long) formShowParameter.getCustomParam("taskId");
        Map<String, Integer> progressMap = service.getGenBizDataProgressCache(taskId);
        // With no progress cached yet the bar gets 0 and the labels keep their previous text.
        if(progressMap == null) {
            return 0;
        }
        log.info("progressMap:{}", progressMap.toString());
        Integer totalCnt = progressMap.get("total");
        Integer successCnt = progressMap.get("success");
        Integer failCnt = progressMap.get("fail");
        this.setText("successcnt", successCnt + "");
        this.setText("failcnt", failCnt + "");
        // Remaining equals total minus success minus fail, e.g. 10 - 6 - 1 = 3.
        this.setText("todocnt",totalCnt - successCnt - failCnt + "");
        int percentage = 0;
        // Equality means every record has been counted. A total of 0 with nothing counted also
        // lands here as 100, so the division below is not reached in that case.
        if(totalCnt == (successCnt + failCnt)){
            percentage = 100;
            // 设置"进入后台"按钮不可见
            getView().setVisible(Boolean.FALSE, "ongenap");
            // 设置"完成"按钮可见
            getView().setVisible(Boolean.TRUE, "finishap");
            getView().getPageCache().put("finished", "1");
            // 查询是否存在失败信息,并弹框提示
            checkFailMsg();
        } else {
            // The ratio is cut to two decimals before scaling, so 4 of 9 gives 0.44 and then 44;
            // rounding down means the bar cannot read 100 before all records are counted.
            percentage = new BigDecimal(String.valueOf(successCnt + failCnt)).divide(new BigDecimal(String.valueOf(totalCnt)), 2, RoundingMode.DOWN)
                    .multiply(new BigDecimal("100")).intValue();
        }
        this.setText("percent", percentage + "%");

        // The start time is expected as "yyyy-MM-dd HH:mm:ss" text; getCalTime turns it into the
        // elapsed-time string.
        String startTiem = (String)formShowParameter.getCustomParam("starttime");
        String consumerTime = getCalTime(startTiem);
        //已耗时{0}。
        setText("consumetimelabe", ResManager.loadKDString("已耗时：{0}。", "GenBizDataProgressPlugin_2",
                "swc-hsas-formplugin", consumerTime));
        // 更新业务进度
        service.updateGenBizDataProcess(percentage, taskId);
        return percentage;
    }

    /**
     * If the start time cannot be parsed, the current time is used, so the elapsed time is
     * measured from now.
     */
    private String getCalTime(String startTime) {
        Date date;
        try {
            date = SWCDateTimeUtils.parseDate(startTime, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            date = new Date();
        }

        return SWCDateTimeUtils.getConsumeTime(date);
    }

    /**
     * A key with no matching control is skipped, so pages without a given label still refresh the
     * others.
     */
    private void setText(String key, String text)  {
        Label control = (Label) this.getControl(key);
        if(control != null) {
            control.setText(text);
        }
    }

}
