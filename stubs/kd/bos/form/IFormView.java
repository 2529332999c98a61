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

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void updateControlMetadata(String key, Map<String, Object> control);

    void showFieldTip(FieldTip tip);

    /** The form's root panel, holding its controls. */
    kd.bos.form.control.Control getRootControl();

    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    void download(String url);

    default void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    /** Makes controls built at run time known to the form by their keys. */
    void createControlIndex(java.util.List<kd.bos.form.control.Control> controls);

    /** Registers controls that plugins supply themselves (onGetControl); the stand-in asks the plugins for any control its metadata lacks. */
    default void addCustomControls(String... keys) {
    }

    /** The open view of a page, without running its plugins; null when it is closed (a view asked for its own page gives itself). */
    default IFormView getViewNoPlugin(String pageId) {
        IFormView view = kd.bos.host.Forms.find(pageId);
        return view == null && pageId != null && pageId.equals(getPageId()) ? this : view;
    }

    void openUrl(String url);

    default void showFieldTips(java.util.List<FieldTip> tips) {
        tips.forEach(this::showFieldTip);
    }

    /** A message box with a title and its detail text. */
    default void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        // Here the detail is joined to the message on a new line; the host shows it apart.
        showMessage(detail == null ? message : message + System.lineSeparator() + detail);
    }

    /** Asks the browser to call the form back by name (clientCallBack). */
    void addClientCallBack(String name);
    /** Masks the page with a loading text. */
    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    /** Takes the loading mask away. */
    void hideLoading();

    /** Scrolls the form to a field. */
    default void scrollIntoView(String key) {
        kd.bos.host.Host.print("scroll", key);
    }

    /** Loads the page again; a plain form shows it again as it is. */
    default void refresh() {
        kd.bos.host.Host.print("refresh", getFormShowParameter().getFormId());
    }

    /** Shows an operation's result under the operation's name: each error or warning on a line of its own. */
    default void showOperationResult(OperationResult result, String operateName) {
        kd.bos.host.Host.print(result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty() ? "success" : "error",
            operateName + (result.getMessage() == null ? "" : " " + result.getMessage()));
        for (kd.bos.entity.operate.result.IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            kd.bos.host.Host.print("error", (info instanceof kd.bos.entity.operate.result.OperateErrorInfo
                && ((kd.bos.entity.operate.result.OperateErrorInfo) info).getLevel() != null
                ? ((kd.bos.entity.operate.result.OperateErrorInfo) info).getLevel() + ": " : "") + info.getMessage());
        }
    }
}
