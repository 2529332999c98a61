/*
 * Background task that tracks a person-refresh job. Each second it polls the job's progress entry
 * in the "cachekey_hsas_calperson_refresh" cache and passes the percentage to the task framework.
 * Once the job reports 100 percent or status 2, it updates the calculation task's person count and
 * then its payroll task status through the helpers. A missing cache entry or an interrupted sleep
 * ends the task without those updates.
 */
package kd.swc.hsas.formplugin.task;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 实时更新人员的BallTask
 */
public class CalDoRefreshBallTask extends CommonBizTask {

    private final static Log logger = LogFactory.getLog(CalDoRefreshBallTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");

        // Also keys the cache entry, matching the click handler that reads the same entry.
        Long calTaskId = (Long) params.get("calTaskId");

        // Leaving through the status-2 or 100 percent break runs the person-count and task-status
        // updates below; the return for a missing entry skips them.
        while (true) {
            CalPersonAddProgressInfo progressInfo = appCache
                    .get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
            if (progressInfo == null) {
                return;
            }
            int finishCount = progressInfo.getFinish();
            int totalCount = progressInfo.getTotal();
            int percent = 0;
            // The ratio is rounded down to two decimals: 7 finished of 8 gives 0.87, reported as
            // 87. A total of zero or less stays at 0.
            if (totalCount > 0) {
                percent = (new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(totalCount)), 2, BigDecimal.ROUND_DOWN)
                        .multiply(new BigDecimal("100"))).intValue();
            }

            // Reported before the exit checks, so the final percentage is delivered even on the
            // pass that ends the loop.
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, percent, "", null);
            if (percent >= 100) {
                break;
            }

            int status = progressInfo.getStatus();
            if (status == 2) {
                break;
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                logger.error("calperson getrefreshlist balltask error{}", e.getMessage());
                // Restores the interrupt flag and returns, skipping the person-count and status
                // updates.
                Thread.currentThread().interrupt();
                return;
            }
        }
        //更新人员数量
        CalPersonListHelper.updatePersonCount(calTaskId);

        // Runs only after the person count has been updated.
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
    }

}
