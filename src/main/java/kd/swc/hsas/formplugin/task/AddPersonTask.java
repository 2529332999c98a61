/*
 * Polls a person-adding job's progress entry once a second and passes its percentage to the
 * background task framework. The entry is read from the "hsas" application cache under a key built
 * from the taskId parameter. Polling stops when the entry is missing, when the percentage reaches
 * 100, or when status is 2. It also stops, removing the entry, once the percentage has stayed the
 * same for over three hours.
 */
package kd.swc.hsas.formplugin.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class AddPersonTask extends CommonBizTask {

	private final static Log logger = LogFactory.getLog(AddPersonTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		// This value only builds the cache key; progress is reported against the task's own taskId
		// field.
		Long taskId = (Long) params.get("taskId");
		int preProgress = 0;
		// These record when the percentage last moved, so the three-hour stall timer restarts on
		// every change.
		Date preChangeTime = new Date();
		while (true) {
			CalPersonAddProgressInfo progressInfo = SWCAppCache.get("hsas")
					.get(String.format(Locale.ROOT, "cache_addperson_key_%s", taskId), CalPersonAddProgressInfo.class);
			if (progressInfo == null) {
				break;
			}
			int status = progressInfo.getStatus();
			int progress = 0;
			Integer total = progressInfo.getTotal();
			Integer finishCount = progressInfo.getFinish();

			// A total of zero leaves progress at 0 rather than dividing by zero.
			if (!total.equals(0)) {
				// Ratio is rounded down to two decimals before scaling, so 199 of 200 gives
				// 0.99 and reports 99; 1 of 3 gives 0.33, reported as 33.
				progress = (new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
						.multiply(new BigDecimal("100"))).intValue();
			}
			if (progress >= 100) {
				HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, "", null);
				break;
			}
			HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, "", null);
			// Status 2 ends polling after the current percentage has been reported, so the last
			// value shown can be below 100.
			if (status == 2) {
				break;
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				logger.error("休眠失败：{}", e.getMessage());
			}

			Date now = new Date();
			if (progress != preProgress) {
				preProgress = progress;
				preChangeTime = now;
			}
			// 进度超过3小时无变化时清理缓存并结束
			if ((now.getTime() - preChangeTime.getTime()) > (1000 * 60 * 60 * 3L)) {
				SWCAppCache.get("hsas")
						.remove(String.format(Locale.ROOT, "cache_addperson_key_%s", taskId));
				break;
			}
		}

	}

}
