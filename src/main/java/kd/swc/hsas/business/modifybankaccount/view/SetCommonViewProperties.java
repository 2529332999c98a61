package kd.swc.hsas.business.modifybankaccount.view;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 银行卡变更相关弹窗的公共打开方式
 */
public interface SetCommonViewProperties {

    /**
     * 以模态弹窗打开表单，参数作为自定义参数传入；needCallBack为true时以表单标识为回调标识回调插件
     */
    default void openPopupOfF7Name(String formId, AbstractFormPlugin plugin, Map<String, Object> customParams,
        boolean needCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            customParams.forEach(showParameter::setCustomParam);
        }
        if (needCallBack) {
            showParameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(showParameter);
    }
}
