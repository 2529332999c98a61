/*
 * Tracks the progress of a batch operation over payroll tasks in the application cache
 * SWC_PAYROLL_TASK. Workers call update to add their success and failure counts to the entry keyed
 * by "process", the trace id and the task id. get later sums those entries across all tasks of a
 * context and relates them to the tasks' person counts. open shows the progress form, with the
 * context passed as a custom parameter.
 */
package kd.swc.hsas.business.cal.service.calperson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 默认进度处理：各核算任务的成功数、失败数按追踪号记在应用缓存中，进度看板与结果页面读取
 */
public class DefaultProcessHandler implements ProcessHandler {

    private static final String CACHE = "SWC_PAYROLL_TASK";

    /**
     * 一个核算任务的成功数、失败数：应用缓存 SWC_PAYROLL_TASK 中 "process" + 追踪号 + 任务id
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Integer> counts(String traceId, Long calPayRollTaskId) {
        // A missing entry yields fresh zero counts, which are not stored until update puts them
        // back.
        Map<String, Integer> map = SWCAppCache.get(CACHE).get("process" + traceId + calPayRollTaskId, HashMap.class);
        if (map == null) {
            map = new HashMap<>(2);
            map.put("successCount", 0);
            map.put("failCount", 0);
        }
        return map;
    }

    @Override
    public synchronized void update(int successCount, int failCount, String traceId, Long calPayRollTaskId) {
        Map<String, Integer> map = counts(traceId, calPayRollTaskId);
        map.put("successCount", map.get("successCount") + successCount);
        map.put("failCount", map.get("failCount") + failCount);
        SWCAppCache.get(CACHE).put("process" + traceId + calPayRollTaskId, map);
    }

    @Override
    public void open(IFormView view, String caption, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_payrolltaskprocess");
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack((CloseCallBack) params.get("closeCallBack"));
        parameter.setCustomParam("calPayRollTaskContext", params.get("calPayRollTaskContext"));
        view.showForm(parameter);
    }

    /**
     * 汇总一次批量操作的进度
     *
     * @return progress（百分比）、sumSuccessCount、sumFailCount、sumCount
     */
    public static Map<String, Object> get(CalPayRollTaskContext calPayRollTaskContext) {
        int sumSuccessCount = 0;
        int sumFailCount = 0;
        int sumCount = 0;
        Map<Long, CalPayRollTask> tasks = new HashMap<>(16);
        // Keying by task id counts a task listed as both valid and invalid only once, keeping the
        // invalid entry.
        calPayRollTaskContext.getValidDatas().forEach(task -> tasks.put(task.getCalPayRollTaskId(), task));
        calPayRollTaskContext.getInvalidDatas().forEach(task -> tasks.put(task.getCalPayRollTaskId(), task));
        for (CalPayRollTask task : tasks.values()) {
            Map<String, Integer> map = counts(calPayRollTaskContext.getTraceId(), task.getCalPayRollTaskId());
            sumSuccessCount += map.get("successCount");
            sumFailCount += map.get("failCount");
            // The denominator is each task's stored person count, not a value from the cache.
            sumCount += task.getCountCalPersons();
        }
        // Example: 3 successes, 1 failure and 8 persons give 400 / 8 = 50.00, truncated to two
        // decimals. With no persons, progress is 100. The long multiplication keeps the product
        // from overflowing an int.
        BigDecimal progress = sumCount == 0 ? BigDecimal.valueOf(100)
                : BigDecimal.valueOf((sumSuccessCount + sumFailCount) * 100L).divide(BigDecimal.valueOf(sumCount), 2, RoundingMode.DOWN);
        Map<String, Object> result = new HashMap<>(4);
        result.put("progress", progress);
        result.put("sumSuccessCount", sumSuccessCount);
        result.put("sumFailCount", sumFailCount);
        result.put("sumCount", sumCount);
        return result;
    }
}
