/*
 * Runs one batch of a revocation of generated business data on a worker thread. Persons marked
 * generated ("2") go back to not generated ("1") with the date cleared. Others add a message with
 * their file number. The non-recurring business data of the whole batch with data source "2" is
 * deleted. The batch's counts are added to the shared revocation progress, and the latch is
 * counted down last.
 */
package kd.swc.hsas.business.genbizdata;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 撤回一批核算人员已生成的业务数据，完成后计数减一
 */
public class DelGenBizDataTask implements Runnable {
    private final List<Long> calPersonIds;
    private final Long calTaskId;
    private final RequestContext ctx;
    /**
     * Shared with the thread that started the batches; each task counts it down once.
     */
    private final CountDownLatch countDownLatch;

    public DelGenBizDataTask(List<Long> calPersonIds, Long calTaskId, RequestContext ctx, CountDownLatch countDownLatch) {
        this.calPersonIds = calPersonIds;
        this.calTaskId = calTaskId;
        this.ctx = ctx;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public void run() {
        try {
            // The worker thread has no request context of its own, so a copy of the caller's
            // context is installed before any data access.
            RequestContext.copyAndSet(ctx);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            DynamicObject[] persons = helper.query(calPersonIds.toArray());
            List<String> errMsgList = new ArrayList<>(10);
            int success = 0;
            for (DynamicObject person : persons) {
                // Status "2" is the generated state that GenBizDataService.genBizData sets. Any
                // other status counts as a failure for this batch.
                if ("2".equals(person.getString("bizdatagenstatus"))) {
                    person.set("bizdatagenstatus", "1");
                    person.set("bizdatagendate", null);
                    success++;
                } else {
                    errMsgList.add(ResManager.loadKDString("{0}：业务数据未生成，无需撤回。", "DelGenBizDataTask_0",
                            "swc-hsas-business", person.getString("filenumber")));
                }
            }
            // All loaded persons are saved, including those whose status did not change.
            helper.update(persons);
            // 撤回：删除由这些人员生成的业务数据
            new SWCDataServiceHelper("hsas_nonrecurbizdata").deleteByFilter(new QFilter[] {
                new QFilter("calpersonid", "in", calPersonIds).and(new QFilter("datasources", "=", "2"))});
            GenBizDataService service = new GenBizDataService();
            if (!errMsgList.isEmpty()) {
                service.updateFailMsgToCache(errMsgList, calTaskId);
            }
            // The counts are added under a lock in GenBizDataService, so concurrent batches do not
            // overwrite each other's totals.
            service.addDelBizDataProgress(calTaskId, success, errMsgList.size());
        } finally {
            // Counting down in finally means a failing batch still releases the waiting thread
            // instead of leaving it blocked.
            countDownLatch.countDown();
        }
    }
}
