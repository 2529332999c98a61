/*
 * Forwards a click on its quickcreatetask control to the button with the same key in the parent
 * view. It then flushes the parent view's pending actions so the parent's response reaches the
 * client.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算任务卡片列表中的快速创建任务面板：点击交给任务卡片列表处理（校验快速创建权限后打开新增任务页面）
 */
public class CalQuickCreateTaskPlugin extends AbstractFormPlugin {

    private static final String KEY_QUICKCREATETASK = "quickcreatetask";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_QUICKCREATETASK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Requires a parent view that has a quickcreatetask button. Calling click runs the
        // parent's own click handling.
        Button quickCreateTask = this.getView().getParentView().getControl(KEY_QUICKCREATETASK);
        quickCreateTask.click();
        // The request came from this child view, so the parent's queued actions have to be sent
        // explicitly.
        this.getView().sendFormAction(this.getView().getParentView());
    }
}
