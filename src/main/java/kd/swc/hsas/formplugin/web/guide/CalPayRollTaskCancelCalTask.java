/*
 * Background task that polls rollback progress once a second and reports it as the platform task's
 * progress. It ends after reporting 100, or after three hours without reaching it. Each round it
 * rebuilds a rollback CalProcessHandler from the VO deserialized once from the "params" JSON
 * string. It uses no cancel flag and no app cache.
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

/**
 * 计算回滚后台任务，轮询回滚进度
 */
public class CalPayRollTaskCancelCalTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(CalPayRollTaskCancelCalTask.class);

    /**
     * 3小时超时时间
     */
    private static final long overTime = 3 * 60 * 60 * 1000;


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 正式执行任务节点
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0, ResManager.loadKDString("任务执行环节，开始执行任务。", "CalTask_0", "swc-hsas-formplugin", new Object[0]), null);

        CalPayRollTaskProcessVO calPayRollTaskProcessVO = (CalPayRollTaskProcessVO) SerializationUtils.fromJsonString((String) params.get("params"), CalPayRollTaskProcessVO.class);

        long startTime = System.currentTimeMillis();

        while (true) {

            // A new handler is built every round, so each progress read comes from a fresh handler
            // rather than a cached value.
            CalProcessHandler calProcessHandler = CalProcessHandler.buildCancelCalProcessHandler(calPayRollTaskProcessVO);

            int progress = calProcessHandler.getCalProcess();
            // 更新任务进度
            if (progress >= 100) {
                progress = 100;
                String desc = ResManager.loadKDString("回滚计算已完成。", "CalPayRollTaskCancelCalTask_1", "swc-hsas-formplugin", new Object[0]);
                HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, null);
                return;
            }

            // Progress 64 gives text ending in "64%"; the localized pattern must keep one %d and
            // the %% escape.
            String desc = String.format(Locale.ROOT, ResManager.loadKDString("计算回滚进度为：%d%%", "CalPayRollTaskCancelCalTask_0", "swc-hsas-formplugin", new Object[0]), progress);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, null);

            // 3小时没出回滚结果，则认为异常退出
            try {
                // An interrupt is only logged, and polling continues until completion or timeout.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("休眠失败：{}", e.getMessage());
            }

            long nowTime = System.currentTimeMillis();
            long costTime = nowTime - startTime;
            // Once 10,800,000 ms have passed the loop ends with no final report, leaving the last
            // percentage sent.
            if (costTime >= overTime) {
                break;
            }
        }
    }
}
