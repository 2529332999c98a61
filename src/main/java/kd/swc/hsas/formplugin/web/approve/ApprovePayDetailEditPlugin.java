/*
 * Pay detail selection dialog: on OK it joins the keys of the checked fields with commas, returns
 * them under data and closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.approve.ApproveSettingHelper;

/**
 * 编辑发放明细页面：确定后把勾选的发放明细字段（以逗号分隔的字段名称）返回
 */
public class ApprovePayDetailEditPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            // 每个发放明细字段一个复选框，按字段顺序返回勾选的名称
            StringJoiner payDetail = new StringJoiner(",");
            for (Map.Entry<String, String> field : ApproveSettingHelper.getPayDetailFieldNameMap().entrySet()) {
                // Each map value names a boolean field on this form, and the key is added when
                // that field is true; with a and c checked the result is a,c, and with none
                // checked it is an empty string.
                if (this.getModel().getDataEntity().getBoolean(field.getValue())) {
                    payDetail.add(field.getKey());
                }
            }
            // Only the OK button returns data.
            Map<String, String> returnData = new HashMap<>(1);
            returnData.put("data", payDetail.toString());
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
