// Stand-in for the host platform's class of this name: the operation locks of a payroll task,
// and its status worked out from its persons.
package kd.swc.hsbp.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Mutexes;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;

public class PayrollTaskHelper {
    static String lockKey(String entity, String id, String operation) {
        return entity + "/" + id + "/" + operation;
    }

    public static void release(String entity, String id, String operation) {
        if (Mutexes.release(lockKey(entity, id, operation))) {
            Host.print("lock", "released " + lockKey(entity, id, operation));
        }
    }

    /**
     * Sets the task's status from its persons: a task without persons is new (CREATE); a new task
     * that has persons becomes UNCAL; any other status stays.
     */
    public static void updateCalPayRollTaskStatus(Long calTaskId) {
        DynamicObject task = Store.get("hsas_calpayrolltask", calTaskId);
        if (task == null) {
            return;
        }
        int persons = Store.query("hsas_calperson", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}, null).size();
        String status = task.getString("taskstatus");
        if (persons == 0) {
            status = CalPayrollTaskStateEnum.CREATE.getCode();
        } else if (CalPayrollTaskStateEnum.CREATE.getCode().equals(status) || status == null) {
            status = CalPayrollTaskStateEnum.UNCAL.getCode();
        }
        task.set("taskstatus", status);
        Store.save("hsas_calpayrolltask", task);
    }

    /** The name of a permission item: its "perm_item" row's name, else the id itself. */
    public static String getPermItemName(String permItemId) {
        DynamicObject item = permItemId == null ? null : Store.get("perm_item", permItemId);
        return item == null ? permItemId : item.getString("name");
    }

    /**
     * Takes the task's lock for the operation; the mutex of the operation holding it, or null when taken.
     * Another operation's lock taken by the same request (the list's own operation lock) does not block.
     */
    public static kd.swc.hsbp.common.vo.CalPayRollTaskMutex tryLock(String entity, String id, String operation) {
        for (kd.swc.hsbp.common.enums.CalPersonOperationEnum running : kd.swc.hsbp.common.enums.CalPersonOperationEnum.values()) {
            String key = lockKey(entity, id, running.getOperationKey());
            if (Mutexes.isLocked(key) && (running.getOperationKey().equals(operation) || !Mutexes.takenInThisRequest(key))) {
                return new kd.swc.hsbp.common.vo.CalPayRollTaskMutex(running);
            }
        }
        Mutexes.lock(lockKey(entity, id, operation), id);
        return null;
    }
}
