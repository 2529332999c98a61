// Stand-in for the host platform's class of this name: a form as its plugins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    <T extends kd.bos.form.control.Control> T getControl(String key);

    IFormView getView(String pageId);

    IFormView getParentView();

    IFormView getMainView();

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void showOperationResult(OperationResult result);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void sendFormAction(IFormView view);

    void close();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void cacheFormShowParameter();

    /** A view by page id, without firing its plugins. */
    default IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** Shows a tip at a field; a successful tip removes it. */
    default void showFieldTip(FieldTip tip) {
        if (!tip.isSuccess()) {
            kd.bos.host.Host.print("fieldtip", tip.getFieldKey() + ": " + tip.getTip());
        }
    }

    default void showFieldTips(java.util.List<FieldTip> tips) {
        tips.forEach(this::showFieldTip);
    }
}
