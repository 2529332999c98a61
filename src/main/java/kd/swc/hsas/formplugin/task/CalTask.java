/*
 * Background task that tracks the save phase of a payroll calculation record and reports it to the
 * task framework. Each second it reads success, failure and pre-calculation-only counts from a
 * progress map in a per-record cache. It divides their sum by the expected calCount to get the
 * percentage. The loop ends at 100 percent, on a cancel flag in the per-record "SWC_CAL_" cache,
 * or after three hours of run time. Except on cancel, it then removes the task's link parameters
 * and task record from that cache.
 */
package kd.swc.hsas.formplugin.task;

import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalTask extends CommonBizTask {
    /**
     * Key for the task record entry, filled with the calculation record id.
     */
    private static final String TASK_RECORD = "task_record_%s";
    /**
     * Key for the link parameters, filled with the scheduler task id; CalTaskClick reads the same
     * key to reopen the progress form.
     */
    private static final String CAL_INFO = "calInfo_%s";
    private static final Log logger = LogFactory.getLog(CalTask.class);
    /**
     * Three hours in milliseconds, 10,800,000, measured from the start of execute rather than from
     * the last change.
     */
    private static final long overTime = 1000 * 60 * 60 * 3L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 任务执行环节
        // 初始化进度
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0,
            ResManager.loadKDString("任务执行环节，开始执行任务。", "CalTask_0", "swc-hsas-formplugin", new Object[0]), null);
        Long calRecordId = (Long)map.get("calRecordId");
        // calCount is the divisor of the percentage below.
        Integer calCount = (Integer)map.get("calCount");
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        // 循环查询核算进度，记录在前端交互缓存中
        int failCount = 0;
        int successCount = 0;
        int onlyPreCalCount = 0;
        long startTime = System.currentTimeMillis();
        // The progress counts live in a separate cache from the cancel flag and link parameters.
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
        while (true) {
            // 获取缓存中的进度数据
            Map<String, Integer> saveProgressCache =
                calProgressAppCache.get(String.format(Locale.ROOT, "calrecord_progress_%s", calRecordId), Map.class);
            int count = 0;
            // A missing or empty map leaves count at 0, so 0 is reported; each missing key also
            // counts as 0.
            if (saveProgressCache != null && saveProgressCache.size() > 0) {
                successCount = saveProgressCache.get("sucesscount") == null ? 0 : saveProgressCache.get("sucesscount");
                failCount = saveProgressCache.get("failcount") == null ? 0 : saveProgressCache.get("failcount");
                onlyPreCalCount =
                    saveProgressCache.get("onlyPreCalCount") == null ? 0 : saveProgressCache.get("onlyPreCalCount");
                count = successCount + failCount + onlyPreCalCount;
            }
            // Integer division truncates: 37 done of 120 gives 3700 / 120 = 30.
            int progress = count * 100 / calCount;
            // 达到100时写入完成进度并结束
            if (progress >= 100) {
                // Counts above calCount are reported as 100.
                progress = 100;
                String desc =
                    ResManager.loadKDString("保存任务已完成", "CalTask_1", "swc-hsas-formplugin", new Object[0]);
                HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, null);
                logger.info(desc);
                break;
            }
            String desc =
                String.format(Locale.ROOT, ResManager.loadKDString("保存进度为：%d%%", "CalTask_2", "swc-hsas-formplugin", new Object[0]),
                    progress);
            logger.info(desc);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, null);
            Boolean isCancel = appCache.get(String.format(Locale.ROOT, "isCancel_%s", String.valueOf(calRecordId)), Boolean.class);
            // Cancelling reports 100 with a terminated message and returns before the cleanup at
            // the end, leaving both cache entries in place.
            if (Boolean.TRUE.equals(isCancel)) {
                String desc1 = ResManager.loadKDString("计算请求已终止。", "CalPayRollTaskCalTask_3", "swc-hsas-formplugin", new Object[0]);
                HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 100, desc1, null);
                return;
            }
            // 间隔1秒钟
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("休眠失败：{}", e.getMessage());
            }
            long nowTime = System.currentTimeMillis();
            long costTime = nowTime - startTime;
            // 判断是否超过保存任务执行超时时间
            if (costTime >= overTime) {
                break;
            }

        }
        // 清除任务的缓存
        appCache.remove(String.format(Locale.ROOT, CAL_INFO, taskId));
        appCache.remove(String.format(Locale.ROOT, TASK_RECORD, calRecordId));

    }
}
