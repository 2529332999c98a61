/*
 * Decides whether saving a task form must pause for a yes/no confirmation, and resumes the save
 * after the user confirms. confirmBeforeSave shows the dialog and returns true to stop the current
 * save. confirmCallBack then sets a page cache mark and re-invokes a save, and that mark makes the
 * next confirmBeforeSave return false. Constants with a message ask before each save; the others
 * ask only when another task has the same payroll group, scene and period.
 */
package kd.swc.hsas.business.payrolltask.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 保存前的确认：核算任务在同一薪资组别、核算场景与期间已有核算任务时确认后再新建；
 * 核算任务模板先提示，确认后再保存
 */
public enum TaskConfirmEnum {
    /** 核算任务表单 */
    CAL_TASK("hsas_calpayrolltask", "save", null),
    /** 快速创建 */
    QUICK_CREATE("hsas_createcalpayrolltask", "donothing_ok", null),
    /** 核算任务模板 */
    CALTASKNEWTPL("hsas_caltasknewtpl", "save", "保存后将按模板自动创建核算任务，是否继续？");

    /**
     * Callback id for the message confirms; the other constants use their enum name as the
     * callback id.
     */
    public static final String CALLBACK_ID = "callback_id_before_save_common";

    /**
     * Set by confirmCallBack and consumed by the next confirmBeforeSave, so the message is shown
     * again on any later save.
     */
    private static final String CONFIRMED = "TaskConfirmEnum_confirmed";

    private final String entityId;
    private final String saveOperation;
    private final String msg;

    TaskConfirmEnum(String entityId, String saveOperation, String msg) {
        this.entityId = entityId;
        this.saveOperation = saveOperation;
        this.msg = msg;
    }

    /**
     * 表单的确认方式，非普通任务不确认
     */
    public static TaskConfirmEnum getInstance(String entityId, boolean isCommon) {
        // Non-common tasks get null, meaning no confirmation; otherwise the lookup is made with a
        // null operation.
        return isCommon ? getInstance(entityId, (String) null) : null;
    }

    /** The confirm of this entity (and operation, null for save), or null if it has none. */
    public static TaskConfirmEnum getInstance(String entityId, String operateKey) {
        // Returns the first constant whose entity id equals the given one.
        for (TaskConfirmEnum value : values()) {
            if (value.entityId.equals(entityId)) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return 已弹出确认，保存暂停
     */
    public boolean confirmBeforeSave(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        if (msg != null) {
            // The mark is removed when read, so it lets exactly one save through.
            if (view.getPageCache().get(CONFIRMED) != null) {
                view.getPageCache().remove(CONFIRMED);
                return false;
            }
            view.showConfirm(ResManager.loadKDString(msg, "TaskConfirmEnum_1", "swc-hsas-business"), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CALLBACK_ID, plugin));
            return true;
        }
        // The duplicate check stores "true" under the constant's name and never removes it, so
        // after one confirmation later saves on the same page skip the check.
        if ("true".equals(view.getPageCache().get(name()))) {
            return false;
        }
        DynamicObject task = plugin.getModel().getDataEntity();
        // Without all three of group, scene and period there is nothing to compare, so the save
        // goes on.
        if (task.getDynamicObject("payrollgroup") == null || task.getDynamicObject("payrollscene") == null
                || task.getDynamicObject("period") == null) {
            return false;
        }
        QFilter filter = new QFilter("payrollgroup.id", "=", task.getDynamicObject("payrollgroup").getPkValue());
        filter.and(new QFilter("payrollscene.id", "=", task.getDynamicObject("payrollscene").getPkValue()));
        filter.and(new QFilter("period.id", "=", task.getDynamicObject("period").getPkValue()));
        // Excludes the current task so an existing task does not count itself; two other tasks
        // with the same group, scene and period give a count of 2, and the message shows 2.
        filter.and(new QFilter("id", "!=", task.getPkValue()));
        int count = new SWCDataServiceHelper("hsas_calpayrolltask").count(new QFilter[] {filter});
        if (count == 0) {
            return false;
        }
        view.showConfirm(String.format(ResManager.loadKDString("该薪资组别、核算场景与期间已有%s个核算任务，是否继续创建？",
                "TaskConfirmEnum_0", "swc-hsas-business"), count), MessageBoxOptions.YesNo, new ConfirmCallBackListener(name(), plugin));
        return true;
    }

    /**
     * 确认后再次保存
     */
    public static void confirmCallBack(AbstractFormPlugin plugin, String callBackId) {
        IFormView view = plugin.getView();
        if (CALLBACK_ID.equals(callBackId)) {
            view.getPageCache().put(CONFIRMED, "true");
            // After a message confirm the save operation always runs again, whichever constant
            // asked.
            view.invokeOperation("save");
            return;
        }
        for (TaskConfirmEnum value : values()) {
            // A callback id equal to a constant's name re-runs that constant's own operation;
            // QUICK_CREATE re-invokes donothing_ok.
            if (value.name().equals(callBackId)) {
                view.getPageCache().put(callBackId, "true");
                view.invokeOperation(value.saveOperation);
            }
        }
    }
}
