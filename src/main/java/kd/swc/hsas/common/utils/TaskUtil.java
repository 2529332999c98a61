/*
 * Creates export task ids and publishes export progress as JSON to an application cache keyed by
 * those ids.
 */
package kd.swc.hsas.common.utils;

import java.util.UUID;
import com.alibaba.fastjson.JSON;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class TaskUtil {
    private static final String EXPORT_TASK_CACHE = "hsas_exporttask_appcache";

    public static String getExportTaskID() {
        // With the dashes removed the id is 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 记录导出进度到应用缓存，供进度页面按导出任务标识读取
     */
    public static void addTaskInfoToCache(CalTableExportProgressInfo progressInfo, int totalCount, double progress,
            int completeCount, String downLoadTaskId) {
        progressInfo.setTotalCount(totalCount);
        progressInfo.setProgress(progress);
        progressInfo.setCompleteCount(completeCount);
        // The progress object is changed in place before it is serialized, so the caller's
        // instance also holds the new counts.
        SWCAppCache.get(EXPORT_TASK_CACHE).put(downLoadTaskId, JSON.toJSONString(progressInfo));
    }
}
