/*
 * Polls a calculation task's refresh-list progress entry once a second and passes its stored
 * percentage, unchanged, to the task framework. A missing entry makes it return. Status 2 makes it
 * break out, and only that path reaches the end-date step.
 */
package kd.swc.hsas.formplugin.task;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 实时更新人员列表的BallTask
 */
public class CalGetRefreshListBallTask extends CommonBizTask {

    private final static Log logger = LogFactory.getLog(CalGetRefreshListBallTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");

        Long calTaskId = (Long) params.get("calTaskId");
        // Declared outside the loop so the last entry read is still available after the break.
        CalPersonRefreshProgressInfo progressInfo;
        while (true) {
            progressInfo = appCache
                    .get(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId), CalPersonRefreshProgressInfo.class);
            if (progressInfo == null) {
                return;
            }

            // The percentage is taken as stored; nothing is computed here.
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progressInfo.getProgress(), "", null);

            if (progressInfo.getStatus() == 2) {
                break;
            }

            try {
                // If interrupted, the error is logged and polling continues.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("calperson getrefreshlist balltask error", e);
            }
        }

        // After the break this is the entry whose status was 2.
        progressInfo.setEndDate(new Date());

    }

}
