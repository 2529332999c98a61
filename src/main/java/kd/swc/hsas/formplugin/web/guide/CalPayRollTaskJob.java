/*
 * Background job that watches the progress of a payroll calculation-person operation and reports
 * it to the HR background task framework. It rebuilds the operation context from JSON and then
 * polls DefaultProcessHandler every half second. Each percentage it reads is passed on as task
 * progress, until the value reaches 100 or three hours have passed since the start. When the loop
 * ends, it feeds back custom data marked as successful.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalPayRollTaskJob extends CommonBizTask {
    private static final Log log = LogFactory.getLog(CalPayRollTaskJob.class);
    /*
     * 超时时间
     */
    private static final long overTime = 3 * 60 * 60 * 1000;

    /**
     * Runs on the background thread. The params must contain the serialized context under
     * "calPayRollTaskContext".
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Reports 0% before the first poll so the progress bar shows the task as started.
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId,0,ResManager.loadKDString("任务执行环节，开始执行任务。", "CalPayRollTaskJob_2", "swc-hsas-formplugin", new Object[0]), null);
        CalPayRollTaskContext calPayRollTaskContext = (CalPayRollTaskContext)SerializationUtils.fromJsonString((String) params.get("calPayRollTaskContext"),
            CalPayRollTaskContext.class);
        CalPersonOperationEnum operationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        // Start time used for the three-hour limit held in overTime.
        long startTime = System.currentTimeMillis();
        try {
            // Polling loop: each pass reads the current progress, reports it, sleeps, and then
            // checks the time limit.
            while (true) {
                // 查询处理进度
                Map<String, Object> result = DefaultProcessHandler.get(calPayRollTaskContext);
                // The handler returns progress as a BigDecimal; intValue drops the fraction, so
                // 99.9 becomes 99 and the loop goes on.
                BigDecimal progressBD = (BigDecimal)result.get("progress");
                int progress = progressBD.intValue();
                // At 100 or above, the "completed" text is reported with the actual value and
                // polling ends.
                if (progress >= 100) {
                    String finished = ResManager.loadKDString("已完成", "CalPayRollTaskJob_0", "swc-hsas-formplugin", new Object[0]);
                    HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId,progress,operationEnum.getOperationName() + finished, null);
                    break;
                }
                // The resource text is a format pattern with %d and an escaped percent sign, so a
                // progress of 45 becomes "45%" after the operation name.
                String resProgressStr = ResManager.loadKDString("进度为：%d%%", "CalPayRollTaskJob_1", "swc-hsas-formplugin", new Object[0]);
                String progressStr = String.format(Locale.ROOT, resProgressStr, progress);
                HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId,progress,operationEnum.getOperationName() + progressStr, null);
                // 任务被终止时停止执行
                if (isStop()) {
                    // Called when the framework reports that the task has been terminated.
                    stop();
                }
                // A 500 ms pause between polls, which is about 21,600 polls over the three-hour
                // limit.
                Thread.sleep(500L);
                // 判断是否超过任务执行超时时间
                if (System.currentTimeMillis() - startTime >= overTime) {
                    // overTime is 3 × 60 × 60 × 1000 = 10,800,000 ms; once it has elapsed, the
                    // loop stops even if progress is below 100.
                    break;
                }
            }
        } catch (InterruptedException e) {
            // If the sleep is interrupted, the exception is logged and execution falls through to
            // the result feedback.
            log.error(e);
        }

        // 反馈任务执行结果
        Map<String,Object> data =new HashMap<>();
        // Reached after every way out of the loop, whether by completion, timeout or interrupt,
        // and the same success flag is sent each time.
        data.put("success","true");
        feedbackCustomdata(data);
    }


}
