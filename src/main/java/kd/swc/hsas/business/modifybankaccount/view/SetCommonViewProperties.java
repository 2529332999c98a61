/*
 * Mixin for form plugins that open modal popups in the bank-card change screens. Implementers call
 * openPopupOfF7Name for a form or openPopupListOfF7Name for a list, then read the list's result
 * with getPrimaryKeyValueOfFromList. The list variant calls the overridable
 * setCustomParamForPopupList hook just before showing. The form id serves as the close-callback
 * action, so the plugin's callback handler can tell popups apart by it.
 */
package kd.swc.hsas.business.modifybankaccount.view;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.form.ShowFormHelper;

/**
 * 银行卡变更相关弹窗的公共打开方式
 */
public interface SetCommonViewProperties {

    /**
     * 银行卡信息字段
     */
    List<String> BANK_ACCOUNT_PROS = Arrays.asList("receivername", "payrollacrel", "bankaccount", "bebank", "perbankcard");

    /**
     * 以模态弹窗打开表单，参数作为自定义参数传入；needCallBack为true时以表单标识为回调标识回调插件
     */
    default void openPopupOfF7Name(String formId, AbstractFormPlugin plugin, Map<String, Object> customParams,
        boolean needCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            // Each map entry becomes one custom parameter. A null map adds none.
            customParams.forEach(showParameter::setCustomParam);
        }
        if (needCallBack) {
            showParameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(showParameter);
    }

    /**
     * 以模态弹窗打开列表（单选），参数作为自定义参数传入，列表条件由setCustomParamForPopupList补充；以表单标识为回调标识回调插件
     */
    default void openPopupListOfF7Name(String formId, AbstractFormPlugin plugin, Map<String, Object> customParams) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            customParams.forEach(showParameter::setCustomParam);
        }
        // The hook runs after the custom parameters are set, so an override can read or replace
        // them. The default does nothing.
        setCustomParamForPopupList(showParameter, formId, customParams);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 打开列表前补充列表参数
     */
    default void setCustomParamForPopupList(ListShowParameter showParameter, String mark, Map<String, Object> customParams) {
    }

    /**
     * 列表返回的第一行的主键
     */
    default Optional<Object> getPrimaryKeyValueOfFromList(Object returnData) {
        // Any other type, including null, or an empty selection yields an empty Optional. Only the
        // first selected row is used, and a null key also gives empty.
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
    }
}
