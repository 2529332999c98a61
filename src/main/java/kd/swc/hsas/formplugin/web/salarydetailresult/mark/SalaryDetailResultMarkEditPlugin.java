/*
 * Collects a mark reason and an approval-display flag for the selected accounting list rows, and
 * on OK returns them with the selectList param passed through unchanged.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算名单标记编辑页面：确定时将标记原因、是否审批显示与所选核算名单（selectList）返回给核算名单列表
 */
public class SalaryDetailResultMarkEditPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            String markReason = (String) this.getModel().getValue("markreason");
            // A null or whitespace-only reason shows an error and returns, leaving the dialog open
            // for correction.
            if (markReason == null || markReason.trim().isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("标记原因不能为空。",
                        "SalaryDetailResultMarkEditPlugin_0", "swc-hsas-formplugin"));
                return;
            }
            Map<String, Object> returnData = new HashMap<>(3);
            // Echoed back so the caller gets the selected rows together with the reason.
            returnData.put("selectList", this.getView().getFormShowParameter().getCustomParam("selectList"));
            // The value is read again untrimmed, so surrounding spaces in the reason are returned
            // as typed.
            returnData.put("markreason", this.getModel().getValue("markreason"));
            returnData.put("isapproveshow", this.getModel().getValue("isapproveshow"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
