// Stand-in for the payroll calculation application's import-task service (hscs IImportTaskService): checks, writes and unwrites the staging rows (hsas_temporarydata) of a migration task, records failures and closes the verify record.
package kd.swc.hscs.mservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class ImportTaskService {

    /** Rows pre-dealt or failed (1, 2) pass the check (3) when their salary file exists, else fail (2) with a detail. */
    public static void hisDataCheck(Long verifyId, Long taskId, String writeTaskType) {
        int success = 0;
        int fail = 0;
        for (DynamicObject data : rows(taskId, new QFilter("datastatus", "in", new String[] {"1", "2"}))) {
            String fileNumber = data.getString("salaryfilenumber");
            boolean found = fileNumber != null && !Store.query("hsas_salaryfile", new QFilter[] {new QFilter("number", "=", fileNumber)}, null).isEmpty();
            data.set("datastatus", found ? "3" : "2");
            Store.save("hsas_temporarydata", data);
            if (found) {
                success++;
            } else {
                fail++;
                DynamicObject detail = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("hsas_verifydetail"));
                detail.set("verifyrecord", Store.get("hsas_verifyrecord", verifyId));
                detail.set("temporarydata", data.getPkValue());
                detail.set("name", data.getString("name"));
                detail.set("salaryfilenumber", fileNumber);
                detail.set("caltaskname", data.getString("caltaskname"));
                detail.set("failtype", "1");
                detail.set("errorelement", "salaryfile");
                detail.set("failmsg", MessageFormat.format("薪资档案 {0} 不存在", fileNumber));
                Store.save("hsas_verifydetail", detail);
            }
        }
        finish(verifyId, taskId, success, fail, null);
    }

    /** Audited rows (4) are written (5). */
    public static void writeIn(Long taskId, Long verifyId) {
        int success = 0;
        for (DynamicObject data : rows(taskId, new QFilter("datastatus", "=", "4"))) {
            data.set("datastatus", "5");
            Store.save("hsas_temporarydata", data);
            success++;
        }
        ISWCAppCache cache = SWCAppCache.get(MessageFormat.format("dataWriteIn_progress_{0}", taskId));
        cache.put("successCount", success);
        finish(verifyId, taskId, success, 0, null);
    }

    /** The rows cached for the verify record (by calc task and batch) go back from written (5) to audited (4). */
    public static void unWriteIn(Long taskId, Long verifyId) {
        ISWCAppCache cache = SWCAppCache.get(MessageFormat.format("dataUnWriteIn_progress_{0}", taskId));
        List<Long> ids = new ArrayList<>();
        for (Long calTaskId : JSON.parseArray(cache.get(MessageFormat.format("unwrite_param_caltask_{0}", String.valueOf(verifyId)), String.class), Long.class)) {
            String batches = cache.get(MessageFormat.format("unwrite_param_temporary_batch_{0}_{1}", String.valueOf(verifyId), String.valueOf(calTaskId)), String.class);
            for (Integer batch : JSON.parseArray(batches, Integer.class)) {
                ids.addAll(JSON.parseArray(cache.get(MessageFormat.format("unwrite_param_temporaryid_{0}_{1}", String.valueOf(verifyId), String.valueOf(batch)), String.class), Long.class));
            }
        }
        int success = 0;
        for (DynamicObject data : rows(taskId, new QFilter("id", "in", ids).and(new QFilter("datastatus", "=", "5")))) {
            data.set("datastatus", "4");
            Store.save("hsas_temporarydata", data);
            success++;
        }
        cache.put("successCount", success);
        finish(verifyId, taskId, success, 0, cache.get("preTaskStatus", String.class));
    }

    private static List<DynamicObject> rows(Long taskId, QFilter filter) {
        return Store.query("hsas_temporarydata", new QFilter[] {new QFilter("importtask.id", "=", taskId), filter}, "id");
    }

    /** Closes the verify record with its counts and sets the task status (given, else 1, or 2 when every row is written). */
    private static void finish(Long verifyId, Long taskId, int success, int fail, String taskStatus) {
        DynamicObject record = Store.get("hsas_verifyrecord", verifyId);
        record.set("sucesscount", success);
        record.set("failcount", fail);
        record.set("status", "2");
        record.set("endtime", new Date());
        Store.save("hsas_verifyrecord", record);
        DynamicObject task = Store.get("hsas_importtask", taskId);
        if (taskStatus == null) {
            List<DynamicObject> all = rows(taskId, new QFilter("1", "=", 1));
            taskStatus = !all.isEmpty() && rows(taskId, new QFilter("datastatus", "=", "5")).size() == all.size() ? "2" : "1";
        }
        task.set("taskstatus", taskStatus);
        Store.save("hsas_importtask", task);
    }
}
