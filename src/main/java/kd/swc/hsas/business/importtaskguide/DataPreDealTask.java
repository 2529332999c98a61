/*
 * Preprocesses one batch of staging rows (hsas_temporarydata) on a worker thread. Each row's
 * payroll group name is looked up by exact name in hsas_payrollgrp, and the row is stamped with a
 * status, the employee group, the write task type and the modifier. Rows with no match also get a
 * verify-detail record. finish then adds the batch's success and failure counts to the shared
 * verify record, holding a class-wide lock. The batch that brings the processed count up to the
 * total closes the record and starts the import-task status recalculation.
 */
package kd.swc.hsas.business.importtaskguide;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 中间表数据预处理(一批)：已导入(0)的数据匹配核算组，匹配上为已预处理(1)并补员工组，否则预处理失败(2)并记失败明细；
 * 成功/失败数累计到校验记录上，全部处理完时结束校验记录并重算任务状态
 */
public class DataPreDealTask implements Runnable {
    private static final Log logger = LogFactory.getLog(DataPreDealTask.class);

    private final List<Long> ids;
    private final Long creatorId;
    private final RequestContext ctx;
    private final Long importTaskId;
    private final Long verifyRecordId;
    private final String writeTaskType;
    private final String empGroupName;

    public DataPreDealTask(List<Long> ids, Long creatorId, RequestContext ctx, Long importTaskId, Long verifyRecordId,
        String writeTaskType, String empGroupName) {
        this.ids = ids;
        this.creatorId = creatorId;
        this.ctx = ctx;
        this.importTaskId = importTaskId;
        this.verifyRecordId = verifyRecordId;
        this.writeTaskType = writeTaskType;
        this.empGroupName = empGroupName;
    }

    @Override
    public void run() {
        // Installs a copy of the submitting request's context on this thread before any data
        // access, because the helpers here and ImportTaskUtils read the current context.
        RequestContext.copyAndSet(ctx);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        SWCDataServiceHelper groupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        int success = 0;
        int fail = 0;
        for (DynamicObject data : helper.query(
            "id,payrollgroup,datastatus,empgroupname,writetasktype,modifier,caltaskname,salaryfilenumber,name",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            String groupName = data.getString("payrollgroup");
            // A null group name counts as not found without running a query.
            boolean found = groupName != null && groupHelper.isExists(new QFilter[] {new QFilter("name", "=", groupName)});
            // The status is written whatever the row's previous status was, so each queried row
            // ends up 1 or 2.
            data.set("datastatus", found ? "1" : "2");
            data.set("empgroupname", empGroupName);
            data.set("writetasktype", writeTaskType);
            data.set("modifier", creatorId);
            // Each row is saved on its own before its failure detail. If an exception is thrown
            // partway, earlier rows stay updated and finish is not reached for this batch.
            helper.updateOne(data);
            if (found) {
                success++;
            } else {
                fail++;
                saveFailDetail(data, groupName);
            }
        }
        finish(success, fail);
    }

    /**
     * Ties the detail to both the verify record and the staging row. It copies the identifying
     * columns queried in run, so the failure can be shown without rereading the staging row. The
     * message embeds the group name, which prints as null when the column was empty.
     */
    private void saveFailDetail(DynamicObject data, String groupName) {
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_verifydetail");
        DynamicObject detail = detailHelper.generateEmptyDynamicObject();
        detail.set("verifyrecord", verifyRecordId);
        detail.set("temporarydata", data.getPkValue());
        detail.set("caltaskname", data.getString("caltaskname"));
        detail.set("salaryfilenumber", data.getString("salaryfilenumber"));
        detail.set("name", data.getString("name"));
        detail.set("failtype", "1");
        detail.set("errorelement", "payrollgroup");
        detail.set("failmsg", String.format(Locale.ROOT, "%s 不存在", groupName));
        detailHelper.saveOne(detail);
    }

    private void finish(int success, int fail) {
        // Locking on the class object serializes the read-add-write of the counters across every
        // batch running in this JVM. Without it, two batches could read the same counts and one
        // increment would be lost.
        synchronized (DataPreDealTask.class) {
            SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_verifyrecord");
            DynamicObject record = recordHelper.queryOne(verifyRecordId);
            int succCount = record.getInt("sucesscount") + success;
            int failCount = record.getInt("failcount") + fail;
            record.set("sucesscount", succCount);
            record.set("failcount", failCount);
            // Example: totalcount 100, stored counts 60 and 30, and this batch has 7 successes and
            // 3 failures. Then 67 + 33 = 100, so the record is closed. Using >= also closes it if
            // the counts overshoot the total.
            boolean done = succCount + failCount >= record.getInt("totalcount");
            if (done) {
                record.set("status", "2");
                record.set("endtime", new Date());
            }
            recordHelper.updateOne(record);
            // The background task id is read from the app cache under a key built from the verify
            // record id. When nothing is stored there, the progress feedback below is skipped.
            String bgTaskId = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId)).get("bgTaskId", String.class);
            // Integer percent of processed rows, for example 45 of 200 gives 22. A zero total
            // reports 100 instead of dividing by zero.
            int percent = record.getInt("totalcount") == 0 ? 100 : (succCount + failCount) * 100 / record.getInt("totalcount");
            if (bgTaskId != null) {
                HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percent, null, null);
            }
            if (done) {
                // Runs inside the lock and after the record update, so only the batch that
                // completed the record recalculates the task status.
                ImportTaskUtils.updateImportTaskStatus(importTaskId);
                logger.info("DataPreDealTask finished " + verifyRecordId);
            }
        }
    }
}
