/*
 * Handles the result dialog shown after approval bills are created. It hides the view button when
 * the "successSize" custom parameter is 0. Clicking that button stores return data (clickStatus
 * "ok", operakey "openapprovebill") and closes the dialog. beforeClosed then passes whatever
 * return data is set to the parent.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description： 创建结果处理
 */
public class CalApproveCreateResultPlugin extends AbstractFormPlugin{

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[] {"buttonviewbill"});
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        int successSize = (Integer) this.getView().getFormShowParameter().getCustomParam("successSize");
        //如果创建成功个数为 0，隐藏查看按钮
        if(successSize == 0){
            getView().setVisible(Boolean.FALSE, new String[]{"buttonviewbill"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        Map<String, Object> returnData = new HashMap<>();

        if ("buttonviewbill".equals(clkKey)) {
            //查看按钮
            returnData.put("clickStatus", "ok");
            returnData.put("operakey", "openapprovebill");
            this.getView().setReturnData(returnData);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        Object returnData;
        returnData = this.getView().getReturnData();
        if(returnData != null){
            // Return data is set here only by the view button, so closing the dialog any other way
            // sends nothing to the parent.
            this.getView().returnDataToParent(returnData);
        }
    }
}
