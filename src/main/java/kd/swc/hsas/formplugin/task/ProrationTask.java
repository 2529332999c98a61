/*
 * Reports the progress of a proration run for a calculation task as a background task. Once a
 * second it reads the percentage stored in the SWC_CAL cache under handle_process_ plus calTaskId
 * and feeds it back to the scheduler. When the percentage reaches 100, it removes the cached
 * parameters and task record and returns a result map as custom data. After three hours it stops
 * without a result.
 */
package kd.swc.hsas.formplugin.task;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 执行分段后台任务
 */
public class ProrationTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ProrationTask.class);
    /*
     * 超时时间
     */
    private static final long overTime = 3 * 60 * 60 * 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("任务执行环节，开始执行任务。", "ProrationTask_0", "swc-hsas-formplugin"), null);
        // calTaskId must be passed as a Long; it selects the cache entries read and cleared below.
        Long calTaskId = (Long) map.get("calTaskId");
        Integer calCount = (Integer) map.get("calCount");

        ISWCAppCache iswcAppCache = SWCAppCache.get("SWC_CAL");
        //失败记录数
        int failCount = 0;
        //成功记录数
        int successCount = 0;
        // 获取起始时间（启动任务的时间），单位为毫秒
        long startTime = System.currentTimeMillis();
        while (true) {
            Map<String, Object> handleMap = (Map<String, Object>) iswcAppCache
                    .get(MessageFormat.format("handle_process_{0}", String.valueOf(calTaskId)), Map.class);
            int progress = 0;
            // A missing entry or a missing process value counts as 0%, so the loop keeps polling
            // until the entry appears or time runs out.
            if (handleMap != null && handleMap.get("process") != null) {
                progress = (Integer) handleMap.get("process");
            }
            if (progress >= 100) {
                progress = 100;
                String desc = ResManager.loadKDString("分段已完成", "ProrationTask_1", "swc-hsas-formplugin");
                feedbackProgress(progress, desc, null);
                logger.info(desc);
                //清空缓存信息
                iswcAppCache.remove(MessageFormat.format("handle_param_{0}", taskId));
                iswcAppCache.remove(MessageFormat.format("prorationtaskRecord_{0}", String.valueOf(calTaskId)));
                //获取结果
                Map<String, Object> resMap = new HashMap<>(3);
                resMap.put("success", Boolean.TRUE);
                resMap.put("successCount", successCount);
                resMap.put("failCount", failCount);
                //返回结果
                feedbackCustomdata(resMap);
                break;
            }
            String desc = String.format(Locale.ROOT,
                    ResManager.loadKDString("分段进度为：%d%%", "ProrationTask_2", "swc-hsas-formplugin"), progress);
            logger.info(desc);
            feedbackProgress(progress, desc, null);
            try {
                // 睡眠1秒钟，这个值按实际需求调整
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("休眠失败：{}", e.getMessage());
            }
            // 判断是否超过任务执行超时时间
            if (System.currentTimeMillis() - startTime >= overTime) {
                break;
            }
        }


    }
}
