/*
 * Before binding, shows the text from the caller's msg parameter in the msg label. The parameter
 * must be a String or null.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算平台无数据时嵌入容器的提示页
 */
public class CalPlatformEmptyPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Label msg = this.getView().getControl("msg");
        msg.setText((String) this.getView().getFormShowParameter().getCustomParam("msg"));
    }
}
