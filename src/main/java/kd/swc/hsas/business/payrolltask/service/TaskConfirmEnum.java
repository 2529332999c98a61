package kd.swc.hsas.business.payrolltask.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务保存前的确认：同一薪资组别、核算场景与期间已有核算任务时，确认后再新建
 */
public enum TaskConfirmEnum {
    /** 核算任务表单 */
    CAL_TASK("hsas_calpayrolltask", "save"),
    /** 快速创建 */
    QUICK_CREATE("hsas_createcalpayrolltask", "donothing_ok");

    private final String entityId;
    private final String saveOperation;

    TaskConfirmEnum(String entityId, String saveOperation) {
        this.entityId = entityId;
        this.saveOperation = saveOperation;
    }

    /**
     * 表单的确认方式，非普通任务不确认
     */
    public static TaskConfirmEnum getInstance(String entityId, boolean isCommon) {
        if (!isCommon) {
            return null;
        }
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
        if ("true".equals(plugin.getView().getPageCache().get(name()))) {
            return false;
        }
        DynamicObject task = plugin.getModel().getDataEntity();
        if (task.getDynamicObject("payrollgroup") == null || task.getDynamicObject("payrollscene") == null
                || task.getDynamicObject("period") == null) {
            return false;
        }
        QFilter filter = new QFilter("payrollgroup.id", "=", task.getDynamicObject("payrollgroup").getPkValue());
        filter.and(new QFilter("payrollscene.id", "=", task.getDynamicObject("payrollscene").getPkValue()));
        filter.and(new QFilter("period.id", "=", task.getDynamicObject("period").getPkValue()));
        int count = new SWCDataServiceHelper("hsas_calpayrolltask").count(new QFilter[] {filter});
        if (count == 0) {
            return false;
        }
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("该薪资组别、核算场景与期间已有%s个核算任务，是否继续创建？",
                "TaskConfirmEnum_0", "swc-hsas-business"), count), MessageBoxOptions.YesNo, new ConfirmCallBackListener(name(), plugin));
        return true;
    }

    /**
     * 确认后再次保存
     */
    public static void confirmCallBack(AbstractFormPlugin plugin, String callBackId) {
        for (TaskConfirmEnum value : values()) {
            if (value.name().equals(callBackId)) {
                plugin.getView().getPageCache().put(callBackId, "true");
                plugin.getView().invokeOperation(value.saveOperation);
            }
        }
    }
}
