// Stand-in for the host platform's class of this name: calculation requests (rows of
// hsas_calrequest) and their batch numbers.
package kd.swc.hsbp.business.calrequest;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class CalRequestHelper {
    private static final AtomicLong BATCH = new AtomicLong();

    public static String getBatchNum() {
        return System.currentTimeMillis() + "-" + BATCH.incrementAndGet();
    }

    /** The ids of the tasks with a calculation request still running (status "1"). */
    public static Set<Long> getCalingTask() {
        Set<Long> tasks = new HashSet<>();
        for (DynamicObject request : Store.query("hsas_calrequest", new QFilter[] {new QFilter("status", "=", "1")}, null)) {
            tasks.add(request.getLong("caltask.id"));
        }
        return tasks;
    }

    public static ListShowParameter getCalRequestListForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("hsas_calrequest");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * The requests still queuing or being done, in the order they came (createtime); a queuing
     * request carries its place in the line, from 1.
     */
    public static java.util.List<kd.swc.hsbp.common.vo.CalRequestVO> loadAllRequestWithOrder() {
        java.util.List<kd.swc.hsbp.common.vo.CalRequestVO> list = new java.util.ArrayList<>();
        int place = 0;
        for (DynamicObject request : Store.query("hsas_calrequest", new QFilter[] {new QFilter("runstatus", "in",
            java.util.Arrays.asList("queuing", "doing"))}, "createtime")) {
            kd.swc.hsbp.common.vo.CalRequestVO vo = new kd.swc.hsbp.common.vo.CalRequestVO();
            vo.setFid(request.getLong("id"));
            vo.setRunStatus(request.getString("runstatus"));
            if ("queuing".equals(vo.getRunStatus())) {
                vo.setOrder(++place);
            }
            list.add(vo);
        }
        return list;
    }

    /** How many requests share the batch number. */
    public static int getCalRequestCountByBatchNum(String batchNum) {
        return Store.query("hsas_calrequest", new QFilter[] {new QFilter("batchnum", "=", batchNum)}, null).size();
    }

    /** Sets the run state of the requests of a calc record. */
    public static void updateCalRequest(Long calRecordId, String runStatus) {
        for (DynamicObject request : Store.query("hsas_calrequest", new QFilter[] {new QFilter("calrecord.id", "=", calRecordId)}, null)) {
            request.set("runstatus", runStatus);
            Store.save("hsas_calrequest", request);
        }
    }
}
