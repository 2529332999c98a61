/*
 * Deletes the calculation persons of one payroll task in batches and reports those that could not
 * be removed. Each batch is queried for calculation status: uncalculated persons are deleted and
 * the others produce a message. After each batch the progress entry in the application cache is
 * updated. After all batches the task's person count is refreshed, and the person lock and task
 * operation lock are released even when a step throws.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 删除核算人员：每批5000人，只删除未计算的人员，进度写入应用缓存；完成后释放人员锁与任务锁
 */
public class DeleteCalPersonTask {
    private static final int BATCH_SIZE = 5000;

    /**
     * @return 删除失败的提示
     */
    public List<String> execute(List<Long> calPersonIds, Long calTaskId) {
        List<String> errMsgList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        // The key ties progress to the task id, so any reader with the same id finds the same
        // entry.
        String cacheKey = String.format(Locale.ROOT, "CAL_PERSON_DEL_CACHE_KEY_%s", calTaskId);
        int finish = 0;
        try {
            for (int start = 0; start < calPersonIds.size(); start += BATCH_SIZE) {
                // For example, 12,000 ids give the batches 0–4,999, 5,000–9,999 and 10,000–11,999.
                List<Long> batch = calPersonIds.subList(start, Math.min(start + BATCH_SIZE, calPersonIds.size()));
                List<Long> delIds = new ArrayList<>(batch.size());
                for (DynamicObject person : helper.query("id,name,calstatus", new QFilter[] {new QFilter("id", "in", batch)})) {
                    String calStatus = person.getString("calstatus");
                    // A null or empty status counts as uncalculated, the same as the UNCAL code.
                    if (calStatus == null || calStatus.isEmpty() || CalStateEnum.UNCAL.getCode().equals(calStatus)) {
                        delIds.add(person.getLong("id"));
                    } else {
                        errMsgList.add(ResManager.loadKDString("{0}：已计算的核算人员不能删除。", "DeleteCalPersonTask_0",
                                "swc-hsas-business", person.getString("name")));
                    }
                }
                helper.delete(delIds.toArray());
                // Counts every id in the batch, deleted or not, so finish reaches the list size;
                // in the 12,000 example it reads 5,000, then 10,000, then 12,000. Ids the query
                // does not return get no message.
                finish += batch.size();
                CalPersonOPProgressInfo progressInfo = appCache.get(cacheKey, CalPersonOPProgressInfo.class);
                // Progress is written only when an entry already exists under the key, and the
                // full message list so far is stored each time.
                if (progressInfo != null) {
                    progressInfo.setFinish(finish);
                    progressInfo.setFailList(errMsgList);
                    appCache.put(cacheKey, progressInfo);
                }
            }
            CalPersonListHelper.updatePersonCount(calTaskId);
        } finally {
            // Runs in finally so both locks are freed whether the deletion finished or failed.
            CalPersonHelper.releaseLock(calTaskId);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
        }
        return errMsgList;
    }
}
