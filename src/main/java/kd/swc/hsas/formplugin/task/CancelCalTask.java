/*
 * Reports rollback progress for a calculation record as a background task; it does not perform the
 * rollback itself. Once a second it reads the success and failure counts that the SWC_CAL cache
 * holds for calRecordId. It turns their sum into a percentage of cancelCount and feeds that
 * percentage back to the scheduler under taskId. The loop stops when the percentage reaches 100 or
 * three hours after the task began, whichever comes first.
 */
package kd.swc.hsas.formplugin.task;

import java.text.MessageFormat;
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

/**
 * 回滚正在计算的数据
 *
 */
public class CancelCalTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(CancelCalTask.class);
    /*
     * 超时时间
     */
    private static final long overTime = 3 * 60 * 60 * 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0,
                ResManager.loadKDString("任务执行环节，开始执行任务。", "CancelCalTask_0", "swc-hsas-formplugin"), null);
        // calRecordId and cancelCount are read from the task parameters by cast, so they must be
        // passed as Long and Integer. cancelCount must also be non-zero, because it is the divisor
        // in the progress calculation.
        Long calRecordId = (Long) map.get("calRecordId");
        ISWCAppCache iswcAppCache = SWCAppCache.get("SWC_CAL");
        //失败记录数
        int failCount = 0;
        //成功记录数
        int successCount = 0;
        //计算的总数据量
        Integer cancelCount = (Integer) map.get("cancelCount");
        // 获取起始时间（启动任务的时间），单位为毫秒
        long startTime = System.currentTimeMillis();
        do {
            // calRecordId is turned into a String first, so MessageFormat cannot format it as a
            // number with grouping separators, which would change the cache key.
            Map<String, Integer> dataCountMap = (Map<String, Integer>) iswcAppCache.get(
                    MessageFormat.format("tax_record_progress_{0}", String.valueOf(calRecordId)), Map.class);
            int countData = 0;
            if (dataCountMap != null && dataCountMap.size() > 0) {
                successCount =
                        dataCountMap.get("successcount") != null ? dataCountMap.get("successcount") : 0;
                failCount = dataCountMap.get("failcount") != null ? dataCountMap.get("failcount") : 0;
                countData = successCount + failCount;
            }
            // Integer division truncates. With cancelCount 200, successcount 150 and failcount 30,
            // the result is 180 * 100 / 200 = 90. A missing or empty cache entry counts as 0.
            int progress = countData * 100 / cancelCount;
            if (progress >= 100) {
                progress = 100;
                String desc = ResManager.loadKDString("回滚已完成", "CancelCalTask_1", "swc-hsas-formplugin");
                HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, null);
                logger.info(desc);
                break;
            }
            String desc = String.format(Locale.ROOT, ResManager.loadKDString("回滚进度为：%d%%", "CancelCalTask_2", "swc-hsas-formplugin"), progress);
            logger.info(desc);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, null);
            try {
                // 睡眠1秒钟，这个值按实际需求调整
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("休眠失败：{}", e.getMessage());
            }
            long nowTime = System.currentTimeMillis();
            long costTime = nowTime - startTime;
            // On timeout the loop ends silently, with no final progress message.
            if (costTime >= overTime) {
                break;
            }
        } while (true);
    }
}
