/*
 * Mirrors the progress of looking up people who can be added to a payroll task. Once a second it
 * reads a progress object cached under a key built from the payroll task id and feeds its
 * percentage back to the scheduler task. The loop ends in one of three ways: the cache entry is
 * gone, the percentage reaches 100, or more than three hours have passed since the start date
 * stored in the entry. On timeout the entry is also removed.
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
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * @Description 获取可添加核算人员task
 */
public class GetCouldAddPersonTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(GetCouldAddPersonTask.class);

    @Override

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        ISWCAppCache iswcAppCache = SWCAppCache.get("cache_getperson_key_%s");
        CalGetCouldAddPersonProgressInfo cacheMap;
        // This local taskId is the payroll task id from the parameters and is used only to build
        // the cache key. Progress is reported under this.taskId, which is the scheduler task's own
        // id.
        Long taskId = ((Long) map.get("taskId"));
        do {
            cacheMap = (CalGetCouldAddPersonProgressInfo) iswcAppCache
                    .get(String.format(Locale.ROOT, "cache_getperson_key_%s", taskId),
                            CalGetCouldAddPersonProgressInfo.class);
            // A missing entry ends the task with no final message.
            if (cacheMap == null) {
                break;
            }
            int progress = cacheMap.getPercent();
            if (progress >= 100) {
                String desc = ResManager.loadKDString("获取可添加核算人员完成", "GetCouldAddPersonTask_0", "swc-hsas-formplugin");
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, null);
                logger.info(desc);
                break;
            }
            String desc = ResManager
                    .loadKDString("获取可添加核算人员进度：{0}%", "GetCouldAddPersonTask_1", "swc-hsas-formplugin",
                            progress);
            logger.info(desc);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, null);
            try {
                // 睡眠1秒钟，这个值按实际需求调整
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("休眠失败：{}", e.getMessage());
            }
            long nowTime = System.currentTimeMillis();
            // Elapsed time is measured from the entry's start date, not from when this task began.
            // A task that starts late therefore still times out three hours after the lookup
            // itself began.
            long costTime = nowTime - cacheMap.getStartDate().getTime();
            if (costTime > 3 * 60 * 60 * 1000) {
                iswcAppCache.remove(String.format(Locale.ROOT, "cache_getperson_key_%s", taskId));
                break;
            }
        } while (true);
    }

}
