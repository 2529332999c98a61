/*
 * Creates and closes calculation records. A new record gets status 1, zero success and failure
 * counts and the current time, and finish later stores the final counts with status 2.
 * CalProcessHandler sums these stored counts for its progress.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算记录（hsas_calrecord）：一次计算或回滚的人数与结果
 */
public class CalRecordHelper {

    /**
     * 新建核算记录
     *
     * @param type 1计算 2回滚
     */
    public static Long createRecord(Long calTaskId, String type, int calCount, String batchNum) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        // The task reference is loaded as a full object from its own entity before it is set.
        record.set("caltask", new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId));
        record.set("type", type);
        record.set("status", "1");
        record.set("batchnum", batchNum);
        record.set("calcount", calCount);
        record.set("successcount", 0);
        record.set("failcount", 0);
        record.set("starttime", new Date());
        // The id generated on save is returned so the caller can pass it to finish later.
        return (Long) helper.saveOne(record);
    }

    /**
     * 记下结果，处理完的记录置为结束
     */
    public static void finish(Long recordId, int successCount, int failCount) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject record = helper.queryOne(recordId);
        // The counts overwrite the stored values rather than adding to them, so callers pass
        // totals.
        record.set("successcount", successCount);
        record.set("failcount", failCount);
        record.set("status", "2");
        helper.updateOne(record);
    }
}
