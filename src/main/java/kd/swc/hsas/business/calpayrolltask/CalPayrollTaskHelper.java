/*
 * Payroll task helpers: a mutex check that lets one operation run on a task at a time, small
 * lookups of the task record, and builders for the task's calculation person list page. The mutex
 * check keys a lock per task and operation under the entity name, then scans every other operation
 * key for the same task. Whatever message it returns is also stored on the task object as its
 * validator error. The lookups read hsas_calpayrolltask through SWCDataServiceHelper.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.host.Mutexes;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CalPayrollTaskHelper {

    private static final String ENTITY = "hsas_calpayrolltask";

    /**
     * 检查核算任务是否有互斥操作正在进行；没有则为本次操作加锁
     *
     * @return 互斥提示，可以执行时为null
     */
    public static String checkCalPayRollTaskIsMutex(CalPayRollTask calPayRollTask, CalPersonOperationEnum operationEnum) {
        // Keys take the form hsas_calpayrolltask/<task id>/<operation key>, so different tasks
        // never share a key and each operation of one task has its own.
        String prefix = ENTITY + "/" + calPayRollTask.getCalPayRollTaskId() + "/";
        String ownKey = prefix + operationEnum.getOperationKey();
        // Takes this operation's own lock first. If that lock call fails, the same operation is
        // reported as the one already running.
        if (!Mutexes.lock(ownKey, String.valueOf(calPayRollTask.getCalPayRollTaskId()))) {
            return mutexMsg(calPayRollTask, operationEnum);
        }
        // After locking, a lock held by any other operation on the same task wins, and this lock
        // is released before returning so a rejected request leaves nothing held. On a null return
        // the lock stays held; this method never releases it, so releasing it is up to the caller.
        for (CalPersonOperationEnum running : CalPersonOperationEnum.values()) {
            if (running != operationEnum && Mutexes.isLocked(prefix + running.getOperationKey())) {
                Mutexes.release(ownKey);
                return mutexMsg(calPayRollTask, running);
            }
        }
        return null;
    }

    private static String mutexMsg(CalPayRollTask calPayRollTask, CalPersonOperationEnum running) {
        // Locale.ROOT keeps formatting independent of the server locale; %1$s is the task number
        // and %2$s is the running operation's name.
        String msg = String.format(Locale.ROOT, ResManager.loadKDString("编码为%1$s的核算任务正在执行“%2$s”操作，请稍后再试。",
                "CalPayrollTaskHelper_0", "swc-hsas-business"), calPayRollTask.getNumber(), running.getOperationName());
        calPayRollTask.setCalPayRollTaskValidatorErrorMsg(msg);
        return msg;
    }

    /**
     * 核算任务的类型与状态
     *
     * @return taskType、taskstatus
     */
    public static Map<String, Object> getStatusMap(Long calTaskId) {
        DynamicObject task = queryOriginalTaskInfoById("id,tasktype,taskstatus", calTaskId);
        Map<String, Object> map = new HashMap<>(2);
        // An unknown id gives an empty map, so the taskType and taskstatus keys may be absent.
        if (task != null) {
            map.put("taskType", task.getString("tasktype"));
            map.put("taskstatus", task.getString("taskstatus"));
        }
        return map;
    }

    public static DynamicObject queryOriginalTaskInfoById(String selectProperties, Long calTaskId) {
        return new SWCDataServiceHelper(ENTITY).queryOriginalOne(selectProperties, calTaskId);
    }

    public static DynamicObject queryTaskInfoById(Long calTaskId) {
        return new SWCDataServiceHelper(ENTITY).queryOne(calTaskId);
    }

    /**
     * 核算任务的核算名单（算薪表）列表：按核算任务过滤的核算人员（任务id经payrolltaskdataid、caltask传入），
     * 新页签打开；任务不存在时为null
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, Long calTaskId) {
        DynamicObject task = queryOriginalTaskInfoById("id,name", calTaskId);
        if (task == null) {
            return null;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hsas_calpersonlist");
        parameter.setBillFormId("hsas_calperson");
        parameter.setParentPageId(parentPageId);
        parameter.setCaption(task.getString("name"));
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        parameter.setCustomParam("caltask", calTaskId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 在新页签打开核算任务的核算名单（hsas_calperson列表，任务id经payrolltaskdataid传入）
     */
    public static void openCalPersonListView(AbstractFormPlugin plugin, Long taskId) {
        // Unlike getCalTableListForm, this sets no caption, parent page or caltask parameter, and
        // does not check that the task exists.
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calperson");
        show.setFormId("hsas_calpersonlist");
        show.setCustomParam("payrolltaskdataid", taskId);
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(show);
    }
}
