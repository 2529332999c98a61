/*
 * Confirmation page for replacing or disabling a pay rule: it shows the opener's context text, and
 * on OK it returns isOk together with the opener's id, then closes.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.MapUtils;

/**
 * 发放规则审核/启用替换、禁用确认页面：显示打开方传入的提示，确定后返回isOk与要替换的配置id
 */
public class EditAuditConfirmPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Label label = this.getControl("context");
        // Set before binding so the text is in place when the page first shows; a missing context
        // shows as empty.
        label.setText(MapUtils.getString(this.getView().getFormShowParameter().getCustomParams(), "context", ""));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("isOk", Boolean.TRUE);
            // 禁用时没有要替换的配置，id为空
            returnData.put("id", MapUtils.getLong(this.getView().getFormShowParameter().getCustomParams(), "id"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
