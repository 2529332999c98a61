/*
 * Polls payroll calculation progress once a second from a background task and reports it as the
 * platform task's progress. It stops when progress reaches 100, when a cancel flag is found in the
 * app cache, or after three hours. execute rebuilds a CalPayRollTaskProcessVO from the "params"
 * JSON. Each round it calls filterStopTask on the VO, builds a CalProcessHandler to read the
 * percentage, reports it, then checks the cancel flag. On completion or timeout it removes the
 * "calInfo_<taskId>" cache entry before returning.
 */
package kd.swc.hsas.formplugin.web.guide;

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
import kd.swc.hsas.business.cal.helper.CalProcessHandler;
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 后台任务轮询获取计算进度
 */
public class CalPayRollTaskCalTask extends CommonBizTask {
    private static final Log logger = LogFactory.getLog(CalPayRollTaskCalTask.class);

    /**
     * 3小时超时时间
     */
    private static final long overTime = 3 * 60 * 60 * 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 正式执行任务节点
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0, ResManager.loadKDString("任务执行环节，开始执行任务。", "CalPayRollTaskCalTask_0", "swc-hsas-formplugin", new Object[0]), null);

        CalPayRollTaskProcessVO calPayRollTaskProcessVO = (CalPayRollTaskProcessVO) SerializationUtils.fromJsonString((String) params.get("params"), CalPayRollTaskProcessVO.class);

        // The value is cast straight to Long, so the caller must store a Long under "calRecordId";
        // an Integer or String here throws ClassCastException.
        Long calRecordId = (Long) params.get("calRecordId");

        // The cache name comes from the record id, e.g. 123 gives "SWC_CAL_123"; the cancel flag
        // and the calInfo removal both use this cache.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));

        // The timeout is measured from here as wall-clock time, so handler work and sleeps both
        // count toward the three hours.
        long startTime = System.currentTimeMillis();

        while (true) {

            // 如果核算任务在队列任务中已更改为停止状态,则后续不再进行核算

            CalProcessHandler.filterStopTask(calPayRollTaskProcessVO);

            // A new handler is built every round from the VO as just filtered, using the
            // "saveprogressbarap" key.
            CalProcessHandler calProcessHandler = CalProcessHandler.buildCalProcessHandler("saveprogressbarap", calPayRollTaskProcessVO);
            int progress = calProcessHandler.getCalProcess();

            // 更新任务进度
            if (progress >= 100) {
                progress = 100;
                String desc = ResManager.loadKDString("薪资计算已完成。", "CalPayRollTaskCalTask_1", "swc-hsas-formplugin", new Object[0]);
                HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, null);
                break;
            }

            // The localized pattern must keep one %d and a literal %%; progress 42 yields text
            // ending in "42%".
            String desc = String.format(Locale.ROOT, ResManager.loadKDString("薪资计算进度为：%d%%。", "CalPayRollTaskCalTask_2", "swc-hsas-formplugin", new Object[0]), progress);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, null);

            // The flag is checked after the progress report, e.g. under "isCancel_123"; a null or
            // false value keeps polling.
            Boolean isCancel = appCache.get(String.format(Locale.ROOT, "isCancel_%s", String.valueOf(calRecordId)), Boolean.class);
            if (Boolean.TRUE.equals(isCancel)) {
                String desc1 = ResManager.loadKDString("计算请求已终止。", "CalPayRollTaskCalTask_3", "swc-hsas-formplugin", new Object[0]);
                HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 100, desc1, null);
                // Returning here skips the calInfo removal at the end, so a cancelled run leaves
                // that entry in the cache.
                return;
            }
            // 3小时没出明细，则认为异常退出
            try {
                // One-second polling interval; an interrupt is only logged and the loop carries
                // on.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                logger.error("休眠失败：{}", e.getMessage());
            }

            long nowTime = System.currentTimeMillis();
            long costTime = nowTime - startTime;
            // After 10,800,000 ms the loop ends with no final report, so the task keeps the last
            // percentage it sent.
            if (costTime >= overTime) {
                break;
            }
        }

        // Reached only after completion or timeout, never after the cancel return.
        appCache.remove(String.format(Locale.ROOT, "calInfo_%s", taskId));
    }
}
