/*
 * Background task that polls the export progress cache once a second and reports percentages to
 * the floating ball. Each pass reads the CalTableExportProgressInfo for downLoadTaskId from the
 * SWC_CALTABLE_{id} cache, turns complete/total into a whole percent and reports it through
 * feedbackProgress. Polling stops when the entry is missing, when progress reaches 100 or when
 * status is 2, which the floating-ball click writes once the task has ended. It also stops after
 * three hours with no change in percent.
 */
package kd.swc.hsas.formplugin.web.cal.floatball.export;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

import org.apache.commons.lang3.ObjectUtils;

public class ExportProgressFloatBallTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ExportProgressFloatBallTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // 从入参中获取下载任务id
        String downLoadTaskId = String.valueOf(map.get("downLoadTaskId"));
        // 百分比进度(用于反馈）
        int preProgress = 0;
        // 进度改变时间记录
        Date preChangeTime = new Date();
        while (true) {
            ISWCAppCache iSWCAppCache =
                SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
            // 缓存编号:progressInfo_{downLoadTaskId}
            String progressInfoKey = MessageFormat.format("progressInfo_{0}", downLoadTaskId);
            CalTableExportProgressInfo progressInfo =
                iSWCAppCache.get(progressInfoKey, CalTableExportProgressInfo.class);

            if (ObjectUtils.isEmpty(progressInfo)) {
                // 进度信息为空，直接退出
                return;
            }

            int status = progressInfo.getStatus();

            // The percent is truncated; for example, complete 45 and total 60 give 0.75 * 100 =
            // 75. Total 0 with complete above 0 gives infinity, which casts to Integer.MAX_VALUE
            // and counts as done, while 0/0 gives NaN, which casts to 0.
            int progress = (int)(Double.parseDouble(String.valueOf(progressInfo.getComplete()))
                / Double.parseDouble(String.valueOf(progressInfo.getTotal())) * 100);
            String desc = "";
            // 进度达到100%，认为进度完成
            if (progress >= 100) {
                // At 100 percent the entry is put back into the cache, where the close callback
                // later reads its url, and the final message is reported before returning.
                desc = ResManager.loadKDString("导出 - 薪资核算列表已完成",
                    "HSASCalTableExportProgressPlugin_4", "swc-hsas-formplugin");
                logger.info(desc);
                // 保留进度信息缓存
                iSWCAppCache.put(progressInfoKey, progressInfo);
                // 反馈进度给前台
                feedbackProgress(progress, desc, null);
                return;
            }
            desc = String.format(Locale.ROOT, ResManager.loadKDString("导出 - 薪资核算列表：%d%%",
                "HSASCalTableExportProgressPlugin_5", "swc-hsas-formplugin"), progress);
            logger.info(desc);
            // 反馈进度给前台，此时 前台可以控制悬浮窗中的进度条
            feedbackProgress(progress, desc, null);

            // Status 2 ends polling after this pass's percent has been reported, even when that
            // percent is below 100.
            if (status == 2) {
                // 状态已是完成，退出
                return;
            }

            // 休眠1秒
            try {
                // An interrupt is only logged; the loop moves on to the staleness check and polls
                // again.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                String errorInfo = ResManager.loadKDString("休眠失败：%s。", "HSASCalTableExportProgressPlugin_6",
                    "swc-hsas-formplugin");
                logger.error(String.format(Locale.ROOT, errorInfo, e.getMessage()));
            }

            // 进度超过3小时未变化则自动退出，避免线程永远不返回
            Date now = new Date();
            // 如果进度发生变化，更新preChangeTime
            if (progress != preProgress) {
                // preChangeTime marks the last pass on which the percent moved; 3 * 60 * 60 * 1000
                // = 10,800,000 ms without movement breaks the loop.
                preProgress = progress;
                preChangeTime = now;
            }

            if (now.getTime() - preChangeTime.getTime() > 3 * 60 * 60 * 1000L) {
                break;
            }
        }
    }
}
