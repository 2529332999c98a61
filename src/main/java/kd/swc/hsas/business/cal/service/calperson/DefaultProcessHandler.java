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
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 默认进度处理：各核算任务的成功数、失败数按追踪号记在应用缓存中，进度看板 hsas_payrolltaskprocess 读取
 */
public class DefaultProcessHandler implements ProcessHandler {

    private static ISWCAppCache cache(String traceId) {
        return SWCAppCache.get("SWC_PAYROLL_TASK_PROCESS_" + traceId);
    }

    @Override
    public synchronized void update(int successCount, int failCount, String traceId, Long calPayRollTaskId) {
        ISWCAppCache cache = cache(traceId);
        Integer success = cache.get(calPayRollTaskId + "_success", Integer.class);
        Integer fail = cache.get(calPayRollTaskId + "_fail", Integer.class);
        cache.put(calPayRollTaskId + "_success", (success == null ? 0 : success) + successCount);
        cache.put(calPayRollTaskId + "_fail", (fail == null ? 0 : fail) + failCount);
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
        ISWCAppCache cache = cache(calPayRollTaskContext.getTraceId());
        int sumSuccessCount = 0;
        int sumFailCount = 0;
        int sumCount = 0;
        Map<Long, CalPayRollTask> tasks = new HashMap<>(16);
        calPayRollTaskContext.getValidDatas().forEach(task -> tasks.put(task.getCalPayRollTaskId(), task));
        calPayRollTaskContext.getInvalidDatas().forEach(task -> tasks.put(task.getCalPayRollTaskId(), task));
        for (CalPayRollTask task : tasks.values()) {
            Integer success = cache.get(task.getCalPayRollTaskId() + "_success", Integer.class);
            Integer fail = cache.get(task.getCalPayRollTaskId() + "_fail", Integer.class);
            sumSuccessCount += success == null ? 0 : success;
            sumFailCount += fail == null ? 0 : fail;
            sumCount += task.getCountCalPersons();
        }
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
