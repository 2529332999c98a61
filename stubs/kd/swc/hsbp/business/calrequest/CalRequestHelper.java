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
}
