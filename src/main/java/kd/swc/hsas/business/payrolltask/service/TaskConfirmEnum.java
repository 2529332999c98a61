package kd.swc.hsas.business.payrolltask.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 新建单据保存前的确认：先提示，确认后再保存
 */
public enum TaskConfirmEnum {
    CALTASKNEWTPL("hsas_caltasknewtpl", "TaskConfirmEnum_0", "保存后将按模板自动创建核算任务，是否继续？");

    public static final String CALLBACK_ID = "callback_id_before_save_common";

    private static final String CONFIRMED = "TaskConfirmEnum_confirmed";

    private final String entityId;
    private final String resId;
    private final String msg;

    TaskConfirmEnum(String entityId, String resId, String msg) {
        this.entityId = entityId;
        this.resId = resId;
        this.msg = msg;
    }

    /** The confirm of this entity (and operation, null for save), or null if it has none. */
    public static TaskConfirmEnum getInstance(String entityId, String operateKey) {
        for (TaskConfirmEnum value : values()) {
            if (value.entityId.equals(entityId)) {
                return value;
            }
        }
        return null;
    }

    /** Shows the confirm unless it was just answered; true when the save must wait for it. */
    public boolean confirmBeforeSave(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        if (view.getPageCache().get(CONFIRMED) != null) {
            view.getPageCache().remove(CONFIRMED);
            return false;
        }
        view.showConfirm(ResManager.loadKDString(msg, resId, "swc-hsas-business"), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(CALLBACK_ID, plugin));
        return true;
    }

    /** The user said yes: the save runs again, past the confirm. */
    public static void confirmCallBack(AbstractFormPlugin plugin, String callBackId) {
        IFormView view = plugin.getView();
        view.getPageCache().put(CONFIRMED, "true");
        view.invokeOperation("save");
    }
}
