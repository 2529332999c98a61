/*
 * Tip dialog that shows the opener's title in a label before binding. When the view-sync-progress
 * button is clicked, it returns the button key to the opener and closes.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 同步人员提示弹窗：显示打开方传入的提示，点击“查看同步进度”返回父页面
 */
public class PersonMonitorTipsPlugin extends AbstractFormPlugin {

    private static final String BTN_VIEWSYNCMONITOR = "btn_viewsyncmonitor";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registering the button here is required for click to be called for it.
        this.addClickListeners(BTN_VIEWSYNCMONITOR);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Label title = this.getControl("title");
        title.setText((String) this.getView().getFormShowParameter().getCustomParam("title"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_VIEWSYNCMONITOR.equals(key)) {
            // 父页面收到任意返回值即打开同步进度；直接关闭弹窗不返回
            this.getView().returnDataToParent(key);
            this.getView().close();
        }
    }
}
