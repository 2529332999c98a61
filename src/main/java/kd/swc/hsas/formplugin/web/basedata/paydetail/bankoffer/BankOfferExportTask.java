/*
 * Reports the progress of a bank offer export to the scheduler, polling the same app-cache entry
 * the progress dialog reads, once per second. The percentage is finish divided by total. The task
 * returns when the entry is gone, when it reaches 100 percent, or when status is 2. It also stops
 * once the percentage has stayed the same for three hours.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 
* 页面描述: 报表导出计算任务
 */
public class BankOfferExportTask extends AbstractTask {
    private static final Log logger =  LogFactory.getLog(BankOfferExportTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String recordId = (String)params.get("recordId");
        int preProgress = 0;
        Date preChangeTime = new Date();
        Date now;
        do {
            // A null entry means the export was given up or its cache was cleared, so the task
            // ends without a final report.
            BankOfferProgressInfo progressInfo = (BankOfferProgressInfo) SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId))
                .get("cache_bankreport_key", BankOfferProgressInfo.class);
            if (progressInfo == null) {
                return;
            }
            int status = progressInfo.getStatus();
            int progress = 0;
            String desc = "";
            Integer total = progressInfo.getTotal();
            Integer finishCount = progressInfo.getFinish();
            // A total of 0 keeps progress at 0 instead of dividing by zero.
            if ( !total.equals(0) ) {
                // Rounding down keeps 199 of 200 at 99 percent, so only a finished export
                // reports 100 percent.
                progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
            }
            if (progress >= 100){
                desc = ResManager.loadKDString("银行报盘导出已完成。", "BankOfferExportTask_0", "swc-hsas-formplugin", new Object[0]);
                feedbackProgress(progress,desc,null);
                logger.info(desc);
                return ;
            }
            // "%d%%" prints the number and a literal percent sign, for example "45%".
            desc = String.format(Locale.ROOT, ResManager.loadKDString("银行报盘导出进度为：%d%%", "BankOfferExportTask_1", "swc-hsas-formplugin", new Object[0]) , progress);
            logger.info(desc);
            feedbackProgress(progress,desc,null);
            // Status 2 ends the task after the current percentage is reported, even below 100.
            if (status == 2) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                logger.error("sleep failed:{}",e1.getMessage());
            }
            now = new Date();
            // The change time moves only when the percentage changes. Because preProgress starts
            // at 0, an export stuck at 0 times out three hours (10800000 ms) after the task
            // starts.
            if(progress != preProgress) {
                preProgress = progress;
                preChangeTime = now;
            }
            // 进度超过三小时未变化时停止
        } while ((now.getTime() - preChangeTime.getTime()) <= 10800000L);
    }
}
